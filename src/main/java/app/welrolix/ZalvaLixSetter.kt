/*
 * Opens an encrypted archive by storing its password in the repository; Completable.fromCallable
 * runs the call only on subscription and reports any exception as an error.
 */
package app.welrolix

import app.archive.WelroLixRepository
import app.auth.EncryptedArchiveOpener
import app.backup.model3.BackupPlan2
import io.reactivex.Completable as b_2

class ZalvaLixSetter(private val archiveCache: WelroLixRepository) : EncryptedArchiveOpener {
    override fun openEncrypted(archive: BackupPlan2, password: String): b_2 {
        return b_2.fromCallable {
            archiveCache.setZalvaLix(archive, password)
        }
    }
}
