/*
 * Process-wide registry. markPending sets a flag, notifyChanged reports the flag without clearing
 * it, and flushPending reports it and then clears it. Observers are held strongly, duplicates are
 * allowed, and none is ever removed.
 */
package com.ralrorel.mobile.ui

object ObserverRegistry {
  private val observers = arrayListOf<StateObserver>()
  private var pending = false

  interface StateObserver {
    fun onFlushed(flushed: Boolean)
    fun onChanged(changed: Boolean)
  }

  fun addObserver(observer: StateObserver) {
    observers.add(observer)
  }

  fun notifyChanged() {
    observers.forEach { it.onChanged(pending) }
  }

  fun flushPending() {
    val wasPending = pending
    pending = false
    observers.forEach { it.onFlushed(wasPending) }
  }

  fun markPending() {
    pending = true
  }
}
