package app.auth

import app.backup.model3.ArchivePlan

interface EncryptedArchiveOpener {
    /**
     * The password arrives as a String, unlike the CharArray in PasswordAuthSession.
     */
    fun openEncrypted(archive: ArchivePlan, password: String): ud.b_2
}
