package com.ralrorel.mobile.domain.wrm.entity

import app.sync.MessageDirection
import app.sync.MessageStatus
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.ralrorel.mobile.domain.authorization.entity.AccountErrorV1
import com.ralrorel.mobile.domain.cloudinfrastructure.api.BackupConsole
import com.ralrorel.mobile.domain.cloudinfrastructure.api.DataStorage
import com.ralrorel.mobile.domain.entity.api.UsersSelf
import com.ralrorel.mobile.domain.entity.mapper.message.MessageStateJsonMapper
import com.ralrorel.mobile.domain.entity.mapper.message.MessageTypeJsonMapper
import com.ralrorel.mobile.domain.wrm.backup.WrmBackupException
import com.ralrorel.mobile.domain.wrm.entity.deserializer.PropertyMapTypeAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.net.URI

/** JSON names of the WRM and cloud entities, read with the project's network Gson. */
class WrmAndCloudEntitiesTest {

    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(MessageDirection::class.java, MessageTypeJsonMapper())
        .registerTypeAdapter(MessageStatus::class.java, MessageStateJsonMapper())
        .registerTypeAdapter(TypeToken.getParameterized(MutableMap::class.java, String::class.java, Any::class.java).type, PropertyMapTypeAdapter())
        .create()

    private val contact = """{"id":"c1","link":"contacts/c1","displayName":"Ann","modificationTag":"3","deleted":true,
        |"links":[{"name":"groups","href":"c1/groups/"},{"name":"body","href":"/raw/c1"}],
        |"sourceID":"Account {name=a, type=t}","groups":[7],"metadata":{"data_count":2,"big":5000000000,"x":1.5,"none":null},
        |"vcard":{"links":{"body":"c1.vcf"},"size":12,"hash":"h"}}""".trimMargin()

    @Test
    fun resourceEntityReadsItsNamedLinksAndMetadata() {
        val entity = gson.fromJson(contact, ContactEntity::class.java)
        assertEquals(listOf("c1", "contacts/c1", "Ann", "3", "Account {name=a, type=t}"),
            listOf(entity.id, entity.link, entity.displayName, entity.modificationTag, entity.sourceId))
        assertEquals(true, entity.deleted)
        assertEquals(mapOf("data_count" to 2, "big" to 5_000_000_000L, "x" to 1.5), entity.metadata)
        assertEquals("c1.vcf", entity.vcard!!.links["body"])
        assertEquals("c1/groups/", entity["groups"])
        assertEquals(mapOf("groups" to URI("https://wrm.test/a/c1/groups/"), "body" to URI("https://wrm.test/raw/c1")),
            entity.resolveLinks(URI("https://wrm.test/a/b/../")))
        val missing = assertThrows(WrmBackupException::class.java) { entity["photos"] }
        assertEquals("Can't find link: 'photos' in :{groups=c1/groups/, body=/raw/c1}", missing.message)
    }

    @Test
    fun backupAndArchiveEntitiesReadTheirKeys() {
        val backup = gson.fromJson("""{"id":"b1","archive":{"id":"a1"},"backup":{"id":"b1"},"committed":true,
            "compressedSize":10,"device":{"id":"d1","displayName":"Phone","osType":2}}""", BackupEntity::class.java)
        assertEquals(listOf("a1", "b1", "d1", "Phone"), listOf(backup.archive?.id, backup.backup?.id, backup.device?.id, backup.device?.displayName))
        assertEquals(2, backup.device?.osType)
        val archive = gson.fromJson("""{"id":"a1","name":"Phone","archive_size":42,"lastBackup":{"id":"b1"}}""", MobileArchiveEntity::class.java)
        assertEquals(Triple("Phone", 42L, "b1"), Triple(archive.name, archive.size, archive.lastBackup?.id))
    }

    @Test
    fun cloudEntitiesUseTheServersSnakeCaseNames() {
        val console = gson.fromJson("""{"server_address":"s","bc_path_prefix":"p","api_prefix":"/api","customer_type":2,"kind":50}""", BackupConsole::class.java)
        assertEquals(listOf<Any?>("s", "p", "/api", 2, 50), listOf(console.serverAddress, console.bcPathPrefix, console.apiPrefix, console.customer_type, console.kind))
        val storage = gson.fromJson("""{"space_usage":9,"content_mobile_url":"https://m","datacenter_id":4}""", DataStorage::class.java)
        assertEquals(Triple(9L, "https://m", 4), Triple(storage.spaceUsage, storage.contentMobileUrl, storage.datacenterId))
        val self = gson.fromJson("""{"idp_uuid":"u","terms_accepted":1,"storage":{"name":"n","id":3},"privileges":{"storage_size":100}}""", UsersSelf::class.java)
        assertEquals(listOf<Any?>("u", 1, "n", 3, 100L), listOf(self.idpUuid, self.termsAccepted, self.storage?.name, self.storage?.id, self.privileges?.storageSize))
    }

    @Test
    fun accountErrorBodyListsRulesPerField() {
        val error = gson.fromJson("""{"errors":{"password":[{"rule":"min.string","message":"short","parameters":["8"]}]}}""", AccountErrorV1::class.java)
        assertEquals(AccountErrorV1.AccountErrorRule("min.string", "short", listOf("8")), error.errors.getValue("password").single())
    }
}
