// Stand-in for RxPermissions 2 (com.tbruyelle.rxpermissions2), which Maven Central does not serve
// here: only the members the app calls, answered by the platform's permission checks.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable

class RxPermissions(private val activity: FragmentActivity) {

    fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    /** The library logs its requests when set; the stand-in has nothing to log. */
    fun setLogging(logging: Boolean) {}

    /** One answer: whether every permission is granted. */
    fun request(vararg permissions: String): Observable<Boolean> =
        Observable.fromCallable { permissions.all { isGranted(it) } }
}
