/*
 * Maps destination item ids to backup ids in the table BackedUpResourceBackupVersion through Room.
 * saveDestination writes the pair with INSERT OR REPLACE, so a conflicting row is overwritten.
 * getDestinationStatus reads the backupId back, and deleteDestination removes the destination's
 * rows using a shared prepared statement. Each write runs in its own transaction, and all three
 * methods assert they are not inside a suspending transaction.
 */
package app.backup;

import android.database.Cursor;

import java.util.Collections;
import java.util.List;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import app.backup.model.DestinationBackupPair;

public final class BackupVersionDaoImpl implements DestinationStatusStore {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DestinationBackupPair> __insertionAdapterOfDestinationBackupPair;

  private final SharedSQLiteStatement __preparedStmtOfDeleteDestination;

  public BackupVersionDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // Binds the destination id and backup id in column order, writing SQL NULL for either field
    // when it is null.
    this.__insertionAdapterOfDestinationBackupPair = new EntityInsertionAdapter<DestinationBackupPair>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `BackedUpResourceBackupVersion` (`destinationItemId`,`backupId`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DestinationBackupPair value) {
        if (value.getDestinationItemId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getDestinationItemId());
        }
        if (value.getBackupId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getBackupId());
        }
      }
    };
    // The statement is compiled once and shared; deleteDestination acquires it and releases it
    // after each use.
    this.__preparedStmtOfDeleteDestination = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM BackedUpResourceBackupVersion WHERE destinationItemId = ?";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public String getDestinationStatus(final String destinationItemId) {
    final String _sql = "SELECT backupId FROM BackedUpResourceBackupVersion WHERE destinationItemId = ?";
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
      final String _result;
      // Only the first matching row is read. A caller gets null both when no row exists and when
      // the stored backupId is NULL, so the two cases look the same.
      if (_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getString(0);
        }
      } else {
        _result = null;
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
    // The statement is released in the finally block after endTransaction, so it is returned even
    // if the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDestination.acquire();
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
      __preparedStmtOfDeleteDestination.release(_stmt);
    }
  }

  @Override
  public void saveDestination(final DestinationBackupPair destination) {
    __db.assertNotSuspendingTransaction();
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the write
    // back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfDestinationBackupPair.insert(destination);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
