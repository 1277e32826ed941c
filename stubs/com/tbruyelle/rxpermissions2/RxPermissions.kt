// Stand-in for RxPermissions 2 (com.tbruyelle.rxpermissions2), which Maven Central does not serve
// here: only the members the app calls. The permission dialog is the host's: a request is answered
// with the state the platform holds (a test grants or denies through Robolectric's shadows).
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable

class RxPermissions(private val activity: FragmentActivity) {

    fun setLogging(logging: Boolean) {}

    fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    /** One Permission per name, in the order asked. */
    fun requestEach(vararg permissions: String): Observable<Permission> =
        Observable.fromIterable(permissions.map {
            Permission(it, isGranted(it), activity.shouldShowRequestPermissionRationale(it))
        })

    /** True when every permission asked is granted. */
    fun request(vararg permissions: String): Observable<Boolean> =
        Observable.just(permissions.all { isGranted(it) })
}
