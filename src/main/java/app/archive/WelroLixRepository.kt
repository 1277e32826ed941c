/*
 * Exposes desktop backup archives as a browsable backup repository, fetching archives, backups and
 * files from a lazily built REST client and caching them in memory. Two cache layers cooperate:
 * PagedCollection holds the page-by-page listings for one collection, and EntityCache holds single
 * items by id, filled both by direct lookups and by every page a listing loads. Single-item misses
 * for backups and files are answered by loading the parent listing and searching it, so a lookup
 * can trigger paging. Every caller passes a RetrievalStrategy that decides whether cached data may
 * be returned, refreshed or must be refetched. Encrypted archives route each request through
 * runWithAccess.
 */
package app.archive

import com.ralrorel.mobile.domain.desktop.entity.DesktopBackupEntity
import com.ralrorel.mobile.domain.desktop.entity.DesktopFileEntity
import com.ralrorel.mobile.domain.desktop.entity.DesktopResourceCollection
import com.ralrorel.mobile.domain.desktop.entity.Location
import com.ralrorel.mobile.domain.entity.EncryptionReq
import com.ralrorel.mobile.domain.exception.MissingPlatformUrlException
import com.ralrorel.mobile.domain.exception.NotFoundException

import api.DesktopApi
import app.auth.PasswordAuthSession
import app.destination.cloud.ZalvaLixRetry
import app.destination.cloud.CloudDestinationItem
import app.backup.model3.BackupPlan2
import app.backup.model3.BackupRepository
import app.backup.model3.Identifiable
import app.backup.model3.ItemId
import app.backup.model3.OsInfo
import app.backup.model3.RetrievalStrategy
import app.backup.model3.FileNode.FileKind
import app.network.ArchiveProvider
import desktop.archive.ArchiveId
import desktop.archive.BackupId
import desktop.archive.DesktopArchive
import desktop.archive.DesktopBackup
import desktop.archive.DesktopFile
import desktop.archive.DesktopFolder
import desktop.archive.DesktopItem
import desktop.archive.DesktopMachine
import desktop.archive.mapType
import desktop.archive.MachineId
import desktop.archive.ObjectId
import desktop.archive.ResourceId2
import app.network.RequestMatcher
import app.statusreporter.ResourceResolver
import app.welrolix.PagedResourceList
import app.destination.cloud.executeWithRetry
import app.welrolix.runWithRetry
import retrofit2.Retrofit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

import java.io.InputStream
import java.util.Locale

