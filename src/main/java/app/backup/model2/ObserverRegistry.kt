/*
 * Keeps observers keyed by tag in insertion order and notifies them only after a change flag has
 * been set. changeAndNotify sets the flag and broadcasts null. The map and the flag are guarded by
 * the instance lock, but update callbacks run outside that lock on a snapshot.
 */
package app.backup.model2

open class ObserverRegistry {

    private var changed = false
    private var observers: MutableMap<String, Observer> = LinkedHashMap()

    @Synchronized
    fun isChanged(): Boolean {
        return changed
    }

    fun changeAndNotify() {
        setChanged()
        notifyObservers(null)
    }

    fun notifyObservers(data: Any?) {
        /*
         * a temporary array buffer, used as a snapshot of the state of
         * current Observers.
         */
        val os: Array<Observer>

        synchronized(this) {
            // Without a prior setChanged this call does nothing, and clearing the flag makes a
            // second notify a no-op until the flag is set again.
            if (!isChanged()) return
            os = observers.values.toTypedArray()
            clearChanged()
        }

        // Observers are updated newest first: with A then B added, B is updated before A.
        for (i in os.size - 1 downTo 0) os[i].update(this, data)
    }

    @Synchronized
    protected fun setChanged() {
        changed = true
    }

    @Synchronized
    fun addObserver(o: Observer) {
        val observer = observers.get(o.getObserverTag())
        // Replacing the observer under a tag disposes the previous one unless it equals the new
        // one.
        if (observer != o) {
            observer?.dispose()
        }
        observers.put(o.getObserverTag(), o)
    }

    @Synchronized
    fun tryAddObserver(o: Observer): Boolean {
        if (!observers.containsKey(o.getObserverTag())) {
            observers.put(o.getObserverTag(), o)
            return true
        }
        return false
    }

    @Synchronized
    fun tryAddTaggedObserver(tag: String, o: Observer?): Boolean {
        if (o == null) {
            throw NullPointerException()
        }
        return if (!observers.containsKey(tag)) {
            observers.put(tag, o)
            true
        } else {
            false
        }
    }

    @Synchronized
    protected fun clearChanged() {
        changed = false
    }

    @Synchronized
    fun getObserverCount(): Int {
        return observers.size
    }

    @Synchronized
    fun removeObserver(o: Observer) {
        // Whatever observer currently holds o's tag is removed and disposed.
        val removeObserver = observers.remove(o.getObserverTag())
        removeObserver?.dispose()
    }

    @Synchronized
    fun removeObserverByTag(tag: String) {
        observers.remove(tag)?.dispose()
    }
}
