/*
 * Wraps a remote message thread and loads its messages on demand. Header details come from the
 * thread metadata, parsed once on first use. Message lists are fetched through the thread's
 * messages link and cached per show-deleted setting. Every public accessor for messages goes
 * through one synchronized loader, so loads for the same thread are serialized.
 */
package app.remote

import app.api.EntityApi
import app.backup.model3.ContactGroup
import app.backup.model3.Identifiable
import app.backup.model3.ItemId
import app.destination.cloud.executeForBody
import app.login2.PasswordGate
import app.messages.threads.MessageThreadResource as ThreadMetadata
import app.wrm.api.ResourceApi
import com.ralrorel.mobile.domain.serialization.wrm.MessageMapper
import com.ralrorel.mobile.domain.wrm.entity.MessageThreadEntity
import java.net.URI

/**
 * Class of a remote message thread, implements [ContactGroup] and [ThreadEntity].
 *
 * @param remoteResource fetched message thread entity
 * @param parentUrl [URI] against which the links of this resource are resolved
 * @param parentObjectId [ResourcePath] of the parent containing this resource, used to create the [ResourcePath] for
 * this resource via [parentObjectId.append(entityId)][Identifiable.itemId]
 */
public class MessageThreadResource(
    remoteResource: MessageThreadEntity,
    parentUrl: URI,
    parentObjectId: ResourcePath,
    private val backupApi: ResourceApi,
    private val browsingApi: EntityApi,
    private val passwordResolver: PasswordGate,
) : BaseResource(
        remoteResource,
        parentUrl,
        parentObjectId,
        EntityKind.MESSAGE_THREAD,
    ),
    ContactGroup,
    ThreadEntity {
    public override val metadata: Map<String, Any> = remoteResource.metadata ?: emptyMap()
    public override val version: Long = 0
    private val deleted: Boolean = remoteResource.deleted
    /**
     * Parsed from metadata on the first read of count, names or groupName.
     */
    private val details: ThreadMetadata by lazy {
        MessageMapper.toThreadResource(metadata)
    }
    public override val count: Long get() = details.date
    private val lastMessageDate: String? = remoteResource.lastMessageDate
    /**
     * Missing recipients give an empty list.
     */
    public override val names: List<String> get() = details.recipients.orEmpty()
    public override val groupName: String? get() = details.snippet

    private val messagesCache = ResourceCache<RetrievalParameters>()

    /**
     * Returns a one-element sequence holding the complete list, not separate pages.
     */
    public override fun getEmails(
        refresh: Boolean,
        showDeleted: Boolean,
    ): Sequence<List<MessageResource>> = sequenceOf(getAll(refresh, showDeleted))

    public override fun observeItems(refresh: Boolean): Sequence<List<RemoteItem>> = getEmails(refresh, deleted)

    /**
     * Looks up a message by id in the lists returned by the loader for a given show-deleted flag.
     */
    public override fun getItem(
        id: ItemId,
        refresh: Boolean,
    ): Identifiable? =
        ResourceLookup.findResource(id, EntityKind.MESSAGE, refresh, false, true) { showDeleted ->
            getAll(refresh, showDeleted)
        }

    @Synchronized
    private fun getAll(
        refresh: Boolean,
        showDeleted: Boolean,
    ): List<MessageResource> {
        // Lists with and without deleted messages are cached under separate keys.
        val params = RetrievalParameters(showDeleted)
        // Cached per parameters; reloaded when missing or on refresh
        return messagesCache.getOrLoad(params, refresh) {
            passwordResolver.withPassword(silentForPassword = false) {
                // An empty key path makes the messages link itself the leaf collection, and a
                // missing messages link throws MissingRemoteEntityLinkException. Each message gets
                // that link as its parent URL and this thread's itemId as its parent path.
                collectByLinkPath(
                    browsingApi,
                    requireLink("messages"),
                    params,
                    emptyList(),
                    { uri -> browsingApi.getMessages(uri.toString(), showDeleted).executeForBody() },
                    { entity, url -> MessageResource(entity, url, itemId) },
                )
            }
        }
    }
}
