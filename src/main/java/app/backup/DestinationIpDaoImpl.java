package app.backup;

import java.util.Collections;
import java.util.List;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;
import app.backup.model.DestinationIpEntity;

/**
 * Room DAO over the DestinationIp table: the addresses a destination was discovered at.
 */
public final class DestinationIpDaoImpl implements JobScheduleStore {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DestinationIpEntity> __insertionAdapterOfDestinationIpEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteJobsFor;

  public DestinationIpDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDestinationIpEntity = new EntityInsertionAdapter<DestinationIpEntity>(__db) {
      @Override
      public String createQuery() {
        // An address listed twice for one destination is kept once.
        return "INSERT OR REPLACE INTO `DestinationIp` (`destinationItemId`,`ip`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DestinationIpEntity value) {
        stmt.bindString(1, value.getDestinationItemId());
        stmt.bindString(2, value.getIp());
      }
    };
    this.__preparedStmtOfDeleteJobsFor = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM DestinationIp WHERE destinationItemId = ?";
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void saveJobs(final List<DestinationIpEntity> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDestinationIpEntity.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteJobsFor(final String destinationItemId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteJobsFor.acquire();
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
      __preparedStmtOfDeleteJobsFor.release(_stmt);
    }
  }
}
