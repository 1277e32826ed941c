/*
 * Deletes rows of Room's WorkProgress table, either one work spec's row or all of them, using
 * statements the constructor prepares once and later calls reuse. Each delete checks that it is
 * off the main thread, acquires its shared statement, runs it in a transaction and releases the
 * statement afterwards. The insertion adapter binds a work spec id and its progress bytes for an
 * INSERT OR REPLACE.
 */
package app.progress;

import java.util.Collections;
import java.util.List;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.work.impl.model.WorkProgress;

public final class WorkProgressDao implements ObjectId {
    private final SharedSQLiteStatement deleteAllStatement;
    private final SharedSQLiteStatement deleteByIdStatement;
    private final RoomDatabase database;
    private final EntityInsertionAdapter<WorkProgress> insertionAdapter;

    /**
     * Returns an empty list rather than null.
     */
    public static List<Class<?>> getDependencies() {
        return Collections.emptyList();
    }

    public WorkProgressDao(RoomDatabase roomDatabase) {
        this.database = roomDatabase;
        this.insertionAdapter = new EntityInsertionAdapter<WorkProgress>(roomDatabase) {
            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, WorkProgress workProgress) {
                // A null id or null progress bytes is bound as SQL NULL instead of failing.
                // Progress is stored as the bytes from Data.toByteArrayInternal.
                if (workProgress.getWorkSpecId() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, workProgress.getWorkSpecId());
                }
                byte[] progressBytes = androidx.work.Data.toByteArrayInternal(workProgress.getProgress());
                if (progressBytes == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindBlob(2, progressBytes);
                }
            }

            @Override
            public String createQuery() {
                // OR REPLACE makes a row that conflicts on a unique key replace the old row
                // instead of aborting the insert.
                return "INSERT OR REPLACE INTO `WorkProgress` (`work_spec_id`,`progress`) VALUES (?,?)";
            }
        };
        this.deleteByIdStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE from WorkProgress where work_spec_id=?";
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM WorkProgress";
            }
        };
    }

    @Override // app.progress.ObjectId
    public void deleteByWorkSpecId(String str) {
        // Room throws IllegalStateException here on the main thread unless the database allows
        // main-thread queries.
        this.database.assertNotMainThread();
        SupportSQLiteStatement acquire = this.deleteByIdStatement.acquire();
        // A null id gives the condition work_spec_id = NULL, which SQL never treats as true, so it
        // deletes nothing.
        if (str == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, str);
        }
        // If the delete throws, setTransactionSuccessful is skipped and endTransaction rolls back.
        // The statement is released either way, so it can be acquired again.
        this.database.beginTransaction();
        try {
            acquire.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteByIdStatement.release(acquire);
        }
    }

    @Override // app.progress.ObjectId
    public void deleteAll() {
        this.database.assertNotMainThread();
        // The same pattern with no parameter, so the whole table is emptied in one transaction.
        SupportSQLiteStatement acquire = this.deleteAllStatement.acquire();
        this.database.beginTransaction();
        try {
            acquire.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteAllStatement.release(acquire);
        }
    }
}
