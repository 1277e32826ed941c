package logging

import android.util.Log

/**
 * The second logging facade. Every call is handed on to Logger2, so it reaches the same planted
 * trees, with the same formatting of args.
 */
object Logger {
    // A tag set by setTag goes with the next call made on the same thread only.
    private val nextTag = ThreadLocal<String>()

    fun setTag(tag: String) = nextTag.set(tag)

    fun forTag(tag: String) = Logger2.forTag(tag)

    fun verbose(message: String, vararg args: Any?) = send(Log.VERBOSE, null, message, args)
    fun trace(message: String, vararg args: Any?) = send(Log.VERBOSE, null, message, args)

    fun debug(message: String, vararg args: Any?) = send(Log.DEBUG, null, message, args)
    fun d(t: Throwable, message: String, vararg args: Any?) = send(Log.DEBUG, t, message, args)
    fun debugFormat(message: String, vararg args: Any?) = send(Log.DEBUG, null, message, args)
    fun log(message: String, vararg args: Any?) = send(Log.DEBUG, null, message, args)
    fun logMessage(message: String, vararg args: Any?) = send(Log.DEBUG, null, message, args)

    fun info(message: String, vararg args: Any?) = send(Log.INFO, null, message, args)
    fun i(message: String, vararg args: Any?) = send(Log.INFO, null, message, args)
    fun event(message: String, vararg args: Any?) = send(Log.INFO, null, message, args)

    fun warn(message: String, vararg args: Any?) = send(Log.WARN, null, message, args)
    fun logProblem(message: String, vararg args: Any?) = send(Log.WARN, null, message, args)

    fun error(message: String, vararg args: Any?) = send(Log.ERROR, null, message, args)
    fun error(t: Throwable, message: String = "", vararg args: Any?) = send(Log.ERROR, t, message, args)
    fun e(message: String, vararg args: Any?) = send(Log.ERROR, null, message, args)
    fun logException(t: Throwable, message: String = "", vararg args: Any?) = send(Log.ERROR, t, message, args)
    fun logThrowable(t: Throwable, message: String, vararg args: Any?) = send(Log.ERROR, t, message, args)
    fun logFailedAction(t: Throwable, message: String, vararg args: Any?) = send(Log.ERROR, t, message, args)

    private fun send(priority: Int, t: Throwable?, message: String, args: Array<out Any?>) {
        val tag = nextTag.get()
        nextTag.remove()
        Logger2.send(priority, tag, t, message, args)
    }
}
