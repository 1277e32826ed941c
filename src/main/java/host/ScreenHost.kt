package host

import app.backup.model2.BackupInfoMessage.ErrorAction

/** The activity that hosts the screens; errors its screens can't show themselves end here. */
interface ScreenHost {
    fun onError(t: Throwable, action: ErrorAction?)
}
