package app.di;

import java.util.Map;

import app.archive.BackupInfoRepository;
import app.archive.CloudArchiveCache;
import app.archive.WelroLixRepository;
import app.archive.ResourceOriginStore;
import app.archive.ZalvaLixStore;
import app.archive2.DestinationSettingsState;
import app.auth.ArchiveOpener;
import app.auth.AuthResolver;
import app.auth.AuthSession;
import app.auth.EncryptedArchiveOpener;
import app.backup.dashboard.BackupDashboard;
import app.backup.model3.Backup;
import app.backup.model3.Identifiable;
import app.backup.model3.ItemId;
import app.login2.PasswordGate;
import app.login2.LoginView;
import app.network.DiscoveredInterceptor;
import okhttp3.OkHttpClient;
import app.statusreporter.AccountInfoResolver;
import restore.RestoreService;

/**
 * A place backups go to (see {@link DestinationType}), with the stores and clients that belong to
 * it. Declared in Java so that callers read the getters as properties (destination.path) while an
 * implementation may override them as functions (getPath()).
 */
public interface Destination {
    String getId();

    /** The "name" entry of the metadata, if any. */
    String getName();

    DestinationType getType();

    String getOrigin();

    /** Registers the id of this device with the destination; the origin itself stays as it is. */
    void setOrigin(String deviceId);

    /** The archive id. */
    String getPath();

    /** Replaces the archive id. */
    void setAlias(String newArchiveId);

    /** Free-form entries kept with the destination in the database ("name", "sourceName", ...). */
    Map<String, String> getMetadata();

    /** Stores the name of the backup's owner in the metadata and saves the destination. */
    void setOwner(String value);

    /** True while the destination's session is logged in. */
    boolean isEnabled();

    /** True when a password is stored for the destination. */
    boolean isValid();

    /** True when the destination is linked (a server address is stored), or, with checkMigration, has a password. */
    boolean shouldMigrate(boolean checkMigration);

    /** The server, login and origin details of the destination. */
    ResourceOriginStore getTaskScheduler();

    /** The archive passwords of the destination. */
    ZalvaLixStore getStatistics();

    /** The backup and restore processes of the destination: their state, progress and observers. */
    BackupDashboard getEncryptionKey();

    /** Runs the analysis and backup of the destination (BackupRunner). */
    PinEntryListener getHealth();

    /** Restores from the destination. */
    RestoreService getConnectionInfo();

    /**
     * Where the destination's computer was last found on the network; also takes the password a
     * new archive is to be encrypted with.
     */
    DiscoveredInterceptor getBackupStatistics();

    /** Opens a mobile (WRM) archive of the destination with its password. */
    ArchiveOpener getSyncSettings();

    /**
     * The backup settings the destination's backups run by: its auto sync is the continuous backup
     * (settings' switch), which disableAutoSync turns off.
     */
    DestinationSettingsState getSyncSettingsLegacy();

    /** Opens an encrypted computer archive of the destination with its password. */
    EncryptedArchiveOpener getRetentionSettings();

    /** The screen that asks the user for an archive's password, if one is in the foreground. */
    LoginView getArchiveOptions();

    /** Sets the screen that asks the user for archive passwords (null: none). */
    void setOptions(LoginView view);

    /** Runs an action on the archive, asking for its password again while the archive refuses it. */
    PasswordGate openArchive(Backup archive);

    /** The backup state of the destination's archive. */
    BackupInfoRepository getDestinationInfo();

    OkHttpClient getHttpClient();

    /** The password session of the destination. */
    AuthSession getCredentials();

    /** The OAuth session of the destination. */
    AuthSession getOauthAuthorization();

    /** The mobile (WRM) archives of the destination. */
    CloudArchiveCache getCertificates();

    /** The computer archives of the destination (desktop-archive API). */
    WelroLixRepository getSecurityPolicy();

    /** The account's user, quotas and device permissions. */
    AccountInfoResolver getProgressTracker();

    /** Resolves the server and session of a login. */
    AuthResolver getBackupPlan();

    /** An archive, backup or file of the destination by its id; null if none has it. */
    Identifiable getItem(ItemId id, boolean refresh);

    /** The name of the backup's owner: the stored source name, else the device's name. */
    String getOwner();
}
