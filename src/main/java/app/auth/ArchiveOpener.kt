/*
 * Opens a Computer archive with a password, signalling completion through an RxJava Completable.
 */
package app.auth

import app.backup.model3.Computer

interface ArchiveOpener {
    fun openArchive(archive: Computer, password: String): io.reactivex.Completable
}
