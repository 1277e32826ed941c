/*
 * Answers device questions: telephony support from the package manager, and tablet status from a
 * boolean resource chosen by configuration.
 */
package app.util

import android.content.Context
import android.content.pm.PackageManager
import com.ralrorel.cyberb2c.R

object DeviceUtils {
    fun hasTelephony(context: Context): Boolean = context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)

    fun isTablet(context: Context): Boolean = context.resources.getBoolean(R.bool.tablet)
}
