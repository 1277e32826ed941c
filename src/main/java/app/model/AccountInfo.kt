/*
 * Mutable holder for an account's login, two quotas and device-acquired flag.
 */
package app.model

data class AccountInfo(
    var login: String? = null,
    var storageQuota: Quota? = null,
    var deviceCountQuota: Quota? = null,
    var isDeviceAcquired: Boolean = false
)
