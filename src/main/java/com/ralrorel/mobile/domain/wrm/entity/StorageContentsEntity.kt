/*
 * Describes the storage root: required root links with the archives URL, an optional server
 * version and the supported API versions, each with named links.
 */
package com.ralrorel.mobile.domain.wrm.entity

import androidx.annotation.Keep
import app.network.converter.RequiredField
import app.network.converter.SentinelField

@Keep
class StorageContentsEntity(

    @RequiredField
    val links: RootLinksEntity,

    val version: WrmVersionEntity? = null,

    val versions: List<ApiVersionEntity> = emptyList(),

) {

    /**
     * Holds only the archives link, as a non-null string.
     */
    @Keep
    class RootLinksEntity(
        @SentinelField
        val archives: String,
    )

    @Keep
    class ApiVersionEntity(
        @RequiredField
        val version: Int? = null,

        val links: List<LinkEntity> = emptyList(),
    )

    @Keep
    class WrmVersionEntity(
        val server: String? = null,
    )

    @Keep
    class LinkEntity(
        @SentinelField
        val href: String,

        @SentinelField
        val name: String,
    )
}
