package app.backup;

import android.database.Cursor;

import java.util.Collections;
import java.util.List;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import app.backup.model.ResourceAnalysis;
import backup.BackupConverters;

/**
 * Room DAO over ResourceTypesScheduledForAnalysis: per destination, the set of resource types
 * analyzed, stored as the converter's bit field.
 */
public final class ResourceTypesScheduledDaoImpl implements SessionStore {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ResourceAnalysis> __insertionAdapterOfResourceAnalysis;

  private final BackupConverters __converter = new BackupConverters();

  public ResourceTypesScheduledDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfResourceAnalysis = new EntityInsertionAdapter<ResourceAnalysis>(__db) {
      @Override
      public String createQuery() {
        // One row per destination: saving again replaces the set of types.
        return "INSERT OR REPLACE INTO `ResourceTypesScheduledForAnalysis` (`destinationItemId`,`analyzedResources`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ResourceAnalysis value) {
        stmt.bindString(1, value.getDestinationItemId());
        stmt.bindLong(2, __converter.resourceTypesToBits(value.getAnalyzedResources()));
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void save(final ResourceAnalysis entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfResourceAnalysis.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public ResourceAnalysis findByDestination(final String destinationItemId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT analyzedResources FROM ResourceTypesScheduledForAnalysis WHERE destinationItemId = ?", 1);
    _statement.bindString(1, destinationItemId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      if (!_cursor.moveToFirst()) {
        return null;
      }
      return new ResourceAnalysis(destinationItemId, __converter.resourceTypesFromBits(_cursor.getInt(0)));
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
