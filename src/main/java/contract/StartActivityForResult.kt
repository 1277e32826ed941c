package contract

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult

/**
 * Launches the given intent and returns the raw result code and data.
 */
public class StartActivityForResult : ActivityResultContract<Intent, ActivityResult>() {
    public override fun createIntent(context: Context, input: Intent): Intent {
        // The intent is launched unchanged, and no synchronous result is ever given.
        return input
    }

    override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult {
        // The code and data are wrapped without being inspected.
        return ActivityResult(resultCode, intent)
    }

    public companion object
}
