/*
 * Gson reads a JSON object of usage sizes and counts into these properties, using the aliased
 * SerializedName to map each snake_case key. Every property is a nullable Long that defaults to
 * null, so a key missing from the payload leaves null, not zero.
 */
package com.ralrorel.mobile.domain.entity.api

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName as c_2

/**
 * This is a plain class rather than a data class, so two instances compare by identity, not by
 * their values.
 */
@Keep
class Usage(
    @c_2("size_for_servers") val sizeForServers: Long? = null,
    @c_2("size_for_win_server_essentials") val sizeForWinServerEssentials: Long? = null,
    @c_2("size_for_vms") val sizeForVms: Long? = null,
    @c_2("size_for_websites") val sizeForWebsites: Long? = null,
    @c_2("service_users") val serviceUsers: Long? = null,
    @c_2("size_for_workstations") val sizeForWorkstations: Long? = null,
    @c_2("size_for_mailboxes") val sizeForMailboxes: Long? = null,
    @c_2("mobile_count") val mobileCount: Long? = null,
    @c_2("server_count") val serverCount: Long? = null,
    @c_2("mailbox_count") val mailboxCount: Long? = null,
    @c_2("win_server_essential_count") val winServerEssentialCount: Long? = null,
    @c_2("website_count") val websiteCount: Long? = null,
    @c_2("vm_count") val vmCount: Long? = null,
    @c_2("virtualhost_count") val virtualhostCount: Long? = null,
    @c_2("workstation_count") val workstationCount: Long? = null,
    @c_2("storage_size") val storageSize: Long? = null,
    @c_2("size_for_virtualhosts") val sizeForVirtualhosts: Long? = null,
    @c_2("size_for_mobiles") val sizeForMobiles: Long? = null
)
