/*
 * Groups Rx subscriptions into one CompositeDisposable per string tag, so callers can ask whether
 * work under a tag is live and cancel all of it at once. Every method runs under one fair lock, so
 * add, clear and count from different threads see the map one at a time.
 */
package app.accountinfo

import logging.Logger2
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import io.reactivex.disposables.CompositeDisposable as b_2
import io.reactivex.disposables.Disposable as c_2

class TaggedDisposables {
    /**
     * Being reentrant matters: disposing inside clear can trigger a doFinally that calls clear
     * again on the same thread.
     */
    private val mutex = ReentrantLock(true)
    private val disposablesByTag = mutableMapOf<String, b_2>()

    fun add(tag: String, disposable: c_2) {
        mutex.withLock {
            Logger2.tag(this.javaClass.simpleName).log("+ ADD($tag)")
            (disposablesByTag[tag] ?: b_2()).also {
                it.add(disposable)
                disposablesByTag[tag] = it
            }
        }
    }

    fun clear(tag: String) {
        mutex.withLock {
            disposablesByTag[tag]?.also {
                Logger2.tag(this.javaClass.simpleName).log("- CLR($tag)")
                it.clear()
                it.dispose()
            }
            // Removing the entry makes a later add start a fresh composite rather than reuse the
            // disposed one.
            disposablesByTag.remove(tag)
        }
    }

    fun count(tag: String): Int {
        mutex.withLock {
            var count = 0
            // Map keys are unique, so the result is only 0 or 1.
            for (d: MutableMap.MutableEntry<String, b_2> in disposablesByTag) {
                // A composite that is disposed or holds no members counts as inactive.
                if ((d.key == tag)
                    && !d.value.isDisposed()
                    && (d.value.size() != 0)
                ) {
                    count++
                }
            }
            Logger2.tag(this.javaClass.simpleName).log("? CNT(${tag})=${count}")
            return count
        }
    }

    fun isActive(tag: String): Boolean {
        return (count(tag) > 0)
    }
}
