/*
 * Bound service whose binder comes from an Authenticator created in onCreate, so onCreate must run
 * before onBind.
 */
package com.ralrorel.account

import android.app.Service
import android.content.Intent
import android.os.IBinder
import auth.Authenticator

class AuthenticationService : Service() {
    private lateinit var authenticator: Authenticator

    override fun onBind(intent: Intent): IBinder {
        return authenticator.getIBinder()
    }

    override fun onCreate() {
        super.onCreate()
        authenticator = Authenticator(this)
    }
}
