package com.ralrorel.mobile.domain.wrm.entity

import androidx.annotation.Keep

/**
 * Every field defaults to null, so a partial payload still builds an object; device is var and can
 * be set after construction.
 */
@Keep
class BackupEntity(
    val archive: IdEntity? = null,
    val backup: IdEntity? = null,
    val commitTime: String? = null,
    val committed: Boolean? = null, // Whether the backup creation process has completed.
    val compressedSize: Long? = null, // Size of the backup on the storage.
    val userDataSize: Long? = null, // Size of the user data that has been saved.
    val creationTime: String? = null,
    var device: DeviceEntity? = null
): RemoteEntity()
