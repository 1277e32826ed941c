package dao;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import app.backup.DiscoveryConfigData;
import app.backup.DiscoveryStore;
import app.backup.model.ServerEntity;

/**
 * Room DAO over the Servers table, with the DestinationIp rows joined in for the discovery
 * configuration. ServerEntity's field names differ from the columns: parentId is `from`, checksum
 * is origin, title is ams, sourceUrl is bonjourServiceName, hash is fingerprint, mimeType and
 * byteSize are discoveryHost and discoveryPort, and active is checkCertificate.
 */
public final class UnstructuredDataDaoImpl implements DiscoveryStore {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ServerEntity> __insertionAdapterOfServerEntity;

  private final EntityDeletionOrUpdateAdapter<ServerEntity> __deletionAdapterOfServerEntity;

  public UnstructuredDataDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfServerEntity = new EntityInsertionAdapter<ServerEntity>(__db) {
      @Override
      public String createQuery() {
        // Saving again for the same id replaces the row; no other table references Servers.
        return "INSERT OR REPLACE INTO `Servers` (`id`,`from`,`origin`,`ams`,`bonjourServiceName`,`fingerprint`,`discoveryHost`,`discoveryPort`,`checkCertificate`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ServerEntity value) {
        stmt.bindString(1, value.getId());
        stmt.bindString(2, value.getParentId());
        stmt.bindString(3, value.getChecksum());
        bindNullable(stmt, 4, value.getTitle());
        bindNullable(stmt, 5, value.getSourceUrl());
        bindNullable(stmt, 6, value.getHash());
        bindNullable(stmt, 7, value.getMimeType());
        if (value.getByteSize() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getByteSize());
        }
        stmt.bindLong(9, value.getActive() ? 1 : 0);
      }
    };
    this.__deletionAdapterOfServerEntity = new EntityDeletionOrUpdateAdapter<ServerEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Servers` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ServerEntity value) {
        stmt.bindString(1, value.getId());
      }
    };
  }

  private static void bindNullable(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void save(final ServerEntity server) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfServerEntity.insert(server);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ServerEntity server) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfServerEntity.handle(server);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public ServerEntity get(final String id) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Servers WHERE id = ?", 1);
    if (id == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "from");
      final int _cursorIndexOfOrigin = CursorUtil.getColumnIndexOrThrow(_cursor, "origin");
      final int _cursorIndexOfAms = CursorUtil.getColumnIndexOrThrow(_cursor, "ams");
      final int _cursorIndexOfBonjourServiceName = CursorUtil.getColumnIndexOrThrow(_cursor, "bonjourServiceName");
      final int _cursorIndexOfFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "fingerprint");
      final int _cursorIndexOfDiscoveryHost = CursorUtil.getColumnIndexOrThrow(_cursor, "discoveryHost");
      final int _cursorIndexOfDiscoveryPort = CursorUtil.getColumnIndexOrThrow(_cursor, "discoveryPort");
      final int _cursorIndexOfCheckCertificate = CursorUtil.getColumnIndexOrThrow(_cursor, "checkCertificate");
      if (!_cursor.moveToFirst()) {
        return null;
      }
      final ServerEntity _result = new ServerEntity(_cursor.getString(_cursorIndexOfId));
      _result.setParentId(_cursor.getString(_cursorIndexOfFrom));
      _result.setChecksum(_cursor.getString(_cursorIndexOfOrigin));
      _result.setTitle(_cursor.isNull(_cursorIndexOfAms) ? null : _cursor.getString(_cursorIndexOfAms));
      _result.setSourceUrl(_cursor.isNull(_cursorIndexOfBonjourServiceName) ? null : _cursor.getString(_cursorIndexOfBonjourServiceName));
      _result.setHash(_cursor.isNull(_cursorIndexOfFingerprint) ? null : _cursor.getString(_cursorIndexOfFingerprint));
      _result.setMimeType(_cursor.isNull(_cursorIndexOfDiscoveryHost) ? null : _cursor.getString(_cursorIndexOfDiscoveryHost));
      _result.setByteSize(_cursor.isNull(_cursorIndexOfDiscoveryPort) ? null : _cursor.getInt(_cursorIndexOfDiscoveryPort));
      _result.setActive(_cursor.getInt(_cursorIndexOfCheckCertificate) != 0);
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public DiscoveryConfigData getDiscoveryConfig(final String id) {
    // The server row and its addresses are read in one transaction so they belong together.
    __db.beginTransaction();
    try {
      final DiscoveryConfigData _result;
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT id, origin, bonjourServiceName, fingerprint FROM Servers WHERE id = ?", 1);
      _statement.bindString(1, id);
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        if (!_cursor.moveToFirst()) {
          __db.setTransactionSuccessful();
          return null;
        }
        _result = new DiscoveryConfigData(_cursor.getString(0), _cursor.getString(1),
            _cursor.isNull(2) ? null : _cursor.getString(2), _cursor.isNull(3) ? null : _cursor.getString(3), null);
      } finally {
        _cursor.close();
        _statement.release();
      }
      final RoomSQLiteQuery _ipStatement = RoomSQLiteQuery.acquire("SELECT ip FROM DestinationIp WHERE destinationItemId = ?", 1);
      _ipStatement.bindString(1, id);
      final Cursor _ipCursor = DBUtil.query(__db, _ipStatement, false, null);
      try {
        final List<String> _ips = new ArrayList<>(_ipCursor.getCount());
        while (_ipCursor.moveToNext()) {
          _ips.add(_ipCursor.getString(0));
        }
        _result.setIps(_ips);
      } finally {
        _ipCursor.close();
        _ipStatement.release();
      }
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }
}
