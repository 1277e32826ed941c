/*
 * Runs coroutine tasks keyed by a string tag, each in its own scope built from a fresh Job and the
 * given dispatcher. startTask skips a tag that already has a scope registered, registers the new
 * scope through addTask and launches the block in it. The launched coroutine catches any throwable
 * from the block, including a cancellation, then removes and cancels its own scope through
 * clearTask before passing that throwable, or null on success, to the completion handler. The tag
 * map is shared by all of these methods.
 */
package app.restore

import app.backup.model2.hexHashCode
import app.backups.flow.BaseNavigator
import logging.Logger2
import com.ralrorel.mobile.ui.ErrorHandler
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Базовый презентер, запускающий корутины по тегу.
 * V - ErrorHandler
 * S - BaseNavigator
 */
abstract class AbsBaseCoroutinesPresenter<V : ErrorHandler, S : BaseNavigator> : TaggedBaseView<V, S>() {
    /**
     * A concurrent map, because clearTask runs on the task's dispatcher thread while startTask and
     * addTask may run on another thread.
     */
    private val tasksByTag: MutableMap<String, CoroutineScope> = ConcurrentHashMap<String, CoroutineScope>()

    protected fun getTask(tag: String): CoroutineScope? {
        return tasksByTag[tag]
    }

    protected fun hasTask(tag: String): Boolean {
        // True from addTask until clearTask, so it also covers scopes that were added directly
        // without startTask.
        return getTask(tag) != null
    }

    /**
     * Starts 'block' with adding its scope to 'tasksByTag' and removes it from the map when 'block' finishes
     */
    protected fun startTask(tag: String,
                            coroutineDispatcher: CoroutineDispatcher,
                            completionHandler: ((throwable: Throwable?) -> Unit)? = null,
                            exceptionHandler: CoroutineExceptionHandler = object :
                                AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
                                override fun handleException(context: CoroutineContext, exception: Throwable) {
                                    // exceptions are ignored by default
                                }
                            },
                            block: suspend CoroutineScope.() -> Unit): Job? {
        // do not start if job already run...
        if (hasTask(tag)) {
            // The running task keeps going and this block is dropped; callers see null instead of
            // a Job.
            return null
        }
        // The fresh Job has no parent, so cancelling this scope stops only this task.
        val coroutineScope = CoroutineScope(Job() + coroutineDispatcher)
        addTask(tag, coroutineScope)
        // Because every throwable from block is caught below, exceptionHandler only receives one
        // thrown by clearTask or completionHandler.
        return coroutineScope.launch(exceptionHandler) {
            var throwable: Throwable? = null
            try {
                block()
            } catch (t: Throwable) {
                throwable = t
            }
            // Clearing first means hasTask(tag) is already false inside completionHandler, so the
            // handler can start the same tag again; the cancel does not stop the handler call
            // because that call never suspends.
            clearTask(tag)
            completionHandler?.invoke(throwable)
        }
    }

    protected fun addTask(tag: String, coroutineScope: CoroutineScope): Boolean {
        // Anonymous classes have an empty simple name, so the full class name is used; the
        // hexHashCode value tells instances apart.
        val logger = Logger2.tag(javaClass.simpleName.ifEmpty { javaClass.name } +
                " [${hexHashCode()}] ")
        logger.debug("[addTask]('$tag', $coroutineScope)")
        // An existing entry is kept and the call reports false, so a second scope for a tag is
        // never stored.
        if (null != tasksByTag[tag]) {
            logger.error("The CoroutineScope with tag:'$tag' is already added. It seems as a bug.")
            return false
        }
        tasksByTag[tag] = coroutineScope
        return true
    }

    protected fun clearTask(tag: String) {
        val logger = Logger2.tag(javaClass.simpleName.ifEmpty { javaClass.name } +
                " [${hexHashCode()}] ")
        logger.debug("[clearTask] '$tag'")
        // For an unknown tag remove returns null and nothing happens; otherwise the scope's Job
        // and every coroutine under it are cancelled.
        tasksByTag.remove(tag)?.coroutineContext?.cancel()
    }
}
