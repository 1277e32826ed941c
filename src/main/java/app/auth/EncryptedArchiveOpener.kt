/*
 * Opens a BackupPlan2 archive with a password, signalling completion through an RxJava
 * Completable.
 */
package app.auth

import app.backup.model3.BackupPlan2

interface EncryptedArchiveOpener {
    fun openEncrypted(archive: BackupPlan2, password: String): io.reactivex.Completable
}
