/*
 * Logs each received broadcast's action and data, then passes the intent to one observable kept in
 * the companion object, so every receiver instance feeds the same observers.
 */
package app.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import logging.Logger
import java.util.Observable

open class ScanResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Logger.debug("onReceive action=" + intent.action + ", data=" + intent.dataString)
        observable.dispatch(intent)
    }

    companion object {
        private val observable = IntentObservable()
    }

    private class IntentObservable : Observable() {
        fun dispatch(intent: Intent) {
            // Observable only notifies observers after setChanged, so without this call
            // notifyObservers would do nothing.
            setChanged()
            notifyObservers(intent)
        }
    }
}
