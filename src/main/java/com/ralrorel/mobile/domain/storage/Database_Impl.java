/*
 * Defines the Room database for this package: it creates, drops, validates and empties a SQLite
 * schema of thirteen tables, and hands out lazily built DAO objects. createOpenHelper wraps a
 * RoomOpenHelper delegate in the platform's open-helper factory, and the delegate's hooks are
 * called by Room at different times. createAllTables and onCreate run when the file is first
 * created, onOpen runs on every open, and onValidateSchema runs when the schema must be checked.
 * Most tables hang off Destinations through ON DELETE CASCADE foreign keys, so deleting one
 * destination row removes its dependent rows as well. The eleven DAO getters share one lock and
 * keep each instance in a volatile field.
 */
package com.ralrorel.mobile.domain.storage;

import app.backup.BackedUpResourceDaoImpl;
import app.backup.BackupDaoImpl;
import app.backup.BackupVersionDaoImpl;
import app.backup.ClassListProvider;
import app.backup.ClassListProvider2;
import app.backup.AnalyzedResourceDaoImpl;
import app.backup.AnalyzedResourceStatisticsDaoImpl;
import app.backup.DestinationDaoImpl;
import app.backup.DestinationIpDaoImpl;
import app.backup.DestinationRepository;
import app.backup.DestinationStateStore;
import app.backup.DestinationStatusStore;
import app.backup.DiscoveryStore;
import app.backup.ItemStore;
import app.backup.JobScheduleStore;
import app.backup.JobStore;
import app.backup.MapDaoImpl;
import app.backup.PresentAnalyzedResourceDaoImpl;
import app.backup.ProcessStore;
import app.backup.ResourceIdStore;
import app.backup.ResourceStore;
import app.backup.ResourceTypesScheduledDaoImpl;
import app.backup.SessionStore;
import dao.UnstructuredDataDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * Works with the superclass's mDatabase and mCallbacks and with its transaction and open-helper
 * methods. Each DAO field below is typed by a store interface and filled by exactly one getter,
 * which passes this database to the implementation's constructor.
 */
public final class Database_Impl extends Database {
  /**
   * Holds the ItemStore that getFileDao builds as a BackedUpResourceDaoImpl. It is volatile so the
   * getter's unlocked first read only sees a fully constructed object, or null.
   */
  private volatile ItemStore destinationDao;

  /**
   * Holds the DestinationStatusStore that getDeviceDao builds as a BackupVersionDaoImpl. It is
   * null until the first call.
   */
  private volatile DestinationStatusStore analyzedResourceDao;

  /**
   * Holds the SessionStore that getLogDao builds as a ResourceTypesScheduledDaoImpl.
   */
  private volatile SessionStore serverDao;

  /**
   * Holds the ProcessStore that getPolicyDao builds as a MapDaoImpl.
   */
  private volatile ProcessStore periodicOperationDao;

  /**
   * Holds the JobStore that getTaskDao builds as a BackupDaoImpl.
   */
  private volatile JobStore mapsDao;

  /**
   * Holds the ResourceStore that getAccountDao builds as an AnalyzedResourceDaoImpl.
   */
  private volatile ResourceStore backedUpResourceDao;

  /**
   * Holds the DestinationStateStore that getBackupDao builds as an
   * AnalyzedResourceStatisticsDaoImpl.
   */
  private volatile DestinationStateStore presentAnalyzedResourceDao;

  /**
   * Holds the ResourceIdStore that getSessionDao builds as a PresentAnalyzedResourceDaoImpl.
   */
  private volatile ResourceIdStore backupDao;

  /**
   * Holds the DestinationRepository that getResourceDao builds as a DestinationDaoImpl.
   */
  private volatile DestinationRepository destinationIpDao;

  /**
   * Holds the JobScheduleStore that getSettingsDao builds as a DestinationIpDaoImpl.
   */
  private volatile JobScheduleStore analyzedResourceStatisticsDao;

  /**
   * Holds the DiscoveryStore that getCacheDao builds as an UnstructuredDataDaoImpl.
   */
  private volatile DiscoveryStore unstructuredDataDao;

