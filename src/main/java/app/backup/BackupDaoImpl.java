package app.backup;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import app.backup.model.BackupEntity;
import backup.BackupConverters;
import io.reactivex.Flowable;

/**
 * Room DAO over the Backups table, one row per destination. BackupEntity's field names differ from
 * the columns; the pairs are the ones BackupMapper uses (name is archiveId, size is backupId, and so
 * on).
 */
public final class BackupDaoImpl implements JobStore {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<BackupEntity> __insertionAdapterOfBackupEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteJob;

  private final BackupConverters __converter = new BackupConverters();

  public BackupDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBackupEntity = new EntityInsertionAdapter<BackupEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes saveJob an upsert; no other table references Backups.
        return "INSERT OR REPLACE INTO `Backups` (`id`,`archiveId`,`backupId`,`deviceName`,`deviceId`,`possibleResources`,`desiredResources`,`encrypted`,`archiveSize`,`creationTime`,`commitTime`,`committed`,`compressedSize`,`userDataSize`,`updateTime`,`error`,`hasResourcesToBackUp`,`firstBackupStarted`,`backedUpResources`,`pauseType`,`lastBackupFailureType`,`attempts`,`startAt`,`disabled`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BackupEntity value) {
        stmt.bindString(1, value.getId());
        stmt.bindString(2, value.getName());
        stmt.bindLong(3, value.getSize());
        stmt.bindString(4, value.getPath());
        stmt.bindString(5, value.getOrigin());
        stmt.bindLong(6, value.getVersion());
        stmt.bindLong(7, value.getRevision());
        stmt.bindLong(8, value.isHidden() ? 1 : 0);
        stmt.bindLong(9, value.getLastModified());
        stmt.bindString(10, value.getMimeType());
        stmt.bindString(11, value.getChecksum());
        stmt.bindLong(12, value.isDeleted() ? 1 : 0);
        stmt.bindLong(13, value.getCreatedAt());
        stmt.bindLong(14, value.getUpdatedAt());
        stmt.bindLong(15, value.getExpiresAt());
        stmt.bindString(16, __converter.errorToString(value.getStatus()));
        stmt.bindLong(17, value.getCompletedAt());
        stmt.bindLong(18, value.isEncrypted() ? 1 : 0);
        stmt.bindLong(19, value.getRetryCount());
        stmt.bindLong(20, __converter.pauseTypeToId(value.getState()));
        stmt.bindLong(21, __converter.failureTypeToId(value.getKind()));
        stmt.bindLong(22, value.getPriority());
        if (value.getParentId() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindLong(23, value.getParentId());
        }
        stmt.bindLong(24, value.isPinned() ? 1 : 0);
      }
    };
    this.__preparedStmtOfDeleteJob = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM Backups WHERE id = ?";
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void saveJob(final BackupEntity job) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfBackupEntity.insert(job);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteJob(final String id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteJob.acquire();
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
      __preparedStmtOfDeleteJob.release(_stmt);
    }
  }

  @Override
  public BackupEntity get(final String id) {
    final RoomSQLiteQuery _statement = byId(id);
    __db.assertNotSuspendingTransaction();
    final List<BackupEntity> _result = readBackups(_statement, true);
    return _result.isEmpty() ? null : _result.get(0);
  }

  @Override
  public Flowable<BackupEntity> observeJob(final String id) {
    final RoomSQLiteQuery _statement = byId(id);
    // No row gives no emission, as Room does for a single-row Flowable.
    return RxRoom.createFlowable(__db, false, new String[]{"Backups"}, new Callable<BackupEntity>() {
      @Override
      public BackupEntity call() {
        final List<BackupEntity> _result = readBackups(_statement, false);
        return _result.isEmpty() ? null : _result.get(0);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flowable<List<BackupEntity>> getAllJobs() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Backups", 0);
    return RxRoom.createFlowable(__db, false, new String[]{"Backups"}, new Callable<List<BackupEntity>>() {
      @Override
      public List<BackupEntity> call() {
        return readBackups(_statement, false);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flowable<List<ScheduledJobParameters>> getScheduledJobs() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT id, startAt, disabled FROM Backups", 0);
    return RxRoom.createFlowable(__db, false, new String[]{"Backups"}, new Callable<List<ScheduledJobParameters>>() {
      @Override
      public List<ScheduledJobParameters> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<ScheduledJobParameters> _result = new ArrayList<>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Long _tmpStartAt = _cursor.isNull(1) ? null : _cursor.getLong(1);
            _result.add(new ScheduledJobParameters(_cursor.getString(0), _tmpStartAt, _cursor.getInt(2) != 0));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flowable<List<ResourcesToBackup>> getResourcesToBackup() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT id, desiredResources FROM Backups", 0);
    return RxRoom.createFlowable(__db, false, new String[]{"Backups"}, new Callable<List<ResourcesToBackup>>() {
      @Override
      public List<ResourcesToBackup> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<ResourcesToBackup> _result = new ArrayList<>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(new ResourcesToBackup(_cursor.getString(0), _cursor.getInt(1)));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  private static RoomSQLiteQuery byId(final String id) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Backups WHERE id = ?", 1);
    if (id == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, id);
    }
    return _statement;
  }

  // A one-shot query releases its statement; an observed one keeps it for the next emission.
  private List<BackupEntity> readBackups(final RoomSQLiteQuery _statement, final boolean release) {
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfArchiveId = CursorUtil.getColumnIndexOrThrow(_cursor, "archiveId");
      final int _cursorIndexOfBackupId = CursorUtil.getColumnIndexOrThrow(_cursor, "backupId");
      final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceName");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfPossibleResources = CursorUtil.getColumnIndexOrThrow(_cursor, "possibleResources");
      final int _cursorIndexOfDesiredResources = CursorUtil.getColumnIndexOrThrow(_cursor, "desiredResources");
      final int _cursorIndexOfEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "encrypted");
      final int _cursorIndexOfArchiveSize = CursorUtil.getColumnIndexOrThrow(_cursor, "archiveSize");
      final int _cursorIndexOfCreationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "creationTime");
      final int _cursorIndexOfCommitTime = CursorUtil.getColumnIndexOrThrow(_cursor, "commitTime");
      final int _cursorIndexOfCommitted = CursorUtil.getColumnIndexOrThrow(_cursor, "committed");
      final int _cursorIndexOfCompressedSize = CursorUtil.getColumnIndexOrThrow(_cursor, "compressedSize");
      final int _cursorIndexOfUserDataSize = CursorUtil.getColumnIndexOrThrow(_cursor, "userDataSize");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final int _cursorIndexOfError = CursorUtil.getColumnIndexOrThrow(_cursor, "error");
      final int _cursorIndexOfHasResourcesToBackUp = CursorUtil.getColumnIndexOrThrow(_cursor, "hasResourcesToBackUp");
      final int _cursorIndexOfFirstBackupStarted = CursorUtil.getColumnIndexOrThrow(_cursor, "firstBackupStarted");
      final int _cursorIndexOfBackedUpResources = CursorUtil.getColumnIndexOrThrow(_cursor, "backedUpResources");
      final int _cursorIndexOfPauseType = CursorUtil.getColumnIndexOrThrow(_cursor, "pauseType");
      final int _cursorIndexOfLastBackupFailureType = CursorUtil.getColumnIndexOrThrow(_cursor, "lastBackupFailureType");
      final int _cursorIndexOfAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "attempts");
      final int _cursorIndexOfStartAt = CursorUtil.getColumnIndexOrThrow(_cursor, "startAt");
      final int _cursorIndexOfDisabled = CursorUtil.getColumnIndexOrThrow(_cursor, "disabled");
      final List<BackupEntity> _result = new ArrayList<>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final BackupEntity _item = new BackupEntity(_cursor.getString(_cursorIndexOfId));
        _item.setName(_cursor.getString(_cursorIndexOfArchiveId));
        _item.setSize(_cursor.getLong(_cursorIndexOfBackupId));
        _item.setPath(_cursor.getString(_cursorIndexOfDeviceName));
        _item.setOrigin(_cursor.getString(_cursorIndexOfDeviceId));
        _item.setVersion(_cursor.getInt(_cursorIndexOfPossibleResources));
        _item.setRevision(_cursor.getInt(_cursorIndexOfDesiredResources));
        _item.setHidden(_cursor.getInt(_cursorIndexOfEncrypted) != 0);
        _item.setLastModified(_cursor.getLong(_cursorIndexOfArchiveSize));
        _item.setMimeType(_cursor.getString(_cursorIndexOfCreationTime));
        _item.setChecksum(_cursor.getString(_cursorIndexOfCommitTime));
        _item.setDeleted(_cursor.getInt(_cursorIndexOfCommitted) != 0);
        _item.setCreatedAt(_cursor.getLong(_cursorIndexOfCompressedSize));
        _item.setUpdatedAt(_cursor.getLong(_cursorIndexOfUserDataSize));
        _item.setExpiresAt(_cursor.getLong(_cursorIndexOfUpdateTime));
        _item.setStatus(__converter.resourceStateFromName(_cursor.getString(_cursorIndexOfError)));
        _item.setCompletedAt(_cursor.getLong(_cursorIndexOfHasResourcesToBackUp));
        _item.setEncrypted(_cursor.getInt(_cursorIndexOfFirstBackupStarted) != 0);
        _item.setRetryCount(_cursor.getInt(_cursorIndexOfBackedUpResources));
        _item.setState(__converter.pauseTypeFromId(_cursor.getInt(_cursorIndexOfPauseType)));
        _item.setKind(__converter.failureTypeFromId(_cursor.getInt(_cursorIndexOfLastBackupFailureType)));
        _item.setPriority(_cursor.getInt(_cursorIndexOfAttempts));
        _item.setParentId(_cursor.isNull(_cursorIndexOfStartAt) ? null : _cursor.getLong(_cursorIndexOfStartAt));
        _item.setPinned(_cursor.getInt(_cursorIndexOfDisabled) != 0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      if (release) {
        _statement.release();
      }
    }
  }
}
