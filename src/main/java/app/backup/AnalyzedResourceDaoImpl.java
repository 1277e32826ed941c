/*
 * Stores analysed backup resources in the AnalyzedResource table and their data rows in
 * UnstructuredData. Enum values such as resource type, change state and content kind pass through
 * the shared converter to integer columns on every write, and back on every read. Each write runs
 * in its own transaction and uses a statement that is acquired, bound, run and released in a
 * finally block; each read acquires a RoomSQLiteQuery, maps the cursor, then closes and releases
 * both. UnstructuredData rows point at AnalyzedResource ids through parentId, and
 * findResourceItems follows that link. The counters Flowable queries again whenever Room reports a
 * change to AnalyzedResource.
 */
package app.backup;

import android.database.Cursor;

import com.ralrorel.mobile.domain.storage.entity.AnalyzedResourcesCounter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import analysis.ChangeType;
import analysis.ResourceType;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import app.backup.model.BackupItem;
import app.backup.model.ResourceEntity;
import backup.BackupConverters;
import io.reactivex.Flowable;
import items.ContentKind;

public final class AnalyzedResourceDaoImpl implements ResourceStore {
   /**
    * Shared by every bind and every read, so stored integers can only be decoded while its id
    * mappings stay the same.
    */
   private final BackupConverters converter = new BackupConverters();
   private final RoomDatabase database;
   /**
    * Writes AnalyzedResource rows; INSERT OR ABORT makes a constraint conflict throw instead of
    * replacing the existing row.
    */
   private final EntityInsertionAdapter<ResourceEntity> insertResourceAdapter;
   /**
    * Writes rows into UnstructuredData, the same table findResourceItems reads back as BackupItem
    * objects.
    */
   private final EntityInsertionAdapter<BackupItem> insertUnstructuredDataAdapter;
   /**
    * These statements are compiled once and reused, and each is held by one caller between acquire
    * and release.
    */
   private final SharedSQLiteStatement updateServerIdStatement;
   private final SharedSQLiteStatement deleteByDestinationStatement;
   private final SharedSQLiteStatement deleteByTypeStatement;

