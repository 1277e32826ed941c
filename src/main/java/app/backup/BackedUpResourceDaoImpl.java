/*
 * Stores and reads backed-up resource rows in the SQLite table BackedUpResource through Room,
 * scoped by a destination item id. Inserts go through an adapter that uses INSERT OR REPLACE, so a
 * row that conflicts with an existing one overwrites it. Deletes use either a reusable prepared
 * statement or SQL built to fit the size of an id list, and each write runs in its own
 * transaction. Reads bind the destination id, and for typed reads a resource type turned into an
 * integer by a shared converter; the same converter turns cursor rows back into entities. Every
 * method first asserts it is not called inside a suspending transaction.
 */
package app.backup;

import android.database.Cursor;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import analysis.ResourceType;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import app.backup.model.BackedUpResourceEntity;
import backup.BackupConverters;

public final class BackedUpResourceDaoImpl implements ItemStore {
  private final RoomDatabase __db;

  /**
   * Binds entity fields to the five placeholders in the same order as the column list in its
   * query.
   */
  private final EntityInsertionAdapter<BackedUpResourceEntity> __insertionAdapterOfBackedUpResourceEntity;

  /**
   * Shared statements are compiled once and handed out by acquire(); each caller must release()
   * the statement afterwards so it can be reused.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByDestination;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByDestinationAndType;

  /**
   * One converter instance serves both bind() and getItems(), so a type written as an id is read
   * back through the matching mapping.
   */
  private final BackupConverters __converter = new BackupConverters();

  public BackedUpResourceDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBackedUpResourceEntity = new EntityInsertionAdapter<BackedUpResourceEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `BackedUpResource` (`destinationItemId`,`id`,`type`,`hash`,`serverItemId`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BackedUpResourceEntity value) {
        // A null string field is bound as SQL NULL instead of being passed to bindString.
        if (value.getDestinationItemId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getDestinationItemId());
        }
        if (value.getId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getId());
        }
        // The type column stores the converter's integer id, not the enum itself, while the hash
        // is bound directly as a long.
        stmt.bindLong(3, BackedUpResourceDaoImpl.this.__converter.resourceTypeToId(value.getType()));
        stmt.bindLong(4, value.getHash());
        if (value.getServerItemId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getServerItemId());
        }
      }
    };
    this.__preparedStmtOfDeleteByDestination = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM BackedUpResource WHERE destinationItemId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByDestinationAndType = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM BackedUpResource WHERE destinationItemId = ? AND type = ?";
        return _query;
      }
    };
  }

  /**
   * Returns an empty list, so no type converter classes are reported to callers.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void saveItems(final Collection<BackedUpResourceEntity> backedUpApplications) {
    __db.assertNotSuspendingTransaction();
    // The whole collection is inserted in one transaction: if any insert throws,
    // setTransactionSuccessful is skipped and endTransaction rolls back every row of the batch.
    __db.beginTransaction();
    try {
      __insertionAdapterOfBackedUpResourceEntity.insert(backedUpApplications);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteItems(final String destinationItemId) {
    __db.assertNotSuspendingTransaction();
    // The released statement goes back in the finally block after endTransaction, so it is
    // returned to the shared slot even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByDestination.acquire();
    int _argIndex = 1;
    if (destinationItemId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, destinationItemId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByDestination.release(_stmt);
    }
  }

  @Override
  public void setSelectedIds(final String destinationItemId, final List<String> selectedIds) {
    __db.assertNotSuspendingTransaction();
    // The method deletes the destination's rows whose id is in selectedIds. With two ids the SQL
    // becomes "... destinationItemId = ? AND id IN (?,?)".
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM BackedUpResource WHERE destinationItemId = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND id IN (");
    final int _inputSize = selectedIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The statement is compiled on each call because the placeholder count changes with the list
    // size.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    if (destinationItemId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, destinationItemId);
    }
    // The ids start at index 2 because index 1 holds the destination id; with two ids they take
    // indexes 2 and 3.
    _argIndex = 2;
    for (String _item : selectedIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public BackedUpResourceEntity[] getItems(final String destinationItemId,
      final ResourceType type) {
    final String _sql = "SELECT * FROM BackedUpResource WHERE destinationItemId = ? AND type = ?";
    // The query object comes from a pool sized for two arguments and is released in the finally
    // block together with the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (destinationItemId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, destinationItemId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, __converter.resourceTypeToId(type));
    __db.assertNotSuspendingTransaction();
    // The cursor must be closed on every path, which the finally block ensures even if a column
    // lookup throws.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once before the loop; a missing column throws instead
      // of reading the wrong field.
      final int _cursorIndexOfDestinationItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "destinationItemId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
      final int _cursorIndexOfServerItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverItemId");
      // The array is sized from getCount(), so each row fills exactly one slot. When no rows
      // match, an empty array is returned, never null.
      final BackedUpResourceEntity[] _result = new BackedUpResourceEntity[_cursor.getCount()];
      int _index = 0;
      while (_cursor.moveToNext()) {
        final BackedUpResourceEntity _item;
        final String _tmpDestinationItemId;
        if (_cursor.isNull(_cursorIndexOfDestinationItemId)) {
          _tmpDestinationItemId = null;
        } else {
          _tmpDestinationItemId = _cursor.getString(_cursorIndexOfDestinationItemId);
        }
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final ResourceType _tmpType;
        final int _tmp;
        // The stored integer is mapped back with resourceTypeFromId, the inverse of the
        // resourceTypeToId call used when binding.
        _tmp = _cursor.getInt(_cursorIndexOfType);
        _tmpType = __converter.resourceTypeFromId(_tmp);
        final long _tmpHash;
        _tmpHash = _cursor.getLong(_cursorIndexOfHash);
        final String _tmpServerItemId;
        if (_cursor.isNull(_cursorIndexOfServerItemId)) {
          _tmpServerItemId = null;
        } else {
          _tmpServerItemId = _cursor.getString(_cursorIndexOfServerItemId);
        }
        _item = new BackedUpResourceEntity(_tmpDestinationItemId,_tmpId,_tmpType,_tmpHash,_tmpServerItemId);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long getTotalSize(final String destinationItemId) {
    // The result is a row count for the destination, not a byte size. COUNT(*) yields one row, and
    // the fallback of 0 covers a cursor that cannot move to it.
    final String _sql = "SELECT COUNT(*) FROM BackedUpResource WHERE destinationItemId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (destinationItemId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, destinationItemId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
