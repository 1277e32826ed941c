package app.di

import app.archive.DestinationItemRepository
import app.destination.cloud.CloudDestinationItem
import com.ralrorel.mobile.domain.exception.NoDiFoundException
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch

/**
 * The app's destinations: built once from the database (through the item repository) and then kept, so that every
 * caller works on the same destination object; every change is stored and announced to the watchers.
 */
class DestinationRepositoryImpl(private val items: DestinationItemRepository) : DestinationRepository {
    private val destinations = LinkedHashMap<String, Destination>()
    private var loaded = false
    private val lockers = HashSet<String>()
    /** The destinations createDestination is storing, each until it is kept. */
    private val creating = ConcurrentHashMap<String, CountDownLatch>()
    private val changes = BehaviorSubject.createDefault(Unit)
    @Volatile private var lastChangeTime = System.currentTimeMillis()

    override fun getScheduler(): Scheduler = items.scheduler

    @Synchronized
    override fun getDestinations(): List<Destination> {
        if (!loaded) {
            items.listItems().forEach { destinations[it.id] = it }
            loaded = true
            destinations.values.forEach { activate(it) }
        }
        return destinations.values.toList()
    }

    override fun getDestinationsByType(type: DestinationType): List<Destination> = getDestinations().filter { it.type == type }

    override fun getDestinationById(id: String): Destination {
        // createItem stores a new destination's rows before createDestination keeps it, so a watcher of the rows may ask
        // for it first: it waits until it is kept. Only an id not kept yet waits (never holding the lock that
        // createDestination needs), so a caller of a kept destination, e.g. in a database transaction, never does.
        creating[id]?.takeIf { getDestinations().none { it.id == id } }?.await()
        return getDestinations().firstOrNull { it.id == id } ?: throw NoDiFoundException(id)
    }

    override fun createDestination(
        id: String, archiveId: String, type: DestinationType, origin: String, metaData: Map<String, String>?,
        discoveryConfig: DiscoveryConfig?, checkCertificates: Boolean
    ): Destination {
        val kept = CountDownLatch(1).also { creating[id] = it }
        val destination = try {
            val created = items.createItem(id, archiveId, type, origin, metaData, discoveryConfig, checkCertificates)
            // createItem builds the item before it stores the item's discovery settings, so the item's client would not
            // pin the computer's certificate (from the QR code) until the next start: it is built again from what was
            // stored, as the start builds it.
            val stored = items.listItems().firstOrNull { it.id == id } ?: created
            synchronized(this) {
                getDestinations()
                destinations[id] = stored
            }
            stored
        } finally {
            // Kept, or not stored at all: a caller waiting in getDestinationById looks again.
            creating.remove(id, kept)
            kept.countDown()
        }
        activate(destination)
        notifyChanged()
        return destination
    }

    /**
     * A destination that is kept starts watching its analysis counts and reporting its device status (the AMS); the
     * copies built only to be stored or read are never started.
     */
    private fun activate(destination: Destination) = (destination as? CloudDestinationItem)?.activate()

    override fun saveDestination(destination: Destination) {
        items.updateItem(destination)
        notifyChanged()
    }

    override fun removeDestination(id: String) {
        items.deleteItem(id)
        synchronized(this) { destinations.remove(id) }
        notifyChanged()
    }

    override fun notifyChanged() {
        lastChangeTime = System.currentTimeMillis()
        changes.onNext(Unit)
    }

    /** The destinations now, and again after each change. */
    override fun observeDestinations(): Observable<List<Destination>> = changes.map { getDestinations() }

    override fun getLastChangeTime(): Long = lastChangeTime

    @Synchronized
    override fun setLocked(locker: String, locked: Boolean) {
        if (locked) lockers.add(locker) else lockers.remove(locker)
    }

    @Synchronized
    override fun isLockedDestinationsChanges(): Boolean = lockers.isNotEmpty()
}
