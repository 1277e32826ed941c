/*
 * Asks for the notification-posting permission and reports the outcome through resultListener.
 * When the user has denied it but the system still allows an explanation, it calls
 * showPermissionRationalDialog instead. Before Android 13 this permission is not requested at
 * runtime, so both entry points report true at once.
 */
package app.notification

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build

class NotificationPermissionRequester(
    private val activity: androidx.appcompat.app.AppCompatActivity,
    private val resultListener: (Boolean) -> Unit,
    private val showPermissionRationalDialog: () -> Unit
) {
    /**
     * Registered when the object is constructed, because the Activity Result API requires
     * registration before the activity is started. A denial that still permits a rationale goes to
     * the dialog rather than to the listener.
     */
    private val permissionLauncher = activity.registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted && androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)) {
            showPermissionRationalDialog.invoke()
        } else {
            resultListener(granted)
        }
    }

    private fun hasNotificationPermission(): Boolean =
        androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /**
     * Launches the system prompt directly, without checking the current grant or rationale state
     * first.
     */
    fun requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            resultListener(true)
        }
    }

    fun checkAndRequestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (hasNotificationPermission()) {
                resultListener(true)
            } else {
                if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)) {
                    showPermissionRationalDialog.invoke()
                } else {
                    requestPermission()
                }
            }
        } else {
            resultListener(true)
        }
    }

    companion object
}
