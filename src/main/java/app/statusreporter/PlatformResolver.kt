package app.statusreporter

import app.archive.ResourceOriginStore
import app.retry.retryForBody
import cloud.ellazo.GroupsApi
import com.ralrorel.mobile.domain.cloudinfrastructure.api.BackupConsole
import com.ralrorel.mobile.domain.cloudinfrastructure.api.DataStorageCollection
import com.ralrorel.mobile.domain.entity.api.GroupsSelf
import com.ralrorel.mobile.domain.entity.api.GroupsSelfBrand
import com.ralrorel.mobile.domain.exception.MissingPlatformUrlException
import java.net.URI

/**
 * What the cloud platform the account logged in to (the stored platform URL) says about the
 * account's group: the group itself, its brand, its data storages and its backup console, whose
 * kind tells whether the account may back up and whose shard names the AMS shard. Answers are kept
 * until asked again with reset.
 */
class PlatformResolver(
    private val serverStorage: ResourceOriginStore,
    private val groupsApi: GroupsApi
) {
    private var groupsSelf: GroupsSelf? = null
    private var brand: GroupsSelfBrand? = null
    private var console: BackupConsole? = null

    /**
     * Throws MissingPlatformUrlException while no platform is stored (before the first log-in).
     */
    private fun url(path: String): String {
        val platform = serverStorage.getPlatform()?.takeIf { it.isNotBlank() }
            ?: throw MissingPlatformUrlException()
        return URI.create(platform).resolve(path).toString()
    }

    /**
     * The backup console of the account's group.
     */
    @Synchronized
    fun resolve(reset: Boolean = false): BackupConsole {
        if (reset) console = null
        return console ?: groupsApi.getBackupConsole(url("/api/1/groups/self/backupconsole"))
            .retryForBody()
            .also { console = it }
    }

    @Synchronized
    fun getGroupsSelf(reset: Boolean): GroupsSelf {
        if (reset) groupsSelf = null
        return groupsSelf ?: groupsApi.getGroupsSelf(url("/api/1/groups/self"))
            .retryForBody()
            .also { groupsSelf = it }
    }

    @Synchronized
    fun getSelfBrand(reset: Boolean): GroupsSelfBrand {
        if (reset) brand = null
        return brand ?: groupsApi.getGroupsSelfBrand(url("/api/1/groups/self/brand"))
            .retryForBody()
            .also { brand = it }
    }

    /**
     * Always asks the platform.
     */
    fun getDataStorages(): DataStorageCollection =
        groupsApi.getDataStorages(url("/api/1/groups/self/storages")).retryForBody()
}
