package app.views

import app.login.LoginScreen

enum class ReturnTarget {
    /**
     * Used when coming from the empty backup list.
     */
    FOR_NEW_BACKUP_LIST_EMPTY,

    /**
     * Used when coming from the backup list.
     */
    FOR_NEW_BACKUP,

    /**
     * Return to archive list.
     */
    FOR_ARCHIVES,

    /**
     * Return to the settings screen.
     */
    FOR_SETTINGS,
    FOR_RELOGIN,

    /**
     * Used when coming from the backup details or the migration.
     */
    FOR_BACK_TO_BACKUP,
    FOR_ARCHIVE_PASSWORD,
    FOR_MANDATORY_LOGIN;


    companion object {
        /**
         * The when has no else branch, so adding a LoginScreen constant breaks compilation until
         * it is mapped here. Both archive screens map to FOR_ARCHIVES. Backup details and
         * migration map to FOR_BACK_TO_BACKUP.
         */
        fun fromScreen(fromWhere: LoginScreen) = when (fromWhere) {
            LoginScreen.BACKUPS_LIST -> FOR_NEW_BACKUP
            LoginScreen.BACKUPS_LIST_EMPTY -> FOR_NEW_BACKUP_LIST_EMPTY
            LoginScreen.BACKUP_DETAILS -> FOR_BACK_TO_BACKUP
            LoginScreen.ARCHIVES_LIST -> FOR_ARCHIVES
            LoginScreen.ARCHIVES_LIST_EMPTY -> FOR_ARCHIVES
            LoginScreen.SETTINGS -> FOR_SETTINGS
            LoginScreen.RELOGIN -> FOR_RELOGIN
            LoginScreen.ARCHIVE_PASSWORD -> FOR_ARCHIVE_PASSWORD
            LoginScreen.MIGRATION -> FOR_BACK_TO_BACKUP
            LoginScreen.MANDATORY_LOGIN -> FOR_MANDATORY_LOGIN
        }
    }
}
