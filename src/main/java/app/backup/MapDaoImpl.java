package app.backup;

import android.database.Cursor;

import java.util.Collections;
import java.util.List;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import app.backup.model.MapsEntity;
import backup.BackupConverters;

/**
 * Room DAO over the Maps table: per destination, the archive passwords (primaryStore) and the
 * session values such as tokens (secondaryStore), each kept as a JSON object.
 */
public final class MapDaoImpl implements ProcessStore {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<MapsEntity> __insertionAdapterOfMapsEntity;

  private final EntityDeletionOrUpdateAdapter<MapsEntity> __deletionAdapterOfMapsEntity;

  private final BackupConverters __converter = new BackupConverters();

  public MapDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMapsEntity = new EntityInsertionAdapter<MapsEntity>(__db) {
      @Override
      public String createQuery() {
        // Saving again for the same id replaces the row; no other table references Maps.
        return "INSERT OR REPLACE INTO `Maps` (`id`,`archivePasswords`,`tokens`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MapsEntity value) {
        stmt.bindString(1, value.getId());
        stmt.bindString(2, __converter.mapToJson(value.getPrimaryStore()));
        stmt.bindString(3, __converter.mapToJson(value.getSecondaryStore()));
      }
    };
    this.__deletionAdapterOfMapsEntity = new EntityDeletionOrUpdateAdapter<MapsEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Maps` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MapsEntity value) {
        stmt.bindString(1, value.getId());
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void save(final MapsEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMapsEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final MapsEntity backupProcess) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfMapsEntity.handle(backupProcess);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public MapsEntity get(final String id) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Maps WHERE id = ?", 1);
    if (id == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfArchivePasswords = CursorUtil.getColumnIndexOrThrow(_cursor, "archivePasswords");
      final int _cursorIndexOfTokens = CursorUtil.getColumnIndexOrThrow(_cursor, "tokens");
      if (!_cursor.moveToFirst()) {
        return null;
      }
      final MapsEntity _result = new MapsEntity(_cursor.getString(_cursorIndexOfId));
      _result.setPrimaryStore(__converter.jsonToMap(_cursor.getString(_cursorIndexOfArchivePasswords)));
      _result.setSecondaryStore(__converter.jsonToMap(_cursor.getString(_cursorIndexOfTokens)));
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
