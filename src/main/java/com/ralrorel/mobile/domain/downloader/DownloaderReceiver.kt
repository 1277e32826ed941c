/*
 * Receives broadcasts and only logs each intent's action and extras; it takes no other action on
 * them.
 */
package com.ralrorel.mobile.domain.downloader

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import logging.Logger2

class DownloaderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Logger2.log("onReceive ${intent.action}, ${intent.extras}")
    }
}
