/*
 * Requests several permissions at once. getSynchronousResult answers without launching when
 * nothing needs asking. Otherwise createIntent builds the request intent, and parseResult turns
 * the returned permission and grant arrays into a map.
 */
package contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * Requests a set of permissions.
 *
 * Input - Array of permissions.
 *
 * Output - Map of each permission to whether it was granted. If all permissions are already
 * granted, the result is returned synchronously.
 */
public class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
    public override fun createIntent(context: Context, input: Array<String>): Intent {
        return Companion.buildRequestIntent(input)
    }

    public override fun getSynchronousResult(
        context: Context,
        input: Array<String>
    ): SynchronousResult<Map<String, Boolean>>? {
        // An empty request is answered at once with an empty map.
        if (input.isEmpty()) {
            return SynchronousResult(emptyMap())
        }
        var allGranted = true
        // Stops at the first permission not granted; a single missing grant forces a real request.
        for (p in input) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false
                break
            }
        }
        return if (allGranted) {
            SynchronousResult(input.associate { it to true })
        } else {
            null
        }
    }

    public override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
        // A failed or cancelled result, a missing intent or missing extras all yield an empty map
        // rather than denials.
        if (resultCode != Activity.RESULT_OK) {
            return emptyMap()
        }
        if (intent == null) {
            return emptyMap()
        }
        val permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")
        val grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")
        if (grantResults == null || permissions == null) {
            return emptyMap()
        }
        val size: Int = grantResults.size
        val result: MutableList<Boolean> = ArrayList(size)
        for (i in 0 until size) {
            result.add(grantResults[i] == PackageManager.PERMISSION_GRANTED)
        }
        // zip stops at the shorter list: three permissions with two grant results give a two-entry
        // map.
        return permissions.filterNotNull().zip(result).toMap()
    }

    public companion object {
        /**
         * The permissions extra uses the same key that parseResult reads back.
         */
        internal fun buildRequestIntent(permissions: Array<String>): Intent {
            return Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", permissions)
        }
    }
}
