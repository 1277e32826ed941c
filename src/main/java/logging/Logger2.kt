package logging

import android.util.Log

/**
 * The app's logging facade. Each call is handed to every planted tree with its android.util.Log
 * priority, its tag (null unless the call came through tag or forTag), the message and the
 * throwable. Until a tree is planted every call does nothing.
 *
 * When args are given, the message is formatted with String.format; without args it is passed as it
 * is, so a message may hold a plain '%'.
 */
object Logger2 {
    /** The tag a LogSink gets for a call made without one. */
    const val DEFAULT_TAG = "App"

    // The array is replaced as a whole, so a call that is logging keeps the trees it read.
    @Volatile
    private var trees: Array<Receiver> = emptyArray()

    fun plant(vararg trees: Receiver) {
        synchronized(this) { this.trees += trees }
    }

    fun tag(tag: String) = Tagged(tag)

    fun forTag(tag: String) = Tagged(tag)

    fun verbose(message: String, vararg args: Any?) = send(Log.VERBOSE, null, null, message, args)
    fun trace(message: String, vararg args: Any?) = send(Log.VERBOSE, null, null, message, args)

    fun debug(message: String, vararg args: Any?) = send(Log.DEBUG, null, null, message, args)
    fun d(message: String, vararg args: Any?) = send(Log.DEBUG, null, null, message, args)
    fun d(t: Throwable, message: String, vararg args: Any?) = send(Log.DEBUG, null, t, message, args)
    fun log(message: String, vararg args: Any?) = send(Log.DEBUG, null, null, message, args)
    fun log(t: Throwable, message: String, vararg args: Any?) = send(Log.DEBUG, null, t, message, args)
    fun logger(message: String, vararg args: Any?) = send(Log.DEBUG, null, null, message, args)
    fun logDebug(message: String, vararg args: Any?) = send(Log.DEBUG, null, null, message, args)
    fun logFormat(message: String, vararg args: Any?) = send(Log.DEBUG, null, null, message, args)
    fun logMessage(message: String, vararg args: Any?) = send(Log.DEBUG, null, null, message, args)
    fun logCall(message: String, vararg args: Any?) = send(Log.DEBUG, null, null, message, args)

    fun info(message: String, vararg args: Any?) = send(Log.INFO, null, null, message, args)
    fun i(message: String, vararg args: Any?) = send(Log.INFO, null, null, message, args)
    fun logInfo(message: String, vararg args: Any?) = send(Log.INFO, null, null, message, args)
    fun logEvent(message: String, vararg args: Any?) = send(Log.INFO, null, null, message, args)
    fun important(message: String, vararg args: Any?) = send(Log.INFO, null, null, message, args)

    fun warn(message: String, vararg args: Any?) = send(Log.WARN, null, null, message, args)
    fun warn(t: Throwable, message: String, vararg args: Any?) = send(Log.WARN, null, t, message, args)
    fun warning(message: String, vararg args: Any?) = send(Log.WARN, null, null, message, args)
    fun logWarning(message: String, vararg args: Any?) = send(Log.WARN, null, null, message, args)
    fun logWarning(t: Throwable, message: String, vararg args: Any?) = send(Log.WARN, null, t, message, args)
    fun warnWithCause(t: Throwable, message: String, vararg args: Any?) = send(Log.WARN, null, t, message, args)

    fun error(message: String, vararg args: Any?) = send(Log.ERROR, null, null, message, args)
    fun error(t: Throwable, message: String = "", vararg args: Any?) = send(Log.ERROR, null, t, message, args)
    fun e(message: String, vararg args: Any?) = send(Log.ERROR, null, null, message, args)
    fun e(t: Throwable, message: String = "", vararg args: Any?) = send(Log.ERROR, null, t, message, args)
    fun logError(message: String, vararg args: Any?) = send(Log.ERROR, null, null, message, args)
    fun logError(t: Throwable, message: String = "", vararg args: Any?) = send(Log.ERROR, null, t, message, args)
    fun logErr(t: Throwable, message: String, vararg args: Any?) = send(Log.ERROR, null, t, message, args)
    fun exception(t: Throwable, message: String = "", vararg args: Any?) = send(Log.ERROR, null, t, message, args)
    fun logException(t: Throwable, message: String = "", vararg args: Any?) = send(Log.ERROR, null, t, message, args)
    fun failure(t: Throwable, message: String, vararg args: Any?) = send(Log.ERROR, null, t, message, args)

    internal fun send(priority: Int, tag: String?, t: Throwable?, message: String, args: Array<out Any?>) {
        val planted = trees
        if (planted.isEmpty()) return
        // As in SLF4J, a throwable given as the last argument is also logged as the throwable, so
        // error("Fetch failed", e) keeps e.
        val throwable = t ?: args.lastOrNull() as? Throwable
        val text = if (args.isEmpty()) message else String.format(message, *args)
        for (tree in planted) {
            tree.receive(priority, tag, text, throwable)
        }
    }

    /** What plant takes: a Tree, or a LogSink for a receiver that needs a tag on every call. */
    abstract class Receiver internal constructor() {
        internal abstract fun receive(priority: Int, tag: String?, message: String, t: Throwable?)
    }

    /** Gets every call; tag is null for a call made without one. */
    abstract class Tree : Receiver() {
        abstract fun log(priority: Int, tag: String?, message: String, t: Throwable?)

        final override fun receive(priority: Int, tag: String?, message: String, t: Throwable?) =
            log(priority, tag, message, t)
    }

    /** Gets every call like a Tree, but a call made without a tag comes with DEFAULT_TAG. */
    abstract class LogSink : Receiver() {
        abstract fun log(priority: Int, tag: String, message: String, t: Throwable?)

        final override fun receive(priority: Int, tag: String?, message: String, t: Throwable?) =
            log(priority, tag ?: DEFAULT_TAG, message, t)
    }

    /** Logs with a fixed tag; returned by tag and forTag. */
    class Tagged internal constructor(private val tag: String) {
        fun log(message: String, vararg args: Any?) = send(Log.DEBUG, tag, null, message, args)
        fun debug(message: String, vararg args: Any?) = send(Log.DEBUG, tag, null, message, args)
        fun info(message: String, vararg args: Any?) = send(Log.INFO, tag, null, message, args)
        fun error(message: String, vararg args: Any?) = send(Log.ERROR, tag, null, message, args)
    }
}
