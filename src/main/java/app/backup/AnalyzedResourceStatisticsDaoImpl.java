/*
 * Keeps AnalyzedResourceStatistics rows keyed by destination item and resource type, each holding
 * the added data size and the part of it already uploaded. The type goes through the converter to
 * an integer column on write and back on read. Each write runs in its own transaction, lookups and
 * deletes select by the destinationItemId and type pair, and getAllEntries reads every row.
 */
package app.backup;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import analysis.ResourceType;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import app.backup.model.AnalyzedResourceStatisticsEntity;
import backup.BackupConverters;

public final class AnalyzedResourceStatisticsDaoImpl implements DestinationStateStore {
   private final BackupConverters converter = new BackupConverters();
   private final RoomDatabase database;
   /**
    * Runs an UPDATE that finds its row through the entity's destinationItemId and type.
    */
   private final EntityDeletionOrUpdateAdapter<AnalyzedResourceStatisticsEntity> updateAdapter;
   /**
    * INSERT OR ABORT makes a constraint conflict throw instead of replacing the existing row.
    */
   private final EntityInsertionAdapter<AnalyzedResourceStatisticsEntity> insertAdapter;
   private final SharedSQLiteStatement deleteStatement;

   public AnalyzedResourceStatisticsDaoImpl(final RoomDatabase database) {
      this.database = database;
      this.insertAdapter = new EntityInsertionAdapter<AnalyzedResourceStatisticsEntity>(database) {
         @Override
         public void bind(SupportSQLiteStatement statement, AnalyzedResourceStatisticsEntity entity) {
            if (entity.getDestinationItemId() == null) {
               statement.bindNull(1);
            } else {
               statement.bindString(1, entity.getDestinationItemId());
            }

            // The type is stored as its converter id, matching the ids that getState and
            // deleteByType bind.
            statement.bindLong(2, AnalyzedResourceStatisticsDaoImpl.this.converter.resourceTypeToId(entity.getType()));
            statement.bindLong(3, entity.getAddedItemsDataSize());
            statement.bindLong(4, entity.getAddedItemsDataUploadedSize());
         }

         @Override
         public String createQuery() {
            return "INSERT OR ABORT INTO `AnalyzedResourceStatistics` (`destinationItemId`,`type`,`addedItemsDataSize`,`addedItemsDataUploadedSize`) VALUES (?,?,?,?)";
         }
      };
      // Binds six values: the four new column values, then destinationItemId and type again for
      // WHERE. Both pairs come from one entity, so the key columns keep their values and only the
      // two sizes change.
      this.updateAdapter = new EntityDeletionOrUpdateAdapter<AnalyzedResourceStatisticsEntity>(database) {
         @Override
         public void bind(SupportSQLiteStatement statement, AnalyzedResourceStatisticsEntity entity) {
            if (entity.getDestinationItemId() == null) {
               statement.bindNull(1);
            } else {
               statement.bindString(1, entity.getDestinationItemId());
            }

            statement.bindLong(2, AnalyzedResourceStatisticsDaoImpl.this.converter.resourceTypeToId(entity.getType()));
            statement.bindLong(3, entity.getAddedItemsDataSize());
            statement.bindLong(4, entity.getAddedItemsDataUploadedSize());
            // Positions 5 and 6 repeat the key so that WHERE finds the row being rewritten.
            if (entity.getDestinationItemId() == null) {
               statement.bindNull(5);
            } else {
               statement.bindString(5, entity.getDestinationItemId());
            }

            statement.bindLong(6, AnalyzedResourceStatisticsDaoImpl.this.converter.resourceTypeToId(entity.getType()));
         }

         @Override
         public String createQuery() {
            return "UPDATE OR ABORT `AnalyzedResourceStatistics` SET `destinationItemId` = ?,`type` = ?,`addedItemsDataSize` = ?,`addedItemsDataUploadedSize` = ? WHERE `destinationItemId` = ? AND `type` = ?";
         }
      };
      this.deleteStatement = new SharedSQLiteStatement(database) {
         @Override
         public String createQuery() {
            return "DELETE FROM AnalyzedResourceStatistics WHERE destinationItemId = ? AND type = ?";
         }
      };
   }

