/*
 * A base screen fragment, retained across configuration changes, that groups Rx subscriptions by
 * string tag, with one CompositeDisposable per tag. All access to that map goes through one fair
 * lock. clearTag, clearTagPrefix and clearAll dispose composites and remove their entries.
 * disposeAll, run from onDestroy, only empties them and keeps the keys. createView calls
 * onFirstViewAttach only the first time for each instance. startView and stopView are forwarded to
 * onVisibilityChanged.
 */
package app.restore

import app.backups.flow.BaseNavigator
import com.ralrorel.mobile.ui.ErrorHandler
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import logging.Logger2
import io.reactivex.disposables.CompositeDisposable as b_2
import io.reactivex.disposables.Disposable as c_2

abstract class TaggedBaseView<V : ErrorHandler, S : BaseNavigator>
    : ScenarioFragment<S>(), ScreenView<V>, PositionHolder {

    override var pageIndex: Int = 0
    override var lastIndex: Int = -1

    lateinit var viewState: V
    override var screenName: String = this::class.java.name

    protected val createdAt = AtomicLong(System.currentTimeMillis())
    /**
     * A fair lock hands the lock to waiting threads in arrival order. Reads and writes alias this
     * one lock, so they also exclude each other. It is reentrant, so a thread holding it can call
     * another locked method.
     */
    private val fairLock = ReentrantLock(true)
    // reads and writes share the same fair lock
    private val readLock = fairLock
    private val writeLock = readLock
    /**
     * A plain map with no thread safety of its own, so every access takes the lock.
     */
    private val disposables = mutableMapOf<String, b_2>()
    /**
     * Never reset, and the instance is retained, so onFirstViewAttach does not run again when the
     * view is recreated.
     */
    private var viewAttached = false

    init {
        // The instance survives configuration changes, so its tags and subscriptions outlive the
        // activity's view.
        setRetainInstance(true)
    }

    override fun bindViewState(viewState: V) {
        this.viewState = viewState
    }

    override fun createView() {
        Logger2.forTag(this::class.java.simpleName)
            .info("* createView:0x${this::class.java.hashCode().toString(16)}")
        if (!viewAttached) {
            viewAttached = true
            onFirstViewAttach()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // With a retained instance, onDestroy comes only when the fragment is really destroyed,
        // not on a configuration change.
        destroy()
    }

    override fun destroyView(isHostPrepareToRecreating: Boolean) {
        Logger2.forTag(this::class.java.simpleName)
            .info("* destroyView:0x${this::class.java.hashCode().toString(16)}, isHostPrepareToRecreating=$isHostPrepareToRecreating")
    }

    open fun destroy() {
        Logger2
            .forTag(this::class.java.simpleName).info("* destroy:0x${this::class.java.hashCode().toString(16)}")
        disposeAll()
    }

    private fun countActive(): Int {
        readLock.lock()
        var result = 0
        try {
            for (entry in disposables) {
                // A tag counts only if its composite is not disposed and is not empty. A tag
                // emptied by disposeAll counts 0.
                result += if (!entry.value.isDisposed && entry.value.size() != 0) 1 else 0
            }

            Logger2.forTag(this::class.java.simpleName).debug("? CNT()=$result")
        } finally {
            readLock.unlock()
        }
        return result
    }

    private fun countActiveWithTag(tag: String): Int {
        readLock.lock()
        var result = 0
        try {
            for (entry in disposables) {
                // Map keys are unique, so the result is 0 or 1.
                result += if (entry.key == tag && !entry.value.isDisposed && entry.value.size() != 0) 1 else 0
            }

            Logger2.forTag(this::class.java.simpleName).debug("? CNT($tag)=$result")
        } finally {
            readLock.unlock()
        }
        return result
    }

    protected fun addDisposable(tag: String, d: c_2) {
        // An operation that already ended (its doFinally may have cleared the tag first) is not active.
        if (d.isDisposed) return
        writeLock.lock()
        try {
            Logger2.forTag(this::class.java.simpleName).debug("+ ADD($tag)")
            // The first add for a tag creates its composite, and later adds reuse it. Composites
            // emptied by disposeAll remain reusable because they are cleared, not disposed.
            var composite = disposables[tag] ?: b_2()
            composite.add(d)
            disposables[tag] = composite
        } finally {
            writeLock.unlock()
        }
    }

    protected fun addDefaultDisposable(d: c_2) = addDisposable("NO_NAMED", d)

    fun clearAll() {
        writeLock.lock()
        try {
            val iterator = disposables.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                Logger2.forTag(this::class.java.simpleName).debug("- CLR(${entry.key})")

                entry.value.clear()
                // A disposed composite would immediately dispose anything added later, so the
                // entry is removed on the next line.
                entry.value.dispose()
                // Removing through the iterator avoids a ConcurrentModificationException.
                iterator.remove()
            }
        } finally {
            writeLock.unlock()
        }
    }

    fun clearTag(tag: String) {
        writeLock.lock()
        try {
            disposables[tag]?.let {
                Logger2.forTag(this::class.java.simpleName).debug("- CLR(" + tag + ")")

                it.clear()
                it.dispose()
            }
            disposables.remove(tag)
        } finally {
            writeLock.unlock()
        }
    }

    fun clearTagPrefix(tagPrefix: String) {
        writeLock.lock()
        try {
            // filterKeys builds a copy, so removing from disposables inside the loop is allowed.
            val filtered = disposables.filterKeys { key -> key.startsWith(tagPrefix) }
            for (entry in filtered) {
                Logger2.forTag(this::class.java.simpleName).debug("- CLR(" + entry.key + ")")

                entry.value.clear()
                entry.value.dispose()
                disposables.remove(entry.key)
            }
        } finally {
            writeLock.unlock()
        }
    }

    protected fun disposeAll() {
        readLock.lock()
        try {
            for (entry in disposables) {
                // This clears without disposing or removing. hasTagPrefix and getTagSuffixes still
                // see the keys, while hasTag and hasActive report nothing.
                entry.value.let { if (!it.isDisposed) it.clear() }
            }
        } finally {
            readLock.unlock()
        }
    }

    protected fun hasActive(): Boolean {
        return countActive() > 0
    }

    protected fun hasTag(tag: String): Boolean {
        return countActiveWithTag(tag) > 0
    }

    protected fun hasTagPrefix(tagPrefix: String): Boolean {
        readLock.lock()
        try {
            for (key in disposables.keys) {
                // This checks key presence only, so a tag whose composite was emptied still
                // matches.
                if (key.startsWith(tagPrefix)) return true
            }

            return false
        } finally {
            readLock.unlock()
        }
    }

    protected fun getTagSuffixes(tagPrefix: String): List<String> {
        readLock.lock()
        try {
            val matched = disposables.keys
                    .filter {it.startsWith(tagPrefix)}

            // For example, prefix "load_" with keys "load_12" and "other" gives ["12"].
            return matched.map{it.substring(tagPrefix.length)}
        } finally {
            readLock.unlock()
        }
    }

    override fun startView() {
        onVisibilityChanged(true)
    }

    override fun stopView() {
        onVisibilityChanged(false)
    }

    /** Called when the screen starts (true) or stops (false) showing. */
    protected open fun onVisibilityChanged(visible: Boolean) {}

    /** Called once, when a view is created for the first time. */
    protected open fun onFirstViewAttach() {}
}
