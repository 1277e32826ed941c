package com.ralrorel.mobile.exception

/**
 * The account [login] signed in to has no permission to back up (its platform kind is not one that
 * may back up).
 */
class BackupPermissionException(login: String) : AccountException(login, "The account $login has no backup permission")
