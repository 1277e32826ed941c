package app.statusreporter

import app.auth.AuthSession
import app.model.Quota
import app.retry.retryForBody
import cloud.ellazo.BackupPermissionApi
import com.ralrorel.mobile.domain.entity.api.BackupPermissionSet
import com.ralrorel.mobile.domain.entity.api.GroupsSelfBrand
import com.ralrorel.mobile.domain.entity.api.User
import com.ralrorel.mobile.domain.wrm.entity.IdEntity
import device.DeviceInfo

/**
 * The account's side of the backup: its user, its quotas (from the AMS usages), its brand, and
 * whether a device holds one of the account's backup permissions (the device quota).
 */
class AccountInfoResolver(
    private val authorization: AuthSession,
    private val device: DeviceInfo,
    private val amsResolver: AmsResolver,
    private val platformResolver: PlatformResolver,
    private val amsDeviceApi: BackupPermissionApi
) {
    fun getUser(refresh: Boolean): User = amsResolver.getUser(refresh)

    fun getSelfBrand(refresh: Boolean): GroupsSelfBrand = platformResolver.getSelfBrand(refresh)

    /**
     * The quota of each usage asked for (Quota.STORAGE_UNIT, Quota.MOBILES_UNIT) that the AMS
     * reports; a usage without an offered quota has no limit (UNLIMITED).
     */
    fun getQuotas(units: Array<String>, refresh: Boolean): Map<String, Quota> =
        amsResolver.getUsages(getUser(refresh).tenantId).items
            .filter { it.usageName in units }
            .associate { item ->
                item.usageName to Quota(
                    total = item.offeringItem?.quota?.value ?: Quota.UNLIMITED,
                    used = item.value ?: 0,
                    overage = item.offeringItem?.quota?.overage ?: 0,
                    measurementUnit = item.measurementUnit.orEmpty()
                )
            }

    /**
     * Bytes the storage quota leaves; negative when the storage is unlimited.
     */
    val availableSpace: Long
        get() = getQuotas(arrayOf(Quota.STORAGE_UNIT), false)[Quota.STORAGE_UNIT]?.getAvailable() ?: Quota.UNLIMITED

    /**
     * Whether the device at devicePath (its archive id) holds a backup permission, without
     * taking one.
     */
    fun getFolderInfo(devicePath: String, refresh: Boolean): Boolean =
        amsDeviceApi.getBackupPermission(permissionUrl(devicePath))
            .retryForBody()
            .acquired

    /**
     * Whether the device at devicePath holds a backup permission; with acquire, one is asked for
     * when it holds none. The AMS grants it only while the account's device quota allows.
     */
    fun hasPermission(devicePath: String, acquire: Boolean): Boolean {
        val permissionUrl = permissionUrl(devicePath)
        val permission = amsDeviceApi.getBackupPermission(permissionUrl).retryForBody()
        if (permission.acquired || !acquire) {
            return permission.acquired
        }
        return amsDeviceApi.updateBackupPermission(permissionUrl, BackupPermissionSet(true))
            .retryForBody()
            .acquired
    }

    /**
     * The backup permission link of the device, which is registered with the AMS under its id if
     * it is not yet; the link is resolved against the devices URL.
     */
    private fun permissionUrl(devicePath: String): String {
        val devicesUrl = amsResolver.getDevicesUrl()
        val shard = platformResolver.resolve().shard as String
        val links = amsDeviceApi.postDeviceLinks(devicesUrl.toString(), IdEntity(devicePath), shard).retryForBody()
        return devicesUrl.resolve(links.backupPermissionLink.link).toString()
    }
}
