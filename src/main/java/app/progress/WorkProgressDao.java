package app.progress;

import java.util.Collections;
import java.util.List;

import r0.b0_2;
import r0.i_2;
import r0.u_2;
import v0.m_2;

/**
 * Runs writes against the WorkProgress table through statements built once in the constructor and
 * reused on every call.
 */
public final class WorkProgressDao implements ObjectId {
    private final b0_2 deleteAllStatement;
    private final b0_2 deleteByIdStatement;
    private final u_2 database;
    private final i_2<WorkProgress> insertionAdapter;

    public static List<Class<?>> getDependencies() {
        return Collections.emptyList();
    }

    public WorkProgressDao(u_2 roomDatabase) {
        this.database = roomDatabase;
        this.insertionAdapter = new i_2<WorkProgress>(roomDatabase) {
            @Override
            public void i(m_2 supportSQLiteStatement, WorkProgress workProgress) {
                // A null id takes a separate call for parameter 1, so q is never handed null. The
                // progress bytes at index 2 are guarded the same way.
                if (workProgress.getWorkSpecId() == null) {
                    supportSQLiteStatement.f0(1);
                } else {
                    supportSQLiteStatement.q(1, workProgress.getWorkSpecId());
                }
                byte[] progressBytes = androidx.work.b_2.m(workProgress.getProgress());
                if (progressBytes == null) {
                    supportSQLiteStatement.f0(2);
                } else {
                    supportSQLiteStatement.N(2, progressBytes);
                }
            }

            @Override
            public String e() {
                // With OR REPLACE, an insert that hits a uniqueness conflict replaces the stored
                // row instead of failing.
                return "INSERT OR REPLACE INTO `WorkProgress` (`work_spec_id`,`progress`) VALUES (?,?)";
            }
        };
        this.deleteByIdStatement = new b0_2(roomDatabase) {
            @Override
            public String e() {
                return "DELETE from WorkProgress where work_spec_id=?";
            }
        };
        this.deleteAllStatement = new b0_2(roomDatabase) {
            @Override
            public String e() {
                return "DELETE FROM WorkProgress";
            }
        };
    }

    @Override // app.progress.ObjectId
    public void deleteByWorkSpecId(String str) {
        this.database.d();
        m_2 acquire = this.deleteByIdStatement.b();
        if (str == null) {
            acquire.f0(1);
        } else {
            acquire.q(1, str);
        }
        this.database.e();
        // C() is reached only when s() returns normally. The finally block runs i() and passes the
        // statement back through h() on every path, including when s() throws.
        try {
            acquire.s();
            this.database.C();
        } finally {
            this.database.i();
            this.deleteByIdStatement.h(acquire);
        }
    }

    @Override // app.progress.ObjectId
    public void deleteAll() {
        this.database.d();
        m_2 acquire = this.deleteAllStatement.b();
        this.database.e();
        try {
            acquire.s();
            this.database.C();
        } finally {
            this.database.i();
            this.deleteAllStatement.h(acquire);
        }
    }
}