class WelroLixRepository(
    private val resolver: ResourceResolver,
    private val okHttpClient: OkHttpClient,
    private val retrofit: Retrofit,
    private val destinationItem: dagger.Lazy<CloudDestinationItem>,
) : BackupRepository {

    /**
     * Keyed item cache. Lookups go through itemRetriever, and put lets listings store items under
     * the key that idSelector derives.
     */
    private class EntityCache<K : ResourceId2, V>(
        private val itemRetriever: (K, RetrievalStrategy) -> V?,
        private val idSelector: (V) -> K,
    ) {
        private val cache = mutableMapOf<K, V>()

        @Synchronized
        fun get(
            id: K,
            retrievalStrategy: RetrievalStrategy,
        ): V? {
            // ONLY_CACHED_WITH_NULL never fetches, CACHED_REFRESH_IF_NULL fetches only on a miss,
            // and REFRESH always fetches.
            when (retrievalStrategy) {
                RetrievalStrategy.ONLY_CACHED_WITH_NULL -> return cache[id]
                RetrievalStrategy.CACHED_REFRESH_IF_NULL -> {
                    cache[id]?.let { return it }
                }

                RetrievalStrategy.REFRESH -> Unit
            }

            // A null result is not stored, so an entry already in the cache survives a REFRESH
            // that finds nothing.
            return itemRetriever(id, retrievalStrategy)
                ?.also {
                    cache[id] = it
                }
        }

        @Synchronized
        fun put(item: V) {
            cache[idSelector(item)] = item
        }
    }

    /**
     * Paged listing of one remote collection. Each raw entity E is turned by sequenceTransformer
     * into items T, and every item is also pushed into individualItemCache so later id lookups
     * hit.
     */
    private class PagedCollection<K : ResourceId2, E : Any, T : Any>(
        private val collectionRetriever: (
            limit: Int?,
            offset: Int?,
        ) -> DesktopResourceCollection<out E>,
        private val sequenceTransformer: (E) -> List<T>,
        private val individualItemCache: EntityCache<K, T>,
    ) {
        /**
         * Pages transformed so far, in order. Null means nothing was loaded since the last reset.
         */
        private var pages: MutableList<List<T>>? = null
        /**
         * The collection total reported by the first page fetch, used to tell whether more pages
         * remain.
         */
        private var pageSize: Int? = null

        /**
         * Lazy: a page is transformed, appended to pages and cached item by item only when the
         * caller iterates that far, so a partly consumed sequence leaves a partly filled list.
         */
        private fun loadPages(paged: PagedResourceList<E>): Sequence<List<T>> =
            with(paged.iterator().asSequence()) {
                // The page list is created under the lock the first time, and later loads append
                // to the same list.
                synchronized(this@PagedCollection) {
                    pages ?: mutableListOf<List<T>>().also {
                        pages = it
                    }
                }.let { result ->
                    map {
                        it.map(sequenceTransformer)
                            .flatten()
                            .apply {
                                synchronized(this@PagedCollection) {
                                    result.add(this)
                                }
                                forEach(individualItemCache::put)
                            }
                    }
                }
            }

        /**
         * Counts transformed items, which is also the next fetch offset; pages of 20 and 15 items
         * give 35.
         */
        private fun loadedCount(): Int = pages?.sumOf { it.size } ?: 0

        /**
         * False before any fetch. With a total of 50 and 35 items loaded, this is true.
         */
        private fun hasMorePages(): Boolean = pageSize?.let { loadedCount() < it } ?: false

        /**
         * Returns a copy, so pages appended later do not change a sequence already handed out.
         */
        @Synchronized
        private fun cachedSequence(): Sequence<List<T>>? = pages?.toList()?.asSequence()

        @Synchronized
        private fun reset() {
            pages = null
            pageSize = null
        }

        private fun fetchPage(startingOffset: Int): PagedResourceList<E> =
            PagedResourceList(null, startingOffset, collectionRetriever)

        @Synchronized
        fun get(retrievalStrategy: RetrievalStrategy): Sequence<List<T>>? {
            when (retrievalStrategy) {
                // Returns null instead of fetching when the listing is incomplete, so the caller
                // can tell it apart from an empty but complete one.
                RetrievalStrategy.ONLY_CACHED_WITH_NULL ->
                    return if (hasMorePages()) null else cachedSequence()

                // With no cache at all, or when the remote total changed since the first load,
                // control falls through to a full reload below.
                RetrievalStrategy.CACHED_REFRESH_IF_NULL -> {
                    cachedSequence()?.let { cached ->
                        if (!hasMorePages()) return cached
                        // Continue after the pages that are already loaded
                        fetchPage(loadedCount())
                            .let { nextPage ->
                                if (pageSize != null && nextPage.total == pageSize) {
                                    // Example: total 50 and 35 loaded gives a fetch at offset 35,
                                    // and if the total is still 50 the 35 cached items are
                                    // followed by the remaining pages.
                                    return cached + loadPages(nextPage)
                                }
                            }
                    }
                }

                RetrievalStrategy.REFRESH -> Unit
            }

            // Every path that reaches here restarts from offset 0 and records the new total.
            reset()
            fetchPage(startingOffset = 0).let {
                pageSize = it.total
                return loadPages(it)
            }
        }
    }

    /**
     * Built on first use by getApi and kept for the lifetime of the repository.
     */
    private var api: DesktopApi? = null
    /**
     * Machines by id, replaced on each REFRESH.
     */
    private var localResourceMap: Map<String, DesktopMachine>? = null
    /**
     * Archive lookups fetch the single archive from the API, and location listings also fill this
     * cache.
     */
    private val archiveCache: EntityCache<ArchiveId, DesktopArchive> =
        EntityCache(
            itemRetriever = { (archiveId), _ ->
                getApi()?.getArchive(archiveId)?.runWithRetry()?.let {
                    DesktopArchive(it, this)
                }
            },
            idSelector = { it.itemId }
        )

    /**
     * The archive listing, created once a client is available.
     */
    private var locationCache: PagedCollection<ArchiveId, Location, DesktopArchive>? = null

    // One collection of backups for each archive id
    private val backupCaches =
        HashMap<String, PagedCollection<BackupId, DesktopBackupEntity, DesktopBackup>>()
    /**
     * A backup miss loads the whole backup listing of its archive and searches it, which also
     * caches every backup seen.
     */
    private val backupCache: EntityCache<BackupId, DesktopBackup> =
        EntityCache(
            itemRetriever = { k, retrievalStrategy ->
                getBackups(k.archiveId, retrievalStrategy = retrievalStrategy)
                    .flatten()
                    .find { it.itemId == k }
            },
            idSelector = { it.itemId }
        )

    // One collection of files for each backupId/parentId combination
    private val fileCaches = HashMap<Pair<String, String>, PagedCollection<ObjectId, DesktopFileEntity, DesktopItem>>()
    /**
     * A file miss lists the children of the item's parent and searches them for the id.
     */
    private val fileCache: EntityCache<ObjectId, DesktopItem> =
        EntityCache(
            itemRetriever = { k, retrievalStrategy ->
                k.run {
                    listFiles(archiveId, backupId, parentId, retrievalStrategy)
                }
                    .flatten()
                    .find { it.itemId == k }
            },
            idSelector = { it.itemId }
        )

    /**
     * Stays null, and is retried on the next call, while the resolver has no platform URL.
     */
    @Synchronized
    private fun getApi(): DesktopApi? =
        api ?: resolver.getUrl()?.let {
            // Resolving the relative path against the platform URL keeps any path the URL already
            // has, as long as it ends in a slash.
            val url = it.resolve("mobile/v3/")
            val client =
                okHttpClient.newBuilder()
                    .addInterceptor(LocaleHeaderInterceptor())
                    .build()
            // Assigned before the masking below, so a fully built client is stored even if that
            // step fails.
            api =
                retrofit.newBuilder()
                    .baseUrl(url.toString())
                    .client(client)
                    .build()
                    .create(DesktopApi::class.java)

            // Mask the body of password requests.
            client.interceptors.forEach {
                (it as? ArchiveProvider)
                    ?.matcher?.addRequestBodyMask(
                        RequestMatcher("/password", "POST"),
                        PathEncoder.defaultKey
                    )
            }
            // Masks are added only to interceptors of the shared client that are ArchiveProvider
            // instances.
            api
        }

    @Synchronized
    private fun getLocalResourceMap(retrievalStrategy: RetrievalStrategy): Map<String, DesktopMachine> =
        when (retrievalStrategy) {
            // Never loads anything, so it gives an empty map until a refresh has run.
            RetrievalStrategy.ONLY_CACHED_WITH_NULL -> localResourceMap ?: mapOf()
            // Recursion into REFRESH is allowed because the method lock is re-entrant.
            RetrievalStrategy.CACHED_REFRESH_IF_NULL -> localResourceMap ?: getLocalResourceMap(RetrievalStrategy.REFRESH)
            // The resolver's resources are wrapped and keyed by their id, replacing the whole
            // previous map.
            RetrievalStrategy.REFRESH ->
                resolver.resources()
                    .map { DesktopMachine(it, this) }
                    .associateBy { it.id }.also {
                        localResourceMap = it
                    }
        }

    @Throws(MissingPlatformUrlException::class)
    private fun getLocationRepository(): PagedCollection<ArchiveId, Location, DesktopArchive>? =
        synchronized(this) {
            // Returns the existing collection, or null when no client can be built, in which case
            // listPlans yields nothing.
            locationCache
                ?: with(destinationItem.get().credentials) {
                    // getApi can throw when the platform URL is missing, and one recovery is
                    // attempted for password sessions.
                    try {
                        getApi()
                    } catch (e: MissingPlatformUrlException) {
                        // Without stored credentials the original exception is rethrown, and a
                        // second failure of getApi propagates to the caller.
                        if (this is PasswordAuthSession) {
                            // Save the stored credentials again, then retry once
                            val (username, password) = loadPassword() ?: throw e
                            savePassword(username, password)
                            clearPassword()
                            getApi()
                        } else {
                            throw e
                        }
                    }
                }?.let { api ->
                    PagedCollection<ArchiveId, Location, DesktopArchive>(
                        collectionRetriever = { limit, offset ->
                            api.getLocations("archive", limit, offset).runWithRetry()
                        },
                        sequenceTransformer = { it.archives.data?.map { DesktopArchive(it, this) } ?: listOf() },
                        individualItemCache = archiveCache
                    ).also {
                        locationCache = it
                    }
                }
        }

    /**
     * Archive ids map directly to ArchiveId keys for the shared cache.
     */
    private fun getArchive(
        archiveId: String,
        retrievalStrategy: RetrievalStrategy,
    ): DesktopArchive? = archiveCache.get(ArchiveId(archiveId), retrievalStrategy)

    private fun getBackup(
        archiveId: String,
        backupId: String,
        retrievalStrategy: RetrievalStrategy,
    ): DesktopBackup? = backupCache.get(BackupId(archiveId, backupId), retrievalStrategy)

    private fun getItemFromBackupPath(
        archiveId: String,
        backupId: String,
        parentId: String,
        objectId: String,
        retrievalStrategy: RetrievalStrategy,
    ): DesktopItem? = fileCache.get(ObjectId(archiveId, backupId, parentId, objectId), retrievalStrategy)

    /**
     * Plans are the archives of the location listing, streamed page by page.
     */
    @Throws(MissingPlatformUrlException::class)
    override fun listPlans(retrievalStrategy: RetrievalStrategy): Sequence<List<BackupPlan2>> =
        getLocationRepository()?.get(retrievalStrategy) ?: sequenceOf()

    /**
     * Only machines in the local resource map are found, under the given strategy.
     */
    fun findResource(
        id: String,
        retrievalStrategy: RetrievalStrategy,
    ): OsInfo? = getLocalResourceMap(retrievalStrategy)[id]

    /**
     * Returns empty when there is no client or the archive cannot be found under the given
     * strategy.
     */
    internal fun getBackups(
        archiveId: String,
        backupId: String? = null,
        retrievalStrategy: RetrievalStrategy,
    ): Sequence<List<DesktopBackup>> {
        val api = getApi() ?: return sequenceOf()
        val archive = getArchive(archiveId, retrievalStrategy) ?: return sequenceOf()
        val backups =
            synchronized(this) {
                // One collection per archive id. It is created on the first call, so the archive,
                // client and backupId captured then serve every later call for that archive.
                backupCaches.getOrPut(archiveId) {
                    PagedCollection(
                        collectionRetriever = { limit, offset ->
                            archive.runWithAccess {
                                api.getArchiveBackups(
                                    archiveId,
                                    backupId,
                                    limit,
                                    offset
                                ).runWithRetry()
                            }
                        },
                        sequenceTransformer = { listOf(DesktopBackup(it, archiveId, this)) },
                        individualItemCache = backupCache
                    )
                }
            }
        // A null from ONLY_CACHED_WITH_NULL on an incomplete listing also becomes an empty
        // sequence here.
        return backups.get(retrievalStrategy) ?: sequenceOf()
    }

    /**
     * Lists the children of parentId inside one backup, page by page.
     */
    internal fun listFiles(
        archiveId: String,
        backupId: String,
        parentId: String,
        retrievalStrategy: RetrievalStrategy,
    ): Sequence<List<DesktopItem>> {
        // The key leaves out archiveId, so the collection built on the first call for a backup and
        // parent pair is reused for it.
        val cacheKey = backupId to parentId
        val api = getApi() ?: return sequenceOf()
        val archive = getArchive(archiveId, retrievalStrategy) ?: return sequenceOf()
        val nodes =
            synchronized(this) {
                fileCaches.getOrPut(cacheKey) {
                    PagedCollection(
                        collectionRetriever = { limit, offset ->
                            archive.runWithAccess {
                                api.getFileChildren(
                                    backupId,
                                    PathEncoder.encodePath(parentId),
                                    limit,
                                    offset
                                ).runWithRetry()
                            }
                        },
                        sequenceTransformer = {
                            listOf(
                                when (mapType(it)) {
                                    // Container kinds become folders that can be listed further,
                                    // regular files become downloadable files, and every other
                                    // kind becomes a plain item, so each entity yields exactly one
                                    // item.
                                    in
                                    setOf(
                                        FileKind.DIRECTORY,
                                        FileKind.DRIVE,
                                        FileKind.VERSION,
                                        FileKind.MOUNT_POINT
                                    ) -> DesktopFolder(it, archiveId, backupId, parentId, this)

                                    FileKind.REGULAR -> DesktopFile(it, archiveId, backupId, parentId, this)
                                    else -> DesktopItem(it, archiveId, backupId, parentId)
                                }
                            )
                        },
                        individualItemCache = fileCache
                    )
                }
            }
        return nodes.get(retrievalStrategy) ?: sequenceOf()
    }

    /**
     * Finds an item by its typed id, for the four kinds of resource id.
     */
    override fun getItem(
        id: ItemId,
        refresh: Boolean,
    ): Identifiable? {
        // Ids of any other kind are not handled here.
        if (id !is ResourceId2) return null
        // refresh forces a fetch, and otherwise cached data is used when present.
        val retrievalStrategy = if (refresh) RetrievalStrategy.REFRESH else RetrievalStrategy.CACHED_REFRESH_IF_NULL
        return when (val resourceId: ResourceId2 = id) {
            is MachineId -> findResource(resourceId.machineId, retrievalStrategy)
            is ArchiveId -> getArchive(resourceId.archiveId, retrievalStrategy)
            is BackupId -> getBackup(resourceId.archiveId, resourceId.backupId, retrievalStrategy)
            is ObjectId -> getItemFromBackupPath(
                resourceId.archiveId,
                resourceId.backupId,
                resourceId.parentId,
                resourceId.objectId,
                retrievalStrategy
            )
        }
    }

    /**
     * Streams a file's content, returning null when the archive or the client is unavailable.
     */
    fun openFileStream(
        archiveId: String,
        backupId: String,
        objectId: String,
    ): InputStream? =
        getArchive(
            archiveId = archiveId,
            retrievalStrategy = RetrievalStrategy.CACHED_REFRESH_IF_NULL
        )?.runWithAccess {
            // The object id is encoded the same way listFiles encodes parent ids before it goes
            // into the request.
            getApi()?.downloadFileContent(backupId, PathEncoder.encodePath(objectId))
                ?.runWithRetry()
                ?.byteStream()
        }

    @Throws(
        NotFoundException::class,
    )
    /**
     * Sends a new password for the archive of the given plan.
     */
    fun setZalvaLix(
        archive: BackupPlan2,
        password: String,
    ) {
        // A missing client is reported as NotFoundException rather than returning silently.
        val api = getApi() ?: throw NotFoundException("Couldn't access web restore")

        api.updateZalvaLix(archive.id, EncryptionReq.Password(password))
            .executeWithRetry()
    }

    /**
     * Encrypted archives run the action through ZalvaLixRetry with the destination item and
     * archive id, and others run it directly.
     */
    private fun <R> DesktopArchive.runWithAccess(action: () -> R): R =
        if (isEncrypted) {
            ZalvaLixRetry(destinationItem.get(), this, itemId).withPassword(false, action)
        } else {
            action()
        }

    /**
     * Adds the device's current default locale to every request as Accept-Language.
     */
    private class LocaleHeaderInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            // The locale is read per request, so a locale change applies without rebuilding the
            // client.
            return with(chain.request().newBuilder()) {
                addHeader(
                    "Accept-Language",
                    Locale.getDefault().toLanguageTag()
                )
            }.build().let { request ->
                chain.proceed(request)
            }
        }
    }
}
