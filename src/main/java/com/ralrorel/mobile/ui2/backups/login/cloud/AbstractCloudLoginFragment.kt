/*
 * Builds and reads the argument Bundle for cloud login screens. buildArguments writes each value
 * under a fixed string key, and the protected getters read the same keys back from
 * requireArguments(), so the writer and the readers must use matching keys.
 */
package com.ralrorel.mobile.ui2.backups.login.cloud

import android.os.Bundle
import app.archive2.DestinationDiscovery
import app.restore.ScreenView
import app.views.ReturnTarget
import com.ralrorel.mobile.ui.AbsPresenterFragment
import com.ralrorel.mobile.ui.PresenterView

abstract class AbstractCloudLoginFragment<P : ScreenView<V>, V : PresenterView> : AbsPresenterFragment<P, V>() {

    companion object Arguments {
        /**
         * Login and password default to null, and a null value is stored under its key as null.
         */
        fun buildArguments(id: String, origin: String, loginType: ReturnTarget, createType: DestinationDiscovery.DiscoveryStatus, login: String? = null, password: CharArray? = null): Bundle {
            return Bundle().apply {
                putString("di_id", id)
                putString("origin", origin)
                putSerializable("login_type", loginType)
                putSerializable("create_type", createType)
                putString("login", login)
                putSerializable("password", password)
            }
        }
    }

    /**
     * These casts throw if a key is missing or holds another type; getOrigin also throws on a
     * missing origin through !!.
     */
    protected fun getCreateType() = requireArguments().getSerializable("create_type") as DestinationDiscovery.DiscoveryStatus
    protected fun getLoginType() = requireArguments().getSerializable("login_type") as ReturnTarget
    protected fun getLogin() = requireArguments().getString("login")
    protected fun getOrigin() = requireArguments().getString("origin")!!
}
