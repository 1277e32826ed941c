package app.di;

import java.util.List;
import java.util.Map;

import app.backup.DiscoveryConfigData;
import io.reactivex.Observable;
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

    /** The destinations now, and again after each change. */
    Observable<List<Destination>> observeDestinations();

    /** When the destinations last changed (ms). */
    long getLastChangeTime();

    /**
     * Locks (or unlocks) changes to the destinations on behalf of {@code locker} (the migration, the
     * onboarding), so that a silent check does not create destinations meanwhile.
     */
    void setLocked(String locker, boolean locked);

    /** True while changes of the destinations are locked (see setLocked). */
    boolean isLockedDestinationsChanges();
}
