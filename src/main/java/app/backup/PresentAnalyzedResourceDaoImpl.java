package app.backup;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import analysis.ResourceType;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import app.backup.model.ItemReference;
import backup.BackupConverters;

/**
 * Room DAO over PresentAnalyzedResource: the ids of the resources found on the device at the last
 * analysis, per destination and type.
 */
public final class PresentAnalyzedResourceDaoImpl implements ResourceIdStore {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ItemReference> __insertionAdapterOfItemReference;

  private final SharedSQLiteStatement __preparedStmtOfClearResources;

  private final SharedSQLiteStatement __preparedStmtOfDeleteDestination;

  private final BackupConverters __converter = new BackupConverters();

  public PresentAnalyzedResourceDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfItemReference = new EntityInsertionAdapter<ItemReference>(__db) {
      @Override
      public String createQuery() {
        // An id saved again for the same destination and type stays a single row.
        return "INSERT OR REPLACE INTO `PresentAnalyzedResource` (`destinationItemId`,`type`,`id`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ItemReference value) {
        stmt.bindString(1, value.getDestinationItemId());
        stmt.bindLong(2, __converter.resourceTypeToId(value.getType()));
        stmt.bindString(3, value.getId());
      }
    };
    this.__preparedStmtOfClearResources = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM PresentAnalyzedResource WHERE destinationItemId = ? AND type = ?";
      }
    };
    this.__preparedStmtOfDeleteDestination = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM PresentAnalyzedResource WHERE destinationItemId = ?";
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  private void bindType(androidx.sqlite.db.SupportSQLiteProgram stmt, int index, ResourceType type) {
    // A null type binds NULL, which "=" never matches.
    if (type == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindLong(index, __converter.resourceTypeToId(type));
    }
  }

  @Override
  public void saveAll(final List<ItemReference> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfItemReference.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearResources(final String destinationItemId, final ResourceType type) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearResources.acquire();
    _stmt.bindString(1, destinationItemId);
    bindType(_stmt, 2, type);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearResources.release(_stmt);
    }
  }

  @Override
  public List<String> getResourceIdList(final String destinationItemId, final ResourceType type) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT id FROM PresentAnalyzedResource WHERE destinationItemId = ? AND type = ?", 2);
    _statement.bindString(1, destinationItemId);
    bindType(_statement, 2, type);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(_cursor.isNull(0) ? null : _cursor.getString(0));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteDestination(final String destinationItemId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDestination.acquire();
    if (destinationItemId == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, destinationItemId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteDestination.release(_stmt);
    }
  }
}