   public AnalyzedResourceDaoImpl(final RoomDatabase database) {
      this.database = database;
      this.insertResourceAdapter = new EntityInsertionAdapter<ResourceEntity>(database) {
         @Override
         public void bind(SupportSQLiteStatement statement, ResourceEntity entity) {
            // Parameter positions follow the column list in createQuery, with id at 1 and uploaded
            // at 10, so a column change must update both in step.
            statement.bindLong(1, entity.getId());
            // A nullable string needs an explicit bindNull, and the same pattern repeats for each
            // nullable column below.
            if (entity.getDestinationItemId() == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, entity.getDestinationItemId());
            }

            if (entity.getResourceId() == null) {
               statement.bindNull(3);
            } else {
               statement.bindString(3, entity.getResourceId());
            }

            // Type and state are stored as converter ids, which the read methods decode with the
            // matching FromId calls.
            statement.bindLong(4, AnalyzedResourceDaoImpl.this.converter.resourceTypeToId(entity.getType()));
            statement.bindLong(5, AnalyzedResourceDaoImpl.this.converter.resourceStateToId(entity.getState()));
            if (entity.getParentPath() == null) {
               statement.bindNull(6);
            } else {
               statement.bindString(6, entity.getParentPath());
            }

            if (entity.getServerItemId() == null) {
               statement.bindNull(7);
            } else {
               statement.bindString(7, entity.getServerItemId());
            }

            // hash is a boxed Long, so a missing hash stays SQL NULL instead of becoming 0.
            if (entity.getHash() == null) {
               statement.bindNull(8);
            } else {
               statement.bindLong(8, entity.getHash());
            }

            if (entity.getResourceData() == null) {
               statement.bindNull(9);
            } else {
               statement.bindString(9, entity.getResourceData());
            }

            // Stored as 1 or 0; the reads treat any non-zero value as true, and the queries filter
            // with uploaded = 0 or uploaded = 1.
            statement.bindLong(10, (long)(entity.getUploaded() ? 1 : 0));
         }

         @Override
         public String createQuery() {
            // nullif(?, 0) turns a bound id of 0 into NULL, so an entity whose id is 0 is inserted
            // with a NULL id instead of 0.
            return "INSERT OR ABORT INTO `AnalyzedResource` (`id`,`destinationItemId`,`resourceId`,`type`,`state`,`parentPath`,`serverItemId`,`hash`,`resourceData`,`uploaded`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
         }
      };
      this.insertUnstructuredDataAdapter = new EntityInsertionAdapter<BackupItem>(database) {
         @Override
         public void bind(SupportSQLiteStatement statement, BackupItem item) {
            // This id also goes through nullif in the query, so 0 is stored as NULL here too.
            statement.bindLong(1, item.getId());
            statement.bindLong(2, item.getParentId());
            statement.bindLong(3, item.getTypeId());
            if (item.getData() == null) {
               statement.bindNull(4);
            } else {
               statement.bindString(4, item.getData());
            }

            // The content kind is stored as a converter id, and findResourceItems turns it back
            // with uriDataTypeFromId.
            statement.bindLong(5, AnalyzedResourceDaoImpl.this.converter.uriDataTypeToId(item.getType()));
            statement.bindLong(6, item.getSize());
            statement.bindLong(7, (long)(item.getUploadAsChunks() ? 1 : 0));
         }

         @Override
         public String createQuery() {
            return "INSERT OR ABORT INTO `UnstructuredData` (`id`,`parentId`,`typeId`,`data`,`type`,`size`,`uploadAsChunks`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
         }
      };
      this.updateServerIdStatement = new SharedSQLiteStatement(database) {
         @Override
         public String createQuery() {
            // serverItemId is parameter 1 because placeholders in SET come before those in WHERE;
            // the other three are the row filter.
            return "UPDATE AnalyzedResource SET uploaded = 1, serverItemId = ? WHERE destinationItemId = ? AND type = ? AND resourceId = ?";
         }
      };
      this.deleteByDestinationStatement = new SharedSQLiteStatement(database) {
         @Override
         public String createQuery() {
            return "DELETE FROM AnalyzedResource WHERE destinationItemId = ?";
         }
      };
      this.deleteByTypeStatement = new SharedSQLiteStatement(database) {
         @Override
         public String createQuery() {
            return "DELETE FROM AnalyzedResource WHERE destinationItemId = ? AND type = ?";
         }
      };
   }

   /**
    * Returns an empty list: no type converter classes are needed, because all conversion goes
    * through the converter field.
    */
   public static List<Class<?>> getRequiredConverters() {
      return Collections.emptyList();
   }

   @Override
   public void clearDestination(String destinationItemId) {
      // Room throws here if a suspending transaction is active, because this blocking call cannot
      // join it.
      this.database.assertNotSuspendingTransaction();
      SupportSQLiteStatement statement = this.deleteByDestinationStatement.acquire();
      // A null destination binds NULL, and = NULL matches no row in SQL, so a null id deletes
      // nothing; the same holds for every destination filter in this class.
      if (destinationItemId == null) {
         statement.bindNull(1);
      } else {
         statement.bindString(1, destinationItemId);
      }

      // If executeUpdateDelete throws, setTransactionSuccessful is skipped and endTransaction
      // rolls the change back.
      this.database.beginTransaction();

      try {
         statement.executeUpdateDelete();
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
         // Releasing in finally, even after a failure, returns the statement so that the next
         // acquire can reuse it.
         this.deleteByDestinationStatement.release(statement);
      }

   }

   @Override
   public void clearResourcesByType(String destinationItemId, ResourceType type) {
      this.database.assertNotSuspendingTransaction();
      SupportSQLiteStatement statement = this.deleteByTypeStatement.acquire();
      if (destinationItemId == null) {
         statement.bindNull(1);
      } else {
         statement.bindString(1, destinationItemId);
      }

      statement.bindLong(2, this.converter.resourceTypeToId(type));
      this.database.beginTransaction();

      try {
         statement.executeUpdateDelete();
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
         this.deleteByTypeStatement.release(statement);
      }

   }

   @Override
   public List<Long> insertResources(List<ResourceEntity> resources) {
      this.database.assertNotSuspendingTransaction();
      // All rows go in within one transaction, so a single conflict rolls back the whole batch;
      // the returned list holds the new row ids in input order.
      this.database.beginTransaction();

      List<Long> ids;
      try {
         ids = this.insertResourceAdapter.insertAndReturnIdsList(resources);
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

      return ids;
   }

   @Override
   public List<BackupItem> findResourceItems(String destinationItemId, ResourceType type, ChangeType state, boolean uploaded) {
      RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM UnstructuredData WHERE parentId IN (SELECT id FROM AnalyzedResource WHERE destinationItemId = ? AND type = ? AND state = ? AND uploaded = ?)", 4);
      if (destinationItemId == null) {
         query.bindNull(1);
      } else {
         query.bindString(1, destinationItemId);
      }

      query.bindLong(2, this.converter.resourceTypeToId(type));
      query.bindLong(3, this.converter.resourceStateToId(state));
      query.bindLong(4, (long)(uploaded ? 1 : 0));
      this.database.assertNotSuspendingTransaction();
      // false skips copying the cursor, and null means the query cannot be cancelled.
      Cursor cursor = DBUtil.query(this.database, query, false, null);

      List<BackupItem> items;
      try {
         // Columns are found by name, so the column order of SELECT * does not matter, and a
         // missing column throws.
         int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
         int parentIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "parentId");
         int typeIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "typeId");
         int dataIndex = CursorUtil.getColumnIndexOrThrow(cursor, "data");
         int typeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "type");
         int sizeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "size");
         int uploadAsChunksIndex = CursorUtil.getColumnIndexOrThrow(cursor, "uploadAsChunks");
         items = new ArrayList<>(cursor.getCount());

         while (cursor.moveToNext()) {
            long id = cursor.getLong(idIndex);
            long parentId = cursor.getLong(parentIdIndex);
            int typeId = cursor.getInt(typeIdIndex);
            String data = cursor.isNull(dataIndex) ? null : cursor.getString(dataIndex);
            int dataTypeId = cursor.getInt(typeIndex);
            ContentKind dataType = this.converter.uriDataTypeFromId(dataTypeId);
            long size = cursor.getLong(sizeIndex);
            boolean uploadAsChunks = cursor.getInt(uploadAsChunksIndex) != 0;
            items.add(new BackupItem(id, parentId, typeId, data, dataType, size, uploadAsChunks));
         }
      } finally {
         // Closing and releasing in finally runs even if mapping fails; once released, the query
         // goes back to Room's pool and must not be used again.
         cursor.close();
         query.release();
      }

      return items;
   }

   @Override
   public void updateResourceIds(String destinationItemId, ResourceType type, List<String> resourceIds) {
      this.database.assertNotSuspendingTransaction();
      StringBuilder builder = StringUtil.newStringBuilder();
      builder.append("UPDATE AnalyzedResource SET uploaded = 1 WHERE destinationItemId = ");
      builder.append("?");
      builder.append(" AND type = ");
      builder.append("?");
      builder.append(" AND resourceId IN (");
      // Appends one ? for each resourceId, separated by commas.
      StringUtil.appendPlaceholders(builder, resourceIds.size());
      String sql = builder.append(")").toString();
      // Compiled fresh on each call instead of pooled, because the SQL text changes with the list
      // size.
      SupportSQLiteStatement statement = this.database.compileStatement(sql);
      if (destinationItemId == null) {
         statement.bindNull(1);
      } else {
         statement.bindString(1, destinationItemId);
      }

      statement.bindLong(2, this.converter.resourceTypeToId(type));
      // Positions 1 and 2 hold destination and type, so the ids start at 3.
      int index = 3;

      for (String resourceId : resourceIds) {
         // A null id binds NULL, and IN never matches NULL, so that entry updates nothing.
         if (resourceId == null) {
            statement.bindNull(index);
         } else {
            statement.bindString(index, resourceId);
         }

         ++index;
      }

      this.database.beginTransaction();

      try {
         statement.executeUpdateDelete();
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

   }

   @Override
   public void updateResourceOwner(String destinationItemId, ResourceType type, String resourceId, String serverItemId) {
      this.database.assertNotSuspendingTransaction();
      SupportSQLiteStatement statement = this.updateServerIdStatement.acquire();
      if (serverItemId == null) {
         statement.bindNull(1);
      } else {
         statement.bindString(1, serverItemId);
      }

      if (destinationItemId == null) {
         statement.bindNull(2);
      } else {
         statement.bindString(2, destinationItemId);
      }

      statement.bindLong(3, this.converter.resourceTypeToId(type));
      if (resourceId == null) {
         statement.bindNull(4);
      } else {
         statement.bindString(4, resourceId);
      }

      this.database.beginTransaction();

      try {
         statement.executeUpdateDelete();
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
         this.updateServerIdStatement.release(statement);
      }

   }

   @Override
   public Flowable<List<AnalyzedResourcesCounter>> observeAnalyzedCounters(String destinationItemId) {
      // Bound once here and reused by each call(), because every emission runs the same query.
      final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT type, COUNT(id) AS count FROM AnalyzedResource WHERE destinationItemId = ? AND uploaded = 0 GROUP BY type", 1);
      if (destinationItemId == null) {
         query.bindNull(1);
      } else {
         query.bindString(1, destinationItemId);
      }

      // The table array names what Room watches, so any write to AnalyzedResource, including those
      // made by this class, triggers a new call() and emission.
      return RxRoom.createFlowable(this.database, false, new String[]{"AnalyzedResource"}, new Callable<List<AnalyzedResourcesCounter>>() {
         // The query is shared by every emission, so it is released only with the callable.
         @Override
         protected void finalize() {
            query.release();
         }

         @Override
         public List<AnalyzedResourcesCounter> call() {
            Cursor cursor = DBUtil.query(AnalyzedResourceDaoImpl.this.database, query, false, null);

            List<AnalyzedResourcesCounter> counters;
            try {
               counters = new ArrayList<>(cursor.getCount());

               while (cursor.moveToNext()) {
                  // Column 0 is type and column 1 is count, in the order of the SELECT list.
                  int typeId = cursor.getInt(0);
                  ResourceType type = AnalyzedResourceDaoImpl.this.converter.resourceTypeFromId(typeId);
                  long count = cursor.getLong(1);
                  counters.add(new AnalyzedResourcesCounter(type, count));
               }
            } finally {
               // Only the cursor is closed here, because the query must live on for later
               // emissions.
               cursor.close();
            }

            return counters;
         }
      });
   }

   @Override
   public List<ResourceEntity> getResources(String destinationItemId) {
      RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM AnalyzedResource WHERE destinationItemId = ? AND state = 1 AND uploaded = 1", 1);
      if (destinationItemId == null) {
         query.bindNull(1);
      } else {
         query.bindString(1, destinationItemId);
      }

      this.database.assertNotSuspendingTransaction();
      Cursor cursor = DBUtil.query(this.database, query, false, null);

      List<ResourceEntity> resources;
      try {
         int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
         int destinationItemIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "destinationItemId");
         int resourceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "resourceId");
         int typeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "type");
         int stateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "state");
         int parentPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "parentPath");
         int serverItemIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "serverItemId");
         int hashIndex = CursorUtil.getColumnIndexOrThrow(cursor, "hash");
         int resourceDataIndex = CursorUtil.getColumnIndexOrThrow(cursor, "resourceData");
         int uploadedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "uploaded");
         resources = new ArrayList<>(cursor.getCount());

         while (cursor.moveToNext()) {
            long id = cursor.getLong(idIndex);
            String storedDestinationItemId = cursor.isNull(destinationItemIdIndex) ? null : cursor.getString(destinationItemIdIndex);
            String resourceId = cursor.isNull(resourceIdIndex) ? null : cursor.getString(resourceIdIndex);
            int typeId = cursor.getInt(typeIndex);
            ResourceType type = this.converter.resourceTypeFromId(typeId);
            int stateId = cursor.getInt(stateIndex);
            ChangeType state = this.converter.resourceStateFromId(stateId);
            String parentPath = cursor.isNull(parentPathIndex) ? null : cursor.getString(parentPathIndex);
            String serverItemId = cursor.isNull(serverItemIdIndex) ? null : cursor.getString(serverItemIdIndex);
            // Read back as a boxed Long so that a NULL hash stays null.
            Long hash = cursor.isNull(hashIndex) ? null : Long.valueOf(cursor.getLong(hashIndex));
            String resourceData = cursor.isNull(resourceDataIndex) ? null : cursor.getString(resourceDataIndex);
            boolean uploaded = cursor.getInt(uploadedIndex) != 0;
            resources.add(new ResourceEntity(id, storedDestinationItemId, resourceId, type, state, parentPath, serverItemId, hash, resourceData, uploaded));
         }
      } finally {
         cursor.close();
         query.release();
      }

      return resources;
   }

   @Override
   public List<ResourceEntity> getResourcesByState(String destinationItemId, ResourceType type, ChangeType state, boolean uploaded) {
      RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM AnalyzedResource WHERE destinationItemId = ? AND type = ? AND state = ? AND uploaded = ?", 4);
      if (destinationItemId == null) {
         query.bindNull(1);
      } else {
         query.bindString(1, destinationItemId);
      }

      query.bindLong(2, this.converter.resourceTypeToId(type));
      query.bindLong(3, this.converter.resourceStateToId(state));
      query.bindLong(4, (long)(uploaded ? 1 : 0));
      this.database.assertNotSuspendingTransaction();
      Cursor cursor = DBUtil.query(this.database, query, false, null);

      List<ResourceEntity> resources;
      try {
         int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
         int destinationItemIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "destinationItemId");
         int resourceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "resourceId");
         int typeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "type");
         int stateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "state");
         int parentPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "parentPath");
         int serverItemIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "serverItemId");
         int hashIndex = CursorUtil.getColumnIndexOrThrow(cursor, "hash");
         int resourceDataIndex = CursorUtil.getColumnIndexOrThrow(cursor, "resourceData");
         int uploadedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "uploaded");
         resources = new ArrayList<>(cursor.getCount());

         while (cursor.moveToNext()) {
            long id = cursor.getLong(idIndex);
            String storedDestinationItemId = cursor.isNull(destinationItemIdIndex) ? null : cursor.getString(destinationItemIdIndex);
            String resourceId = cursor.isNull(resourceIdIndex) ? null : cursor.getString(resourceIdIndex);
            int typeId = cursor.getInt(typeIndex);
            ResourceType storedType = this.converter.resourceTypeFromId(typeId);
            int stateId = cursor.getInt(stateIndex);
            ChangeType storedState = this.converter.resourceStateFromId(stateId);
            String parentPath = cursor.isNull(parentPathIndex) ? null : cursor.getString(parentPathIndex);
            String serverItemId = cursor.isNull(serverItemIdIndex) ? null : cursor.getString(serverItemIdIndex);
            Long hash = cursor.isNull(hashIndex) ? null : Long.valueOf(cursor.getLong(hashIndex));
            String resourceData = cursor.isNull(resourceDataIndex) ? null : cursor.getString(resourceDataIndex);
            boolean storedUploaded = cursor.getInt(uploadedIndex) != 0;
            resources.add(new ResourceEntity(id, storedDestinationItemId, resourceId, storedType, storedState, parentPath, serverItemId, hash, resourceData, storedUploaded));
         }
      } finally {
         cursor.close();
         query.release();
      }

      return resources;
   }

   @Override
   public List<ResourceType> getResourceTypes(String destinationItemId) {
      RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT DISTINCT type FROM AnalyzedResource WHERE destinationItemId = ?", 1);
      if (destinationItemId == null) {
         query.bindNull(1);
      } else {
         query.bindString(1, destinationItemId);
      }

      this.database.assertNotSuspendingTransaction();
      Cursor cursor = DBUtil.query(this.database, query, false, null);

      List<ResourceType> types;
      try {
         types = new ArrayList<>(cursor.getCount());

         while (cursor.moveToNext()) {
            int typeId = cursor.getInt(0);
            types.add(this.converter.resourceTypeFromId(typeId));
         }
      } finally {
         cursor.close();
         query.release();
      }

      return types;
   }

   @Override
   public int countResources(String destinationItemId, ResourceType type, ChangeType state, boolean uploaded) {
      RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM AnalyzedResource WHERE destinationItemId = ? AND type = ? AND state = ? AND uploaded = ?", 4);
      if (destinationItemId == null) {
         query.bindNull(1);
      } else {
         query.bindString(1, destinationItemId);
      }

      query.bindLong(2, this.converter.resourceTypeToId(type));
      query.bindLong(3, this.converter.resourceStateToId(state));
      query.bindLong(4, (long)(uploaded ? 1 : 0));
      this.database.assertNotSuspendingTransaction();
      Cursor cursor = DBUtil.query(this.database, query, false, null);

      try {
         return cursor.moveToFirst() ? cursor.getInt(0) : 0;
      } finally {
         cursor.close();
         query.release();
      }
   }

   @Override
   public List<String> getResourceIds(String destinationItemId) {
      RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT resourceId FROM AnalyzedResource WHERE destinationItemId = ? AND state = 2 AND uploaded = 1", 1);
      if (destinationItemId == null) {
         query.bindNull(1);
      } else {
         query.bindString(1, destinationItemId);
      }

      this.database.assertNotSuspendingTransaction();
      Cursor cursor = DBUtil.query(this.database, query, false, null);

      List<String> resourceIds;
      try {
         resourceIds = new ArrayList<>(cursor.getCount());

         while (cursor.moveToNext()) {
            resourceIds.add(cursor.isNull(0) ? null : cursor.getString(0));
         }
      } finally {
         cursor.close();
         query.release();
      }

      return resourceIds;
   }

   @Override
   public void updateResources(List<BackupItem> items) {
      this.database.assertNotSuspendingTransaction();
      this.database.beginTransaction();

      try {
         this.insertUnstructuredDataAdapter.insert(items);
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

   }
}
