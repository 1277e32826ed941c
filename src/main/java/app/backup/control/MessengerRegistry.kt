/*
 * Hands out integer keys for registered Messengers, so that only the key needs to be passed around
 * and the Messenger can be fetched back later.
 */
package app.backup.control

import android.os.Messenger

/**
 * Keeps [Messenger]s under integer keys.
 */
internal object MessengerRegistry {
    private val messengers: HashMap<Int, Messenger> = HashMap<Int, Messenger>()

    private var nextKey = 1

    @Synchronized
    fun register(messenger: Messenger): Int {
        // Keys start at 1 and grow by one per call; synchronization keeps concurrent callers from
        // getting the same key.
        val key: Int = nextKey
        messengers.put(key, messenger)
        nextKey++
        return key
    }

    @Synchronized
    fun unregister(key: Int): Messenger? {
        // Removes the entry, so each key returns its Messenger once; unknown or reused keys give
        // null.
        return messengers.remove(key)
    }
}
