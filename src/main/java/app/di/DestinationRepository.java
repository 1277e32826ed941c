package app.di;

import java.util.List;
import java.util.Map;

import app.backup.DiscoveryConfigData;
import io.reactivex.Scheduler;

/**
 * The app's destinations, created and kept in the database. Declared in Java so that callers may
 * read getDestinations() as the property destinations.
 */
public interface DestinationRepository {
    /** The scheduler database work runs on. */
    Scheduler getScheduler();

    List<Destination> getDestinations();

    List<Destination> getDestinationsByType(DestinationType type);

    Destination getDestinationById(String id);

    /**
     * Creates a destination and stores it with its server details ({@code discoveryConfig}, may be
     * null) and an empty backup record.
     */
    Destination createDestination(String id, String archiveId, DestinationType type, String origin,
                                  Map<String, String> metaData, DiscoveryConfigData discoveryConfig,
                                  boolean checkCertificates);

    /** Stores the destination's archive id, type, origin and metadata. */
    void saveDestination(Destination destination);

    void removeDestination(String id);

    /** Tells observers of the destinations that one of them changed. */
    void notifyChanged();

    /** The time (ms) the destinations last changed; screens reload when it is newer than their data. */
    long getLastActualTimestamp();

    /** Locks (or unlocks) changes of the destinations; locker names the caller in the log. */
    void setLocked(String locker, boolean locked);

    /** True while changes of the destinations are locked (see setLocked). */
    boolean isLockedDestinationsChanges();
}
