/*
 * Describes an archive with its device link, encryption, latest backup, name and size, the size
 * read from JSON key archive_size.
 */
package com.ralrorel.mobile.domain.wrm.entity

import androidx.annotation.Keep
import app.pagination.LinkItem
import com.google.gson.annotations.SerializedName

@Keep
class MobileArchiveEntity(

    val deviceInfo: LinkItem? = null,

    val encryption: EncryptionEntity? = null,

    val lastBackup: BackupEntity? = null,

    val name: String? = null,

    @SerializedName("archive_size")
    val size: Long? = null,

) : RemoteEntity()
