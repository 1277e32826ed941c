/*
 * A service that cannot be bound: onBind returns null and nothing else is overridden.
 */
package com.ralrorel.mobile.util.fake

import android.app.Service
import android.content.Intent
import android.os.IBinder

class HeadlessSmsSendService : Service() {
    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
