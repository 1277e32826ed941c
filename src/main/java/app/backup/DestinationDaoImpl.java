package app.backup;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import app.backup.model.DestinationEntity;
import app.di.DestinationType;
import backup.BackupConverters;
import metadata.Params;

/**
 * Room DAO over the Destinations table. The type is stored as the converter's integer id and the
 * metadata as a JSON object.
 */
public final class DestinationDaoImpl implements DestinationRepository {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DestinationEntity> __insertionAdapterOfDestinationEntity;

  private final EntityDeletionOrUpdateAdapter<DestinationEntity> __updateAdapterOfDestinationEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final BackupConverters __converter = new BackupConverters();

  public DestinationDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDestinationEntity = new EntityInsertionAdapter<DestinationEntity>(__db) {
      @Override
      public String createQuery() {
        // Rows of other tables hang on Destinations with ON DELETE CASCADE, so a row is never
        // replaced here: saving an id that exists aborts.
        return "INSERT OR ABORT INTO `Destinations` (`id`,`archiveId`,`type`,`origin`,`meta`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DestinationEntity value) {
        bindDestination(stmt, value);
      }
    };
    this.__updateAdapterOfDestinationEntity = new EntityDeletionOrUpdateAdapter<DestinationEntity>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `Destinations` SET `id` = ?,`archiveId` = ?,`type` = ?,`origin` = ?,`meta` = ? WHERE `id` = ? AND `type` = ? AND `origin` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DestinationEntity value) {
        bindDestination(stmt, value);
        // Positions 6 to 8 are the primary key of the row to update.
        stmt.bindString(6, value.getId());
        stmt.bindLong(7, __converter.destinationTypeToId(value.getType()));
        stmt.bindString(8, value.getOrigin());
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM Destinations WHERE id = ?";
      }
    };
  }

  private void bindDestination(SupportSQLiteStatement stmt, DestinationEntity value) {
    stmt.bindString(1, value.getId());
    stmt.bindString(2, value.getArchiveId());
    stmt.bindLong(3, __converter.destinationTypeToId(value.getType()));
    stmt.bindString(4, value.getOrigin());
    // A null meta is stored as "{}", the converter's text for a missing map.
    stmt.bindString(5, __converter.mapToJson(value.getMeta()));
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void save(final DestinationEntity destination) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDestinationEntity.insert(destination);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final DestinationEntity destination) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfDestinationEntity.handle(destination);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteById(final String id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    if (id == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, id);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public List<DestinationEntity> getAllDestinations() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Destinations", 0);
    return readDestinations(_statement);
  }

  @Override
  public DestinationEntity get(final String id) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Destinations WHERE id = ?", 1);
    if (id == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, id);
    }
    final List<DestinationEntity> _result = readDestinations(_statement);
    return _result.isEmpty() ? null : _result.get(0);
  }

  private List<DestinationEntity> readDestinations(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfArchiveId = CursorUtil.getColumnIndexOrThrow(_cursor, "archiveId");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfOrigin = CursorUtil.getColumnIndexOrThrow(_cursor, "origin");
      final int _cursorIndexOfMeta = CursorUtil.getColumnIndexOrThrow(_cursor, "meta");
      final List<DestinationEntity> _result = new ArrayList<>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DestinationType _tmpType = __converter.destinationTypeFromId(_cursor.getInt(_cursorIndexOfType));
        final String _tmpMeta = _cursor.isNull(_cursorIndexOfMeta) ? null : _cursor.getString(_cursorIndexOfMeta);
        final Params _tmpParams = __converter.jsonToMap(_tmpMeta);
        _result.add(new DestinationEntity(_cursor.getString(_cursorIndexOfId), _cursor.getString(_cursorIndexOfArchiveId), _tmpType, _cursor.getString(_cursorIndexOfOrigin), _tmpParams));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
