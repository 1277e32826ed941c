// Stand-in for RxPermissions 2 (com.tbruyelle.rxpermissions2), which Maven Central does not serve
// here: only the members the app calls. The permission dialog is the host's: a request is answered
// with the state the platform holds (a test grants or denies through Robolectric's shadows).
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import android.app.Activity
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable

class RxPermissions private constructor(private val host: () -> FragmentActivity) {

    constructor(activity: FragmentActivity) : this({ activity })

    /** As the library's: the fragment's activity, taken when a check runs. */
    constructor(fragment: Fragment) : this({ fragment.requireActivity() })

    private val activity: FragmentActivity get() = host()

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

    /** True when a device policy has revoked the permission (Android 6+), as the library asks the package manager. */
    fun isRevoked(permission: String): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            activity.packageManager.isPermissionRevokedByPolicy(permission, activity.packageName)

    /** False as soon as one permission is neither granted nor to be explained, as the library's. */
    fun shouldShowRequestPermissionRationale(activity: Activity, vararg permissions: String): Observable<Boolean> =
        Observable.just(permissions.all { isGranted(it) || activity.shouldShowRequestPermissionRationale(it) })
}
