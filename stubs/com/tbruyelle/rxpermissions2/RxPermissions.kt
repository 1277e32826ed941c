// Stand-in for RxPermissions 2 (com.tbruyelle.rxpermissions2), which Maven Central does not serve
// here: only the members the app calls, answered by the platform's permission checks.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

class RxPermissions(private val activity: FragmentActivity) {

    fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
}
