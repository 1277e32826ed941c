/*
 * Lists an account's counts, hard quotas and license values as Long, so values above the Int range
 * still parse, and any absent key gives null.
 */
package com.ralrorel.mobile.domain.entity.api

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName as c_2

/**
 * The type of localBackup is a generic parameter, and Gson only knows it when the caller passes
 * the full parameterized type, for example through a TypeToken of Privileges of LocalBackup. If
 * the data is parsed as a raw Privileges, the field holds a Gson map instead of a LocalBackup.
 * subscriptionExpiration is Any?, so its JSON type must be checked before use.
 */
@Keep
class Privileges<TLocalBackup>(
	@c_2("local_backup")
	val localBackup: TLocalBackup? = null,

	@c_2("storage_size")
	val storageSize: Long? = null,

	@c_2("subscription_expiration")
	val subscriptionExpiration: Any? = null,

	@c_2("quota_websites_hard")
	val quotaWebsitesHard: Long? = null,

	@c_2("quota_mobiles_hard")
	val quotaMobilesHard: Long? = null,

	@c_2("quota_storage_hard")
	val quotaStorageHard: Long? = null,

	@c_2("workstation_count")
	val workstationCount: Long? = null,

	@c_2("vm_count")
	val vmCount: Long? = null,

	@c_2("cloud_to_cloud_backup")
	val cloudToCloudBackup: Long? = null,

	@c_2("quota_mailbox_instance_storage")
	val quotaMailboxInstanceStorage: Long? = null,

	@c_2("quota_vms_hard")
	val quotaVmsHard: Long? = null,

	@c_2("quota_mailboxes_hard")
	val quotaMailboxesHard: Long? = null,

	@c_2("mutable_license")
	val mutableLicense: Long? = null,

	@c_2("mobile_count")
	val mobileCount: Long? = null,

	@c_2("server_count")
	val serverCount: Long? = null,

	@c_2("mailbox_count")
	val mailboxCount: Long? = null,

	@c_2("quota_workstations_hard")
	val quotaWorkstationsHard: Long? = null,

	@c_2("quota_servers_hard")
	val quotaServersHard: Long? = null,

	@c_2("website_count")
	val websiteCount: Long? = null,

	@c_2("virtualhost_count")
	val virtualhostCount: Long? = null,

	@c_2("win_server_essential_count")
	val winServerEssentialCount: Long? = null,

	@c_2("quota_virtualhosts_hard")
	val quotaVirtualhostsHard: Long? = null,

	@c_2("quota_win_server_essentials_hard")
	val quotaWinServerEssentialsHard: Long? = null
)
