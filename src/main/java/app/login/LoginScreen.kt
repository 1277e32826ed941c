/*
 * Lists the screens a login flow can come back to and maps each ReturnTarget onto one of them.
 */
package app.login

import app.views.ReturnTarget

enum class LoginScreen {
	BACKUPS_LIST,

	BACKUPS_LIST_EMPTY,

	BACKUP_DETAILS,

	ARCHIVES_LIST,

	ARCHIVES_LIST_EMPTY,

	ARCHIVE_PASSWORD,

	SETTINGS,

	RELOGIN,

	MIGRATION,

	MANDATORY_LOGIN;

	companion object {
		/**
		 * The when has no else branch, so a new ReturnTarget value will not compile until it is
		 * mapped here. MIGRATION is never returned by this mapping.
		 */
		fun fromLoginType(loginType: ReturnTarget): LoginScreen {
			return when (loginType) {
				ReturnTarget.FOR_NEW_BACKUP -> BACKUPS_LIST
				ReturnTarget.FOR_NEW_BACKUP_LIST_EMPTY -> BACKUPS_LIST_EMPTY
				ReturnTarget.FOR_ARCHIVES -> ARCHIVES_LIST
				ReturnTarget.FOR_SETTINGS -> SETTINGS
				ReturnTarget.FOR_RELOGIN -> RELOGIN
				ReturnTarget.FOR_BACK_TO_BACKUP -> BACKUP_DETAILS
				ReturnTarget.FOR_ARCHIVE_PASSWORD -> ARCHIVE_PASSWORD
				ReturnTarget.FOR_MANDATORY_LOGIN -> MANDATORY_LOGIN
			}
		}
	}
}
