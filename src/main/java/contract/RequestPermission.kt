package contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * Requests a single permission.
 *
 * Input - String containing the permission.
 *
 * Output - Boolean indicating whether the permission was granted. If it is already granted,
 * the result is returned synchronously.
 */
public class RequestPermission : ActivityResultContract<String, Boolean>() {
    public override fun createIntent(context: Context, input: String): Intent {
        // Sends a one-element array so the result carries the same extras as a multiple request.
        return RequestMultiplePermissions.Companion.buildRequestIntent(arrayOf(input))
    }

    public override fun getSynchronousResult(context: Context, input: String): SynchronousResult<Boolean>? {
        return if (ContextCompat.checkSelfPermission(context, input) == PackageManager.PERMISSION_GRANTED) {
            SynchronousResult(true)
        } else {
            null
        }
    }

    public override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
        // A cancelled request or missing data counts as denied.
        if (intent == null || resultCode != Activity.RESULT_OK) {
            return false
        }
        val grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")
        // True if any entry is granted; a missing array gives false.
        return grantResults?.any { it == PackageManager.PERMISSION_GRANTED } ?: false
    }
}