  /**
   * Called by Room to build the helper that owns the SQLite connection. The open helper does no
   * SQL itself; all schema work happens in the delegate's hooks once the helper opens the
   * database.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The delegate is built with schema version 53. The two strings after the delegate are the
    // identity hash and the legacy hash. On open, RoomOpenHelper compares them with the hash
    // stored in room_master_table and refuses a database whose stored hash matches neither. The
    // identity hash here must therefore stay equal to the one inserted at the end of
    // createAllTables.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(53) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // This table references Destinations before Destinations is created. SQLite accepts that,
        // because foreign keys are only resolved when rows are written. Its primary key
        // (destinationItemId, id, type) allows one row per resource id and type within each
        // destination.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `BackedUpResource` (`destinationItemId` TEXT NOT NULL, `id` TEXT NOT NULL, `type` INTEGER NOT NULL, `hash` INTEGER NOT NULL, `serverItemId` TEXT NOT NULL, PRIMARY KEY(`destinationItemId`, `id`, `type`), FOREIGN KEY(`destinationItemId`) REFERENCES `Destinations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Keyed by destinationItemId alone, so it holds at most one backupId per destination.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `BackedUpResourceBackupVersion` (`destinationItemId` TEXT NOT NULL, `backupId` TEXT NOT NULL, PRIMARY KEY(`destinationItemId`), FOREIGN KEY(`destinationItemId`) REFERENCES `Destinations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // The AUTOINCREMENT id becomes the parent key for UnstructuredData.parentId. Deleting a
        // destination cascades here first and then on into UnstructuredData.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AnalyzedResource` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `destinationItemId` TEXT NOT NULL, `resourceId` TEXT NOT NULL, `type` INTEGER NOT NULL, `state` INTEGER NOT NULL, `parentPath` TEXT, `serverItemId` TEXT, `hash` INTEGER, `resourceData` TEXT, `uploaded` INTEGER NOT NULL, FOREIGN KEY(`destinationItemId`) REFERENCES `Destinations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_AnalyzedResource_destinationItemId_id_type` ON `AnalyzedResource` (`destinationItemId`, `id`, `type`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AnalyzedResourceStatistics` (`destinationItemId` TEXT NOT NULL, `type` INTEGER NOT NULL, `addedItemsDataSize` INTEGER NOT NULL, `addedItemsDataUploadedSize` INTEGER NOT NULL, PRIMARY KEY(`destinationItemId`, `type`), FOREIGN KEY(`destinationItemId`) REFERENCES `Destinations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PresentAnalyzedResource` (`destinationItemId` TEXT NOT NULL, `type` INTEGER NOT NULL, `id` TEXT NOT NULL, PRIMARY KEY(`destinationItemId`, `type`, `id`), FOREIGN KEY(`destinationItemId`) REFERENCES `Destinations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ResourceTypesScheduledForAnalysis` (`destinationItemId` TEXT NOT NULL, `analyzedResources` INTEGER NOT NULL, PRIMARY KEY(`destinationItemId`), FOREIGN KEY(`destinationItemId`) REFERENCES `Destinations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Rows here depend on AnalyzedResource rather than on Destinations. Removing a destination
        // therefore clears them in two cascade steps, and only while foreign_keys is ON.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `UnstructuredData` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `parentId` INTEGER NOT NULL, `typeId` INTEGER NOT NULL, `data` TEXT NOT NULL, `type` INTEGER, `size` INTEGER NOT NULL, `uploadAsChunks` INTEGER NOT NULL, FOREIGN KEY(`parentId`) REFERENCES `AnalyzedResource`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Indexes the child key, so cascades from AnalyzedResource deletes and lookups by parent
        // avoid a full scan of this table.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_UnstructuredData_parentId` ON `UnstructuredData` (`parentId`)");
        // The primary key spans (id, type, origin). The other tables' foreign keys name
        // Destinations(id) alone, which the unique index on the next line supports.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Destinations` (`id` TEXT NOT NULL, `archiveId` TEXT NOT NULL, `type` INTEGER NOT NULL, `origin` TEXT NOT NULL, `meta` TEXT, PRIMARY KEY(`id`, `type`, `origin`))");
        // SQLite requires a foreign-key parent column to be a primary key or to carry a unique
        // index. Without this index, writes to any table referencing Destinations(id) would fail
        // with a foreign key mismatch. It also stops two destinations from sharing an id that
        // differs only in type or origin.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Destinations_id` ON `Destinations` (`id`)");
        // The composite key lets one destination have several ip values, but each pair only once.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DestinationIp` (`destinationItemId` TEXT NOT NULL, `ip` TEXT NOT NULL, PRIMARY KEY(`destinationItemId`, `ip`), FOREIGN KEY(`destinationItemId`) REFERENCES `Destinations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // The key is (id, archiveId), but the unique index created next on id alone limits Backups
        // to one row per destination. Here id is both the key column and the foreign key to
        // Destinations.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Backups` (`id` TEXT NOT NULL, `archiveId` TEXT NOT NULL, `backupId` INTEGER NOT NULL, `deviceName` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `possibleResources` INTEGER NOT NULL, `desiredResources` INTEGER NOT NULL, `encrypted` INTEGER NOT NULL, `archiveSize` INTEGER NOT NULL, `creationTime` TEXT NOT NULL, `commitTime` TEXT NOT NULL, `committed` INTEGER NOT NULL, `compressedSize` INTEGER NOT NULL, `userDataSize` INTEGER NOT NULL, `updateTime` INTEGER NOT NULL, `error` TEXT NOT NULL, `hasResourcesToBackUp` INTEGER NOT NULL, `firstBackupStarted` INTEGER NOT NULL, `backedUpResources` INTEGER NOT NULL, `pauseType` INTEGER NOT NULL, `lastBackupFailureType` INTEGER NOT NULL, `attempts` INTEGER NOT NULL, `startAt` INTEGER, `disabled` INTEGER NOT NULL, PRIMARY KEY(`id`, `archiveId`), FOREIGN KEY(`id`) REFERENCES `Destinations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Backups_id` ON `Backups` (`id`)");
        // Here id is both the primary key and the foreign key to Destinations, so each destination
        // has at most one server row. It is removed together with its destination.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Servers` (`id` TEXT NOT NULL, `from` TEXT NOT NULL, `origin` TEXT NOT NULL, `ams` TEXT, `bonjourServiceName` TEXT, `fingerprint` TEXT, `discoveryHost` TEXT, `discoveryPort` INTEGER, `checkCertificate` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`id`) REFERENCES `Destinations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Servers_id` ON `Servers` (`id`)");
        // Stores one row per destination id, cascading with it like Servers.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Maps` (`id` TEXT NOT NULL, `archivePasswords` TEXT NOT NULL, `tokens` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`id`) REFERENCES `Destinations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Maps_id` ON `Maps` (`id`)");
        // This is the only table apart from Destinations with no foreign key, so its rows are not
        // affected by deleting destinations.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PeriodicOperation` (`id` INTEGER NOT NULL, `startAt` INTEGER, PRIMARY KEY(`id`))");
        // Room's bookkeeping table. It stores the identity hash written below so that later opens
        // can verify the schema version against it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '575c0ca7b572518aaa9cd266674e1a54')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used by Room for destructive migration. All data in the thirteen tables is lost before
        // Room recreates them through createAllTables.
        _db.execSQL("DROP TABLE IF EXISTS `BackedUpResource`");
        _db.execSQL("DROP TABLE IF EXISTS `BackedUpResourceBackupVersion`");
        _db.execSQL("DROP TABLE IF EXISTS `AnalyzedResource`");
        _db.execSQL("DROP TABLE IF EXISTS `AnalyzedResourceStatistics`");
        _db.execSQL("DROP TABLE IF EXISTS `PresentAnalyzedResource`");
        _db.execSQL("DROP TABLE IF EXISTS `ResourceTypesScheduledForAnalysis`");
        _db.execSQL("DROP TABLE IF EXISTS `UnstructuredData`");
        _db.execSQL("DROP TABLE IF EXISTS `Destinations`");
        _db.execSQL("DROP TABLE IF EXISTS `DestinationIp`");
        _db.execSQL("DROP TABLE IF EXISTS `Backups`");
        _db.execSQL("DROP TABLE IF EXISTS `Servers`");
        _db.execSQL("DROP TABLE IF EXISTS `Maps`");
        _db.execSQL("DROP TABLE IF EXISTS `PeriodicOperation`");
        // Callbacks are told only after every table is gone, in list order. A null callback list
        // skips this step.
        if (Database_Impl.this.mCallbacks != null) {
          int _size = Database_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            Database_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs once, after createAllTables, on a freshly created file, so callbacks can seed data
      // into tables that already exist.
      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (Database_Impl.this.mCallbacks != null) {
          int _size = Database_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            Database_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stored before any other step so that the invalidation tracker and the callbacks run
        // against the live connection.
        Database_Impl.this.mDatabase = _db;
        // SQLite keeps foreign-key enforcement off by default and per connection, so it must be
        // enabled on every open. Without it, none of the ON DELETE CASCADE rules above would fire,
        // and orphaned rows could be written.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up the triggers and state that the tracker uses to notify observers of the tables
        // listed in createInvalidationTracker. This must happen after the connection is stored.
        Database_Impl.this.internalInitInvalidationTracker(_db);
        if (Database_Impl.this.mCallbacks != null) {
          int _size = Database_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            Database_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Nothing needs to run before a migration.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
        // Removes any full-text-search sync triggers after a migration. This schema declares no
        // FTS tables (the shadow-table map is empty).
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Compares the expected schema of every table with the one found in the database.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The TableInfo.Column arguments are name, SQL type, NOT NULL flag, 1-based position in
        // the primary key (0 means not part of it), default value, and where it was declared. Here
        // destinationItemId, id and type get positions 1, 2 and 3, which matches PRIMARY
        // KEY(destinationItemId, id, type).
        final HashMap<String, TableInfo.Column> _columnsBackedUpResource = new HashMap<String, TableInfo.Column>(5);
        _columnsBackedUpResource.put("destinationItemId", new TableInfo.Column("destinationItemId", "TEXT", true, 1, null, 1));
        _columnsBackedUpResource.put("id", new TableInfo.Column("id", "TEXT", true, 2, null, 1));
        _columnsBackedUpResource.put("type", new TableInfo.Column("type", "INTEGER", true, 3, null, 1));
        _columnsBackedUpResource.put("hash", new TableInfo.Column("hash", "INTEGER", true, 0, null, 1));
        _columnsBackedUpResource.put("serverItemId", new TableInfo.Column("serverItemId", "TEXT", true, 0, null, 1));
        // The ForeignKey arguments are the parent table, the ON DELETE action, the ON UPDATE
        // action, the child columns and the parent columns. They must match the CASCADE / NO
        // ACTION clause in createAllTables exactly, or validation fails.
        final HashSet<TableInfo.ForeignKey> _foreignKeysBackedUpResource = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysBackedUpResource.add(new TableInfo.ForeignKey("Destinations", "CASCADE", "NO ACTION", Arrays.asList("destinationItemId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesBackedUpResource = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBackedUpResource = new TableInfo("BackedUpResource", _columnsBackedUpResource, _foreignKeysBackedUpResource, _indicesBackedUpResource);
        // Reads the actual columns, foreign keys and indices from the open database. A missing
        // table reads back empty, so it compares unequal and fails here.
        final TableInfo _existingBackedUpResource = TableInfo.read(_db, "BackedUpResource");
        // The method returns at the first mismatch, naming the entity class and printing both
        // descriptions. Tables checked later are not examined in that run.
        if (! _infoBackedUpResource.equals(_existingBackedUpResource)) {
          return new RoomOpenHelper.ValidationResult(false, "BackedUpResource(com.ralrorel.mobile.domain.storage.entity.BackedUpResourceEntity).\n"
                  + " Expected:\n" + _infoBackedUpResource + "\n"
                  + " Found:\n" + _existingBackedUpResource);
        }
        final HashMap<String, TableInfo.Column> _columnsBackedUpResourceBackupVersion = new HashMap<String, TableInfo.Column>(2);
        _columnsBackedUpResourceBackupVersion.put("destinationItemId", new TableInfo.Column("destinationItemId", "TEXT", true, 1, null, 1));
        _columnsBackedUpResourceBackupVersion.put("backupId", new TableInfo.Column("backupId", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBackedUpResourceBackupVersion = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysBackedUpResourceBackupVersion.add(new TableInfo.ForeignKey("Destinations", "CASCADE", "NO ACTION", Arrays.asList("destinationItemId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesBackedUpResourceBackupVersion = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBackedUpResourceBackupVersion = new TableInfo("BackedUpResourceBackupVersion", _columnsBackedUpResourceBackupVersion, _foreignKeysBackedUpResourceBackupVersion, _indicesBackedUpResourceBackupVersion);
        final TableInfo _existingBackedUpResourceBackupVersion = TableInfo.read(_db, "BackedUpResourceBackupVersion");
        if (! _infoBackedUpResourceBackupVersion.equals(_existingBackedUpResourceBackupVersion)) {
          return new RoomOpenHelper.ValidationResult(false, "BackedUpResourceBackupVersion(com.ralrorel.mobile.domain.storage.entity.BackedUpResourceBackupIdEntity).\n"
                  + " Expected:\n" + _infoBackedUpResourceBackupVersion + "\n"
                  + " Found:\n" + _existingBackedUpResourceBackupVersion);
        }
        // Columns declared without NOT NULL (parentPath, serverItemId, hash, resourceData) must be
        // marked false here. Changing nullability on only one side breaks validation.
        final HashMap<String, TableInfo.Column> _columnsAnalyzedResource = new HashMap<String, TableInfo.Column>(10);
        _columnsAnalyzedResource.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsAnalyzedResource.put("destinationItemId", new TableInfo.Column("destinationItemId", "TEXT", true, 0, null, 1));
        _columnsAnalyzedResource.put("resourceId", new TableInfo.Column("resourceId", "TEXT", true, 0, null, 1));
        _columnsAnalyzedResource.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsAnalyzedResource.put("state", new TableInfo.Column("state", "INTEGER", true, 0, null, 1));
        _columnsAnalyzedResource.put("parentPath", new TableInfo.Column("parentPath", "TEXT", false, 0, null, 1));
        _columnsAnalyzedResource.put("serverItemId", new TableInfo.Column("serverItemId", "TEXT", false, 0, null, 1));
        _columnsAnalyzedResource.put("hash", new TableInfo.Column("hash", "INTEGER", false, 0, null, 1));
        _columnsAnalyzedResource.put("resourceData", new TableInfo.Column("resourceData", "TEXT", false, 0, null, 1));
        _columnsAnalyzedResource.put("uploaded", new TableInfo.Column("uploaded", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAnalyzedResource = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysAnalyzedResource.add(new TableInfo.ForeignKey("Destinations", "CASCADE", "NO ACTION", Arrays.asList("destinationItemId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesAnalyzedResource = new HashSet<TableInfo.Index>(1);
        // The Index arguments are name, uniqueness, columns and sort orders. The name must match
        // the CREATE INDEX statement, since indices are compared by their full description.
        _indicesAnalyzedResource.add(new TableInfo.Index("index_AnalyzedResource_destinationItemId_id_type", true, Arrays.asList("destinationItemId", "id", "type"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoAnalyzedResource = new TableInfo("AnalyzedResource", _columnsAnalyzedResource, _foreignKeysAnalyzedResource, _indicesAnalyzedResource);
        final TableInfo _existingAnalyzedResource = TableInfo.read(_db, "AnalyzedResource");
        if (! _infoAnalyzedResource.equals(_existingAnalyzedResource)) {
          return new RoomOpenHelper.ValidationResult(false, "AnalyzedResource(com.ralrorel.mobile.domain.storage.entity.AnalyzedResourceEntity).\n"
                  + " Expected:\n" + _infoAnalyzedResource + "\n"
                  + " Found:\n" + _existingAnalyzedResource);
        }
        final HashMap<String, TableInfo.Column> _columnsAnalyzedResourceStatistics = new HashMap<String, TableInfo.Column>(4);
        _columnsAnalyzedResourceStatistics.put("destinationItemId", new TableInfo.Column("destinationItemId", "TEXT", true, 1, null, 1));
        _columnsAnalyzedResourceStatistics.put("type", new TableInfo.Column("type", "INTEGER", true, 2, null, 1));
        _columnsAnalyzedResourceStatistics.put("addedItemsDataSize", new TableInfo.Column("addedItemsDataSize", "INTEGER", true, 0, null, 1));
        _columnsAnalyzedResourceStatistics.put("addedItemsDataUploadedSize", new TableInfo.Column("addedItemsDataUploadedSize", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAnalyzedResourceStatistics = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysAnalyzedResourceStatistics.add(new TableInfo.ForeignKey("Destinations", "CASCADE", "NO ACTION", Arrays.asList("destinationItemId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesAnalyzedResourceStatistics = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAnalyzedResourceStatistics = new TableInfo("AnalyzedResourceStatistics", _columnsAnalyzedResourceStatistics, _foreignKeysAnalyzedResourceStatistics, _indicesAnalyzedResourceStatistics);
        final TableInfo _existingAnalyzedResourceStatistics = TableInfo.read(_db, "AnalyzedResourceStatistics");
        if (! _infoAnalyzedResourceStatistics.equals(_existingAnalyzedResourceStatistics)) {
          return new RoomOpenHelper.ValidationResult(false, "AnalyzedResourceStatistics(com.ralrorel.mobile.domain.storage.entity.AnalyzedResourceStatisticsEntity).\n"
                  + " Expected:\n" + _infoAnalyzedResourceStatistics + "\n"
                  + " Found:\n" + _existingAnalyzedResourceStatistics);
        }
        final HashMap<String, TableInfo.Column> _columnsPresentAnalyzedResource = new HashMap<String, TableInfo.Column>(3);
        _columnsPresentAnalyzedResource.put("destinationItemId", new TableInfo.Column("destinationItemId", "TEXT", true, 1, null, 1));
        _columnsPresentAnalyzedResource.put("type", new TableInfo.Column("type", "INTEGER", true, 2, null, 1));
        _columnsPresentAnalyzedResource.put("id", new TableInfo.Column("id", "TEXT", true, 3, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPresentAnalyzedResource = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysPresentAnalyzedResource.add(new TableInfo.ForeignKey("Destinations", "CASCADE", "NO ACTION", Arrays.asList("destinationItemId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesPresentAnalyzedResource = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPresentAnalyzedResource = new TableInfo("PresentAnalyzedResource", _columnsPresentAnalyzedResource, _foreignKeysPresentAnalyzedResource, _indicesPresentAnalyzedResource);
        final TableInfo _existingPresentAnalyzedResource = TableInfo.read(_db, "PresentAnalyzedResource");
        if (! _infoPresentAnalyzedResource.equals(_existingPresentAnalyzedResource)) {
          return new RoomOpenHelper.ValidationResult(false, "PresentAnalyzedResource(com.ralrorel.mobile.domain.storage.entity.PresentAnalyzedResourceEntity).\n"
                  + " Expected:\n" + _infoPresentAnalyzedResource + "\n"
                  + " Found:\n" + _existingPresentAnalyzedResource);
        }
        final HashMap<String, TableInfo.Column> _columnsResourceTypesScheduledForAnalysis = new HashMap<String, TableInfo.Column>(2);
        _columnsResourceTypesScheduledForAnalysis.put("destinationItemId", new TableInfo.Column("destinationItemId", "TEXT", true, 1, null, 1));
        _columnsResourceTypesScheduledForAnalysis.put("analyzedResources", new TableInfo.Column("analyzedResources", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysResourceTypesScheduledForAnalysis = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysResourceTypesScheduledForAnalysis.add(new TableInfo.ForeignKey("Destinations", "CASCADE", "NO ACTION", Arrays.asList("destinationItemId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesResourceTypesScheduledForAnalysis = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoResourceTypesScheduledForAnalysis = new TableInfo("ResourceTypesScheduledForAnalysis", _columnsResourceTypesScheduledForAnalysis, _foreignKeysResourceTypesScheduledForAnalysis, _indicesResourceTypesScheduledForAnalysis);
        final TableInfo _existingResourceTypesScheduledForAnalysis = TableInfo.read(_db, "ResourceTypesScheduledForAnalysis");
        if (! _infoResourceTypesScheduledForAnalysis.equals(_existingResourceTypesScheduledForAnalysis)) {
          return new RoomOpenHelper.ValidationResult(false, "ResourceTypesScheduledForAnalysis(com.ralrorel.mobile.domain.storage.entity.ResourceTypesScheduledForAnalysisEntity).\n"
                  + " Expected:\n" + _infoResourceTypesScheduledForAnalysis + "\n"
                  + " Found:\n" + _existingResourceTypesScheduledForAnalysis);
        }
        // Seven columns, including the nullable type. Unlike the other tables, its foreign key
        // points at AnalyzedResource(id) rather than at Destinations.
        final HashMap<String, TableInfo.Column> _columnsUnstructuredData = new HashMap<String, TableInfo.Column>(7);
        _columnsUnstructuredData.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsUnstructuredData.put("parentId", new TableInfo.Column("parentId", "INTEGER", true, 0, null, 1));
        _columnsUnstructuredData.put("typeId", new TableInfo.Column("typeId", "INTEGER", true, 0, null, 1));
        _columnsUnstructuredData.put("data", new TableInfo.Column("data", "TEXT", true, 0, null, 1));
        _columnsUnstructuredData.put("type", new TableInfo.Column("type", "INTEGER", false, 0, null, 1));
        _columnsUnstructuredData.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, 1));
        _columnsUnstructuredData.put("uploadAsChunks", new TableInfo.Column("uploadAsChunks", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUnstructuredData = new HashSet<TableInfo.ForeignKey>(1);
        // CASCADE here makes a deleted AnalyzedResource row take its UnstructuredData rows with
        // it.
        _foreignKeysUnstructuredData.add(new TableInfo.ForeignKey("AnalyzedResource", "CASCADE", "NO ACTION", Arrays.asList("parentId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesUnstructuredData = new HashSet<TableInfo.Index>(1);
        // This is a non-unique index (false), so many rows may share one parentId.
        _indicesUnstructuredData.add(new TableInfo.Index("index_UnstructuredData_parentId", false, Arrays.asList("parentId"), Arrays.asList("ASC")));
        final TableInfo _infoUnstructuredData = new TableInfo("UnstructuredData", _columnsUnstructuredData, _foreignKeysUnstructuredData, _indicesUnstructuredData);
        final TableInfo _existingUnstructuredData = TableInfo.read(_db, "UnstructuredData");
        if (! _infoUnstructuredData.equals(_existingUnstructuredData)) {
          return new RoomOpenHelper.ValidationResult(false, "UnstructuredData(com.ralrorel.mobile.domain.storage.entity.UnstructuredDataEntity).\n"
                  + " Expected:\n" + _infoUnstructuredData + "\n"
                  + " Found:\n" + _existingUnstructuredData);
        }
        // Primary-key positions are id 1, type 2, origin 3, and 0 for archiveId and meta. The
        // order must follow PRIMARY KEY(id, type, origin) in the DDL.
        final HashMap<String, TableInfo.Column> _columnsDestinations = new HashMap<String, TableInfo.Column>(5);
        _columnsDestinations.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsDestinations.put("archiveId", new TableInfo.Column("archiveId", "TEXT", true, 0, null, 1));
        _columnsDestinations.put("type", new TableInfo.Column("type", "INTEGER", true, 2, null, 1));
        _columnsDestinations.put("origin", new TableInfo.Column("origin", "TEXT", true, 3, null, 1));
        _columnsDestinations.put("meta", new TableInfo.Column("meta", "TEXT", false, 0, null, 1));
        // An empty foreign-key set, because Destinations is the root table and references nothing.
        final HashSet<TableInfo.ForeignKey> _foreignKeysDestinations = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDestinations = new HashSet<TableInfo.Index>(1);
        _indicesDestinations.add(new TableInfo.Index("index_Destinations_id", true, Arrays.asList("id"), Arrays.asList("ASC")));
        final TableInfo _infoDestinations = new TableInfo("Destinations", _columnsDestinations, _foreignKeysDestinations, _indicesDestinations);
        final TableInfo _existingDestinations = TableInfo.read(_db, "Destinations");
        if (! _infoDestinations.equals(_existingDestinations)) {
          return new RoomOpenHelper.ValidationResult(false, "Destinations(com.ralrorel.mobile.domain.storage.entity.DestinationEntity).\n"
                  + " Expected:\n" + _infoDestinations + "\n"
                  + " Found:\n" + _existingDestinations);
        }
        final HashMap<String, TableInfo.Column> _columnsDestinationIp = new HashMap<String, TableInfo.Column>(2);
        _columnsDestinationIp.put("destinationItemId", new TableInfo.Column("destinationItemId", "TEXT", true, 1, null, 1));
        _columnsDestinationIp.put("ip", new TableInfo.Column("ip", "TEXT", true, 2, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDestinationIp = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysDestinationIp.add(new TableInfo.ForeignKey("Destinations", "CASCADE", "NO ACTION", Arrays.asList("destinationItemId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesDestinationIp = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDestinationIp = new TableInfo("DestinationIp", _columnsDestinationIp, _foreignKeysDestinationIp, _indicesDestinationIp);
        final TableInfo _existingDestinationIp = TableInfo.read(_db, "DestinationIp");
        if (! _infoDestinationIp.equals(_existingDestinationIp)) {
          return new RoomOpenHelper.ValidationResult(false, "DestinationIp(com.ralrorel.mobile.domain.storage.entity.DestinationIpEntity).\n"
                  + " Expected:\n" + _infoDestinationIp + "\n"
                  + " Found:\n" + _existingDestinationIp);
        }
        // Each HashMap is sized to its table's column count, 24 for Backups. Adding a column means
        // updating the DDL, this map and the capacity.
        final HashMap<String, TableInfo.Column> _columnsBackups = new HashMap<String, TableInfo.Column>(24);
        _columnsBackups.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsBackups.put("archiveId", new TableInfo.Column("archiveId", "TEXT", true, 2, null, 1));
        _columnsBackups.put("backupId", new TableInfo.Column("backupId", "INTEGER", true, 0, null, 1));
        _columnsBackups.put("deviceName", new TableInfo.Column("deviceName", "TEXT", true, 0, null, 1));
        _columnsBackups.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, 1));
        _columnsBackups.put("possibleResources", new TableInfo.Column("possibleResources", "INTEGER", true, 0, null, 1));
        _columnsBackups.put("desiredResources", new TableInfo.Column("desiredResources", "INTEGER", true, 0, null, 1));
        _columnsBackups.put("encrypted", new TableInfo.Column("encrypted", "INTEGER", true, 0, null, 1));
        _columnsBackups.put("archiveSize", new TableInfo.Column("archiveSize", "INTEGER", true, 0, null, 1));
        _columnsBackups.put("creationTime", new TableInfo.Column("creationTime", "TEXT", true, 0, null, 1));
        _columnsBackups.put("commitTime", new TableInfo.Column("commitTime", "TEXT", true, 0, null, 1));
        _columnsBackups.put("committed", new TableInfo.Column("committed", "INTEGER", true, 0, null, 1));
        _columnsBackups.put("compressedSize", new TableInfo.Column("compressedSize", "INTEGER", true, 0, null, 1));
        _columnsBackups.put("userDataSize", new TableInfo.Column("userDataSize", "INTEGER", true, 0, null, 1));
        _columnsBackups.put("updateTime", new TableInfo.Column("updateTime", "INTEGER", true, 0, null, 1));
        _columnsBackups.put("error", new TableInfo.Column("error", "TEXT", true, 0, null, 1));
        _columnsBackups.put("hasResourcesToBackUp", new TableInfo.Column("hasResourcesToBackUp", "INTEGER", true, 0, null, 1));
        _columnsBackups.put("firstBackupStarted", new TableInfo.Column("firstBackupStarted", "INTEGER", true, 0, null, 1));
        _columnsBackups.put("backedUpResources", new TableInfo.Column("backedUpResources", "INTEGER", true, 0, null, 1));
        _columnsBackups.put("pauseType", new TableInfo.Column("pauseType", "INTEGER", true, 0, null, 1));
        _columnsBackups.put("lastBackupFailureType", new TableInfo.Column("lastBackupFailureType", "INTEGER", true, 0, null, 1));
        _columnsBackups.put("attempts", new TableInfo.Column("attempts", "INTEGER", true, 0, null, 1));
        _columnsBackups.put("startAt", new TableInfo.Column("startAt", "INTEGER", false, 0, null, 1));
        _columnsBackups.put("disabled", new TableInfo.Column("disabled", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBackups = new HashSet<TableInfo.ForeignKey>(1);
        // The child column is id itself, so a Backups row can exist only for an existing
        // destination id.
        _foreignKeysBackups.add(new TableInfo.ForeignKey("Destinations", "CASCADE", "NO ACTION", Arrays.asList("id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesBackups = new HashSet<TableInfo.Index>(1);
        _indicesBackups.add(new TableInfo.Index("index_Backups_id", true, Arrays.asList("id"), Arrays.asList("ASC")));
        final TableInfo _infoBackups = new TableInfo("Backups", _columnsBackups, _foreignKeysBackups, _indicesBackups);
        final TableInfo _existingBackups = TableInfo.read(_db, "Backups");
        if (! _infoBackups.equals(_existingBackups)) {
          return new RoomOpenHelper.ValidationResult(false, "Backups(com.ralrorel.mobile.domain.storage.entity.BackupEntity).\n"
                  + " Expected:\n" + _infoBackups + "\n"
                  + " Found:\n" + _existingBackups);
        }
        // discoveryHost and discoveryPort are nullable, while checkCertificate is NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsServers = new HashMap<String, TableInfo.Column>(9);
        _columnsServers.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsServers.put("from", new TableInfo.Column("from", "TEXT", true, 0, null, 1));
        _columnsServers.put("origin", new TableInfo.Column("origin", "TEXT", true, 0, null, 1));
        _columnsServers.put("ams", new TableInfo.Column("ams", "TEXT", false, 0, null, 1));
        _columnsServers.put("bonjourServiceName", new TableInfo.Column("bonjourServiceName", "TEXT", false, 0, null, 1));
        _columnsServers.put("fingerprint", new TableInfo.Column("fingerprint", "TEXT", false, 0, null, 1));
        _columnsServers.put("discoveryHost", new TableInfo.Column("discoveryHost", "TEXT", false, 0, null, 1));
        _columnsServers.put("discoveryPort", new TableInfo.Column("discoveryPort", "INTEGER", false, 0, null, 1));
        _columnsServers.put("checkCertificate", new TableInfo.Column("checkCertificate", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysServers = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysServers.add(new TableInfo.ForeignKey("Destinations", "CASCADE", "NO ACTION", Arrays.asList("id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesServers = new HashSet<TableInfo.Index>(1);
        _indicesServers.add(new TableInfo.Index("index_Servers_id", true, Arrays.asList("id"), Arrays.asList("ASC")));
        final TableInfo _infoServers = new TableInfo("Servers", _columnsServers, _foreignKeysServers, _indicesServers);
        final TableInfo _existingServers = TableInfo.read(_db, "Servers");
        if (! _infoServers.equals(_existingServers)) {
          return new RoomOpenHelper.ValidationResult(false, "Servers(com.ralrorel.mobile.domain.storage.entity.ServerEntity).\n"
                  + " Expected:\n" + _infoServers + "\n"
                  + " Found:\n" + _existingServers);
        }
        final HashMap<String, TableInfo.Column> _columnsMaps = new HashMap<String, TableInfo.Column>(3);
        _columnsMaps.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsMaps.put("archivePasswords", new TableInfo.Column("archivePasswords", "TEXT", true, 0, null, 1));
        _columnsMaps.put("tokens", new TableInfo.Column("tokens", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMaps = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysMaps.add(new TableInfo.ForeignKey("Destinations", "CASCADE", "NO ACTION", Arrays.asList("id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesMaps = new HashSet<TableInfo.Index>(1);
        _indicesMaps.add(new TableInfo.Index("index_Maps_id", true, Arrays.asList("id"), Arrays.asList("ASC")));
        final TableInfo _infoMaps = new TableInfo("Maps", _columnsMaps, _foreignKeysMaps, _indicesMaps);
        final TableInfo _existingMaps = TableInfo.read(_db, "Maps");
        if (! _infoMaps.equals(_existingMaps)) {
          return new RoomOpenHelper.ValidationResult(false, "Maps(com.ralrorel.mobile.domain.storage.entity.MapsEntity).\n"
                  + " Expected:\n" + _infoMaps + "\n"
                  + " Found:\n" + _existingMaps);
        }
        // Like Destinations, this table is checked against empty foreign-key and index sets.
        final HashMap<String, TableInfo.Column> _columnsPeriodicOperation = new HashMap<String, TableInfo.Column>(2);
        _columnsPeriodicOperation.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsPeriodicOperation.put("startAt", new TableInfo.Column("startAt", "INTEGER", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPeriodicOperation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPeriodicOperation = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPeriodicOperation = new TableInfo("PeriodicOperation", _columnsPeriodicOperation, _foreignKeysPeriodicOperation, _indicesPeriodicOperation);
        final TableInfo _existingPeriodicOperation = TableInfo.read(_db, "PeriodicOperation");
        if (! _infoPeriodicOperation.equals(_existingPeriodicOperation)) {
          return new RoomOpenHelper.ValidationResult(false, "PeriodicOperation(com.ralrorel.mobile.domain.storage.entity.PeriodicOperationEntity).\n"
                  + " Expected:\n" + _infoPeriodicOperation + "\n"
                  + " Found:\n" + _existingPeriodicOperation);
        }
        // Reached only when all thirteen tables matched their expected descriptions.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "575c0ca7b572518aaa9cd266674e1a54", "72afecea5248d475bb1664af03a2feab");
    // Passes the context, the file name and the RoomOpenHelper callback into the SQLite
    // configuration, so the delegate's hooks run whenever the helper opens the database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // Whichever factory the DatabaseConfiguration carries creates the concrete helper. The
    // callback above is then invoked by that helper, not by this class.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, since the deletes, checkpoint and VACUUM below can block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The deletes run in one transaction, so the tables are either all emptied or all left
      // unchanged.
      super.beginTransaction();
      // Foreign keys are checked at commit, so the tables can be emptied in any order.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `BackedUpResource`");
      _db.execSQL("DELETE FROM `BackedUpResourceBackupVersion`");
      // Cascades still fire inside the transaction, so this delete also removes UnstructuredData
      // rows that depend on it.
      _db.execSQL("DELETE FROM `AnalyzedResource`");
      _db.execSQL("DELETE FROM `AnalyzedResourceStatistics`");
      _db.execSQL("DELETE FROM `PresentAnalyzedResource`");
      _db.execSQL("DELETE FROM `ResourceTypesScheduledForAnalysis`");
      _db.execSQL("DELETE FROM `UnstructuredData`");
      _db.execSQL("DELETE FROM `Destinations`");
      _db.execSQL("DELETE FROM `DestinationIp`");
      _db.execSQL("DELETE FROM `Backups`");
      _db.execSQL("DELETE FROM `Servers`");
      _db.execSQL("DELETE FROM `Maps`");
      _db.execSQL("DELETE FROM `PeriodicOperation`");
      // If any DELETE throws, this line is skipped and endTransaction rolls everything back.
      super.setTransactionSuccessful();
    } finally {
      // Runs in finally so the transaction is always closed, whether it succeeded or not.
      super.endTransaction();
      // A FULL checkpoint copies the write-ahead log into the main file. The returned cursor is
      // closed at once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction. If the caller holds an outer transaction,
      // endTransaction leaves it open, so VACUUM is skipped and the file is not compacted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty: the schema has no FTS shadow tables and no views whose reads depend on
    // other tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Observers can only watch the table names listed here. A table added to createAllTables but
    // not here would never trigger invalidation callbacks.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "BackedUpResource", "BackedUpResourceBackupVersion", "AnalyzedResource", "AnalyzedResourceStatistics", "PresentAnalyzedResource", "ResourceTypesScheduledForAnalysis", "UnstructuredData", "Destinations", "DestinationIp", "Backups", "Servers", "Maps", "PeriodicOperation");
  }

  // Maps each DAO interface to the type converters its implementation requires.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Each entry pairs a store interface with the converter list of the implementation class that
    // a getter builds for it. For example, ItemStore pairs with BackedUpResourceDaoImpl, just as
    // in getFileDao.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ItemStore.class, BackedUpResourceDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(DestinationStatusStore.class, BackupVersionDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(SessionStore.class, ResourceTypesScheduledDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ResourceStore.class, AnalyzedResourceDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(DestinationStateStore.class, AnalyzedResourceStatisticsDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ResourceIdStore.class, PresentAnalyzedResourceDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(DestinationRepository.class, DestinationDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(JobScheduleStore.class, DestinationIpDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(JobStore.class, BackupDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(DiscoveryStore.class, UnstructuredDataDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ProcessStore.class, MapDaoImpl.getRequiredConverters());
    // Maps ClassListProvider to ClassListProvider2's converters, in the same way as the entries
    // above.
    _typeConvertersMap.put(ClassListProvider.class, ClassListProvider2.getRequiredConverters());
    return _typeConvertersMap;
  }

  /**
   * Returns an empty set, so Room needs no auto-migration spec instances for this database.
   */
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No automatic migrations are supplied, so moving an older file to version 53 depends on the
    // Migration objects in the DatabaseConfiguration.
    return Arrays.asList();
  }

  /**
   * All eleven getters use the same double-checked pattern. The unlocked read returns quickly once
   * the field is set. Otherwise, inside synchronized(this), the field is checked again so that two
   * racing threads still create only one AnalyzedResourceDaoImpl for this database.
   */
  @Override
  public ResourceStore getAccountDao() {
    if (backedUpResourceDao != null) {
      return backedUpResourceDao;
    } else {
      // Every getter locks on the database object itself, so first-time creation of different DAOs
      // is serialized. That happens once per field.
      synchronized(this) {
        // This second check catches a thread that waited on the lock while another thread created
        // the instance.
        if(backedUpResourceDao == null) {
          backedUpResourceDao = new AnalyzedResourceDaoImpl(this);
        }
        return backedUpResourceDao;
      }
    }
  }

  /**
   * Returns the single AnalyzedResourceStatisticsDaoImpl, created on first use under the shared
   * lock.
   */
  @Override
  public DestinationStateStore getBackupDao() {
    if (presentAnalyzedResourceDao != null) {
      return presentAnalyzedResourceDao;
    } else {
      synchronized(this) {
        if(presentAnalyzedResourceDao == null) {
          presentAnalyzedResourceDao = new AnalyzedResourceStatisticsDaoImpl(this);
        }
        return presentAnalyzedResourceDao;
      }
    }
  }

  /**
   * Returns the single PresentAnalyzedResourceDaoImpl, stored in backupDao.
   */
  @Override
  public ResourceIdStore getSessionDao() {
    if (backupDao != null) {
      return backupDao;
    } else {
      synchronized(this) {
        if(backupDao == null) {
          backupDao = new PresentAnalyzedResourceDaoImpl(this);
        }
        return backupDao;
      }
    }
  }

  /**
   * Returns the single DestinationDaoImpl, stored in destinationIpDao.
   */
  @Override
  public DestinationRepository getResourceDao() {
    if (destinationIpDao != null) {
      return destinationIpDao;
    } else {
      synchronized(this) {
        if(destinationIpDao == null) {
          destinationIpDao = new DestinationDaoImpl(this);
        }
        return destinationIpDao;
      }
    }
  }

  /**
   * Returns the single DestinationIpDaoImpl, stored in analyzedResourceStatisticsDao.
   */
  @Override
  public JobScheduleStore getSettingsDao() {
    if (analyzedResourceStatisticsDao != null) {
      return analyzedResourceStatisticsDao;
    } else {
      synchronized(this) {
        if(analyzedResourceStatisticsDao == null) {
          analyzedResourceStatisticsDao = new DestinationIpDaoImpl(this);
        }
        return analyzedResourceStatisticsDao;
      }
    }
  }

  /**
   * Returns the single UnstructuredDataDaoImpl, stored in unstructuredDataDao.
   */
  @Override
  public DiscoveryStore getCacheDao() {
    if (unstructuredDataDao != null) {
      return unstructuredDataDao;
    } else {
      synchronized(this) {
        if(unstructuredDataDao == null) {
          unstructuredDataDao = new UnstructuredDataDaoImpl(this);
        }
        return unstructuredDataDao;
      }
    }
  }

  /**
   * Returns the single BackedUpResourceDaoImpl, stored in destinationDao.
   */
  @Override
  public ItemStore getFileDao() {
    if (destinationDao != null) {
      return destinationDao;
    } else {
      synchronized(this) {
        if(destinationDao == null) {
          destinationDao = new BackedUpResourceDaoImpl(this);
        }
        return destinationDao;
      }
    }
  }

  /**
   * Returns the single BackupVersionDaoImpl, stored in analyzedResourceDao.
   */
  @Override
  public DestinationStatusStore getDeviceDao() {
    if (analyzedResourceDao != null) {
      return analyzedResourceDao;
    } else {
      synchronized(this) {
        if(analyzedResourceDao == null) {
          analyzedResourceDao = new BackupVersionDaoImpl(this);
        }
        return analyzedResourceDao;
      }
    }
  }

  /**
   * Returns the single ResourceTypesScheduledDaoImpl, stored in serverDao.
   */
  @Override
  public SessionStore getLogDao() {
    if (serverDao != null) {
      return serverDao;
    } else {
      synchronized(this) {
        if(serverDao == null) {
          serverDao = new ResourceTypesScheduledDaoImpl(this);
        }
        return serverDao;
      }
    }
  }

  /**
   * Returns the single MapDaoImpl, stored in periodicOperationDao.
   */
  @Override
  public ProcessStore getPolicyDao() {
    if (periodicOperationDao != null) {
      return periodicOperationDao;
    } else {
      synchronized(this) {
        if(periodicOperationDao == null) {
          periodicOperationDao = new MapDaoImpl(this);
        }
        return periodicOperationDao;
      }
    }
  }

  /**
   * Returns the single BackupDaoImpl, stored in mapsDao. Like the other getters, it hands the same
   * object to every caller for the life of this database instance.
   */
  @Override
  public JobStore getTaskDao() {
    if (mapsDao != null) {
      return mapsDao;
    } else {
      synchronized(this) {
        if(mapsDao == null) {
          mapsDao = new BackupDaoImpl(this);
        }
        return mapsDao;
      }
    }
  }
}
