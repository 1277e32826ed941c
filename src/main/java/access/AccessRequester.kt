package access

import android.app.Activity

/** The activity through which a screen asks the user for access to a storage folder. */
class AccessRequester(val activity: Activity)
