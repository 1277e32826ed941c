package app.backup.control

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import logging.Logger2

/**
 * Invokes the [listener] on the main thread when a completion message arrives.
 */
internal class CompletionHandler(private val listener: (() -> Unit)? ): Handler(Looper.getMainLooper()) {

    /**
     * Runs on the main looper; messages with any other what code are ignored.
     */
    override fun handleMessage(msg: Message) {
        // 1 is the completion message
        if (msg.what == 1) {
            listener?.invoke()
        }
    }

    companion object {
        /**
         * Report complete.
         */
        fun sendCompletion(messenger: Messenger?) {
            Logger2.debug("Send completion message.")
            // A null messenger makes this a no-op. The what code must stay 1 to match
            // handleMessage.
            if (messenger != null) {
                val completeMessage = Message.obtain()
                completeMessage.what = 1
                // Messenger.send throws RemoteException if the receiving side is gone; it
                // propagates to the caller.
                messenger.send(completeMessage)
            }
        }
    }
}
