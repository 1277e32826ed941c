package standin

import app.archive.BackupRepositoryImpl
import app.archive.DatabaseBackupInfoRepository
import app.backup.dashboard.AccountInfoLoader
import app.backup.dashboard.BackupProgressTracker
import app.di.DestinationRepository
import app.di.DestinationType
import app.di.DestinationWithStats
import com.ralrorel.mobile.domain.serialization.wrm.MediaResourceMapper
import com.ralrorel.mobile.domain.serialization.wrm.MessageMapper
import com.ralrorel.mobile.domain.serialization.wrm.toAddedItem
import com.ralrorel.mobile.domain.serialization.wrm.toCalendarResourceItem
import com.ralrorel.mobile.domain.serialization.wrm.toContactGroupEntity
import com.ralrorel.mobile.domain.serialization.wrm.toEventResourceItem
import com.ralrorel.mobile.domain.storage.Database
import com.ralrorel.mobile.domain.storage.addDestination
import app.contacts2.ContactResource
import java.lang.reflect.Proxy

/**
 * A destination as the backup engine sees it, over the app's own database, dashboard
 * (BackupProgressTracker) and backup info, with the serializers of every kind. The cloud destination
 * (CloudDestinationItem) that plays this part in the app isn't in the build yet; the roles a test
 * needs besides (health, progressTracker, ...) are given by getter name.
 */
class EngineDestination(db: Database, val id: String = DESTINATION_ID, roles: Map<String, Any?> = emptyMap()) {
    init {
        db.addDestination(id)
    }

    val repository: DestinationRepository = proxy { name, _ ->
        when (name) {
            "getDestinationById" -> destination
            "getDestinations" -> listOf(destination)
            else -> null
        }
    }
    val info = DatabaseBackupInfoRepository(id, db)
    val dashboard = BackupProgressTracker(
        AccountInfoLoader(DestinationType.CLOUD, id, repository), id, repository, BackupRepositoryImpl(db), info
    )

    private val getters: Map<String, Any?> = mapOf(
        "getId" to id, "getPath" to ARCHIVE_ID, "getType" to DestinationType.CLOUD, "getName" to "Cloud",
        "getEncryptionKey" to dashboard, "getDestinationInfo" to info,
        "getContactSerializer" to ContactResource::toAddedItem,
        "getGroupSerializer" to ::toContactGroupEntity,
        "getMessageSerializer" to MessageMapper::toMessageItem,
        "getThreadSerializer" to MessageMapper::toThreadItem,
        "getCalendarSerializer" to ::toCalendarResourceItem,
        "getEventSerializer" to ::toEventResourceItem,
        "getMediaSerializer" to MediaResourceMapper::toTransferItem,
    ) + roles

    val destination: DestinationWithStats = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(DestinationWithStats::class.java)
    ) { self, method, args ->
        when (method.name) {
            "equals" -> self === args[0]
            "hashCode" -> id.hashCode()
            "toString" -> "CLOUD $id"
            else -> getters.getValue(method.name)
        }
    } as DestinationWithStats
}