   /**
    * Returns an empty list because the converter field handles all conversion.
    */
   public static List<Class<?>> getRequiredConverters() {
      return Collections.emptyList();
   }

   @Override
   public void deleteByType(String destinationItemId, ResourceType type) {
      this.database.assertNotSuspendingTransaction();
      SupportSQLiteStatement statement = this.deleteStatement.acquire();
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
         // Released in finally so the pooled statement can be reused even after a failed delete.
         this.deleteStatement.release(statement);
      }

   }

   @Override
   public AnalyzedResourceStatisticsEntity getState(String destinationItemId, ResourceType type) {
      RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM AnalyzedResourceStatistics WHERE destinationItemId = ? AND type = ?", 2);
      if (destinationItemId == null) {
         query.bindNull(1);
      } else {
         query.bindString(1, destinationItemId);
      }

      query.bindLong(2, this.converter.resourceTypeToId(type));
      this.database.assertNotSuspendingTransaction();
      // Stays null unless moveToFirst finds a row.
      AnalyzedResourceStatisticsEntity entity = null;
      Cursor cursor = DBUtil.query(this.database, query, false, null);

      try {
         int destinationItemIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "destinationItemId");
         int typeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "type");
         int addedItemsDataSizeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "addedItemsDataSize");
         int addedItemsDataUploadedSizeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "addedItemsDataUploadedSize");
         if (cursor.moveToFirst()) {
            String storedDestinationItemId = cursor.isNull(destinationItemIdIndex) ? null : cursor.getString(destinationItemIdIndex);
            int typeId = cursor.getInt(typeIndex);
            ResourceType storedType = this.converter.resourceTypeFromId(typeId);
            long addedItemsDataSize = cursor.getLong(addedItemsDataSizeIndex);
            long addedItemsDataUploadedSize = cursor.getLong(addedItemsDataUploadedSizeIndex);
            entity = new AnalyzedResourceStatisticsEntity(storedDestinationItemId, storedType, addedItemsDataSize, addedItemsDataUploadedSize);
         }
      } finally {
         cursor.close();
         query.release();
      }

      return entity;
   }

   @Override
   public void insertEntry(AnalyzedResourceStatisticsEntity entity) {
      this.database.assertNotSuspendingTransaction();
      this.database.beginTransaction();

      try {
         this.updateAdapter.handle(entity);
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

   }

   @Override
   public void updateEntry(AnalyzedResourceStatisticsEntity entity) {
      this.database.assertNotSuspendingTransaction();
      this.database.beginTransaction();

      try {
         this.insertAdapter.insert(entity);
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

   }

   @Override
   public List<AnalyzedResourceStatisticsEntity> getAllEntries() {
      RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM AnalyzedResourceStatistics", 0);
      this.database.assertNotSuspendingTransaction();
      Cursor cursor = DBUtil.query(this.database, query, false, null);

      List<AnalyzedResourceStatisticsEntity> entries;
      try {
         int destinationItemIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "destinationItemId");
         int typeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "type");
         int addedItemsDataSizeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "addedItemsDataSize");
         int addedItemsDataUploadedSizeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "addedItemsDataUploadedSize");
         entries = new ArrayList<>(cursor.getCount());

         while (cursor.moveToNext()) {
            String destinationItemId = cursor.isNull(destinationItemIdIndex) ? null : cursor.getString(destinationItemIdIndex);
            int typeId = cursor.getInt(typeIndex);
            ResourceType type = this.converter.resourceTypeFromId(typeId);
            long addedItemsDataSize = cursor.getLong(addedItemsDataSizeIndex);
            long addedItemsDataUploadedSize = cursor.getLong(addedItemsDataUploadedSizeIndex);
            entries.add(new AnalyzedResourceStatisticsEntity(destinationItemId, type, addedItemsDataSize, addedItemsDataUploadedSize));
         }
      } finally {
         cursor.close();
         query.release();
      }

      return entries;
   }
}
