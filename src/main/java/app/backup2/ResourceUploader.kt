package app.backup2

import android.content.ContentResolver
import android.provider.MediaStore
import app.api.EntityApi
import app.backup.dashboard.BackupProgress
import app.backup.dashboard.Statistic
import app.destination.cloud.executeChecked
import app.destination.cloud.executeForBody
import app.destination.cloud.forEachPage
import app.media2.getMiniThumbnailBytes
import app.media2.getVideoThumbnailBytes
import app.model.ResourceKind
import app.sync.isEmptyDataArray
import app.sync.relativeItemLink
import app.sync.resolveItemUrl
import app.sync.toJsonArray
import app.wrm.api.ResourceApi
import analysis.ResourceType
import analysis.StatisticsRepository
import logging.Logger2
import com.ralrorel.mobile.domain.serialization.wrm.MediaResourceMapper
import com.ralrorel.mobile.domain.wrm.entity.BareAttachment
import com.ralrorel.mobile.domain.wrm.entity.BareResourceEntity
import com.ralrorel.mobile.domain.wrm.entity.ResourceId
import com.google.gson.JsonObject as l_2
import items.AddedItem
import items.ContentKind
import items.StringContent
import items.UriContent
import okhttp3.MediaType as x_2
import okhttp3.RequestBody as c0_2
import okio.Buffer as e_2
import okio.BufferedSink as f_2
import okio.Source as a0_2
import okio.source
import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.net.URI
import kotlin.reflect.KClass

/**
 * Uploads analyzed items to the backup resource API and mirrors each step into the shared progress
 * object. analyzeResultStorage supplies what to send and stores the server links afterwards, and
 * normalizedSliceUrl is the base that stored item links are made relative to, and resolved
 * against, when deleting.
 */
class ResourceUploader(
    private val contentResolver: ContentResolver,
    private val browsingApi: EntityApi,
    private val backupApi: ResourceApi,
    private val normalizedSliceUrl: URI,
    private val analyzeResultStorage: StatisticsRepository,
    private val progress: BackupProgress,
) {

    /**
     * Wraps an okio source so that body bytes count toward the dashboard as OkHttp writes them
     * into the request. It is used only when a caller enables the progress callback.
     */
    private inner class ProgressSource(
        private val resourceKind: ResourceKind,
        private val source: a0_2,
    ) : a0_2 by source {

        /**
         * Every read count is added to the statistics before it is returned, but the -1 that ends
         * the stream. All other members go straight to source.
         */
        override fun read(sink: e_2, byteCount: Long): Long {
            val bytesRead = source.read(sink, byteCount)
            if (bytesRead > 0) addTransferredBytes(resourceKind, bytesRead)
            return bytesRead
        }
    }

    /**
     * Adds the same byte count to the current file's counter and to the kind's overall counter.
     * Every progress helper here asserts with !! that progress already holds a statistic for the
     * kind, so a kind with no statistic fails with a NullPointerException.
     */
    private fun addTransferredBytes(resourceKind: ResourceKind, value: Long) {
        with(progress) {
            getStatistic(resourceKind)!!.itemSizeDone += value
            getStatistic(resourceKind)!!.sizeDone += value
            notifyDashboard()
        }
    }

    /**
     * With the defaults (one item, zero bytes) it only counts a finished item, because
     * ProgressSource has already added that item's bytes. Paths that send data without a progress
     * source pass the item size here instead, as the vcard path does.
     */
    private fun addChunkProgress(resourceKind: ResourceKind, itemsCount: Int = 1, itemsSize: Long = 0) {
        with(progress) {
            getStatistic(resourceKind)!!.apply {
                itemsDone += itemsCount
                sizeDone += itemsSize
            }
            startTime += itemsCount
            notifyDashboard()
        }
    }

    /**
     * Clears only the per-file fields after a file is finished; itemsDone and sizeDone keep their
     * totals.
     */
    private fun resetToIdle(resourceKind: ResourceKind) {
        with(progress) {
            getStatistic(resourceKind)!!.apply {
                state = Statistic.TransferState.IDLE
                message = ""
                itemSizeDone = 0
                itemSizeTotal = 0
            }
            notifyDashboard()
        }
    }

    /**
     * A null size, as when the provider's SIZE column is null, is shown as a total of 0.
     */
    private fun markUploadStarted(resourceKind: ResourceKind, fileName: String, fileSize: Long?) {
        with(progress) {
            getStatistic(resourceKind)!!.apply {
                state = Statistic.TransferState.UPLOAD
                message = fileName
                itemSizeDone = 0
                itemSizeTotal = fileSize ?: 0
            }
            notifyDashboard()
        }
    }

    /**
     * Each chunk needs two requests. createResource registers the chunk's offset and length at uri
     * and returns a body link, and the bytes are then sent to that link. The stream is opened at
     * once and closed when the loop ends or throws.
     */
    private fun uploadStreamInChunks(
        resourceKind: ResourceKind,
        uri: URI,
        enableProgressCallback: Boolean,
        stream: () -> InputStream,
    ) {
        stream().use { streamFrom ->

            // 1 MiB per chunk
            val buffer = ByteArray(1048576)

            // Byte position of the next chunk in the stream. For a 2.5 MiB stream the chunks start
            // at 0, 1048576 and 2097152, with lengths 1048576, 1048576 and 524288.
            var offset = 0L

            while (true) {
                checkInterrupted()

                // A read can fill less than the buffer. Only the bytes actually read are announced
                // and sent, so a short read just makes a shorter chunk.
                val read = streamFrom.read(buffer)

                if (read < 0) {
                    break
                }

                val chunkInfo = MediaResourceMapper.chunkToJson(offset, read)

                val body =
                    backupApi.createResource(uri.toString(), chunkInfo).executeForBody()

                // The response's body entry is a link resolved against the chunks URI.
                val url = uri.resolve(body["body"])

                backupApi.uploadStream(
                        url.toString(),
                        object : c0_2() {

                            // Matches the length announced in chunkInfo, not the buffer size.
                            override fun contentLength(): Long = read.toLong()

                            override fun contentType(): x_2? = getOctetStreamType

                            // Builds a fresh stream over the buffer on every call, so the body can
                            // be written more than once. The buffer is shared by all chunks, so
                            // each upload finishes through executeChecked before the next read
                            // overwrites it.
                            override fun writeTo(sink: f_2) {
                                val source =
                                    ByteArrayInputStream(buffer, 0, read).source()

                                sink.writeAll(
                                    if (enableProgressCallback) {
                                        ProgressSource(resourceKind, source)
                                    } else {
                                        source
                                    },
                                )
                            }
                        },
                    ).executeChecked()

                // Advances only after the chunk upload returned without throwing.
                offset += read
            }
        }
    }

    /**
     * Sends one media file. It reads the name and size, marks the upload as started and sends the
     * content, either in chunks through the entity's chunks link or whole to its content
     * attachment. It then tries to add a thumbnail.
     */
    private fun uploadResource(
        resourceKind: ResourceKind,
        uriData: UriContent,
        uri: URI,
        resourceEntity: BareResourceEntity,
    ) {
        // The last path segment is the fallback name, used when the provider gives no display
        // name.
        var fileName = uriData.uri.lastPathSegment ?: throw IllegalArgumentException("Resource URI is empty")

        var fileSize: Long? = null

        // If the query returns null or an empty cursor, the name keeps its fallback and the size
        // stays null.
        contentResolver
            .query(uriData.uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    if (!cursor.isNull(0)) {
                        fileName = cursor.getString(0)
                    }

                    fileSize =
                        if (cursor.isNull(1)) null else cursor.getLong(1)
                }
            }

        markUploadStarted(resourceKind, fileName, fileSize)

        // Opening is deferred. The chunked path opens the stream at once, while the attachment
        // path opens it only when OkHttp writes the body.
        val stream = {
            contentResolver.openInputStream(uriData.uri) ?: throw FileNotFoundException()
        }

        try {
            if (uriData.uploadAsChunks) {
                val chunksLink =
                    uri.resolve(resourceEntity["chunks"])

                uploadStreamInChunks(resourceKind, chunksLink, true, stream)
            } else {
                uploadAttachment(resourceKind, uri, resourceEntity.content!!, true, stream)
            }
        } catch (t: Throwable) {
            Logger2.error(t, "Error on write content of $fileName with size=$fileSize")
            // An exception whose cause is a FileNotFoundException is unwrapped. syncResources
            // catches FileNotFoundException, so this lets it treat the file as missing; any other
            // throwable propagates unchanged.
            throw if (t.cause is FileNotFoundException) t.cause!! else t
        }

        // Reached only on success. After a failure the statistic stays in UPLOAD state with this
        // file's name.
        resetToIdle(resourceKind)

        // Thumbnail bytes are read fully, then sent without the progress callback, so they add
        // nothing to the sizes. Failures of type Exception are logged and swallowed, so a
        // thumbnail problem does not fail an item whose content is already stored.
        resourceEntity.thumbnail?.let { thumbnail ->
            try {
                val mediaBuffer =
                    when (uriData.type) {
                        ContentKind.MEDIA_PHOTO -> getMiniThumbnailBytes(contentResolver, uriData.uri)
                        ContentKind.MEDIA_VIDEO -> getVideoThumbnailBytes(contentResolver, uriData.uri)
                        else -> throw AssertionError("${uriData.type} doesn't have thumbnails")
                    }

                uploadAttachment(resourceKind, uri, thumbnail, false) {
                    mediaBuffer.inputStream()
                }
            } catch (e: Exception) {
                Logger2.error(e, "Get and Put Thumbnail Exception name=$fileName, size=$fileSize")
            }
        }
    }

    /**
     * contentLength is not overridden, so OkHttp's default of -1 marks the length as unknown. Each
     * writeTo call opens its own stream through the lambda and closes it with use.
     */
    private fun uploadAttachment(
        resourceKind: ResourceKind,
        uri: URI,
        attachment: BareAttachment,
        enableProgressCallback: Boolean,
        stream: () -> InputStream,
    ) {
        val url = uri.resolve(attachment.bodyLink)

        backupApi.uploadStream(
                url.toString(),
                object : c0_2() {

                    override fun contentType(): x_2? = getOctetStreamType

                    override fun writeTo(sink: f_2) {
                        stream().use { input ->
                            val source = input.source()
                            sink.writeAll(
                                if (enableProgressCallback) {
                                    ProgressSource(resourceKind, source)
                                } else {
                                    source
                                },
                            )
                        }
                    }
                },
            ).executeChecked()
    }

    /**
     * Uploads every analyzed item of resourceType, grouped by parent, in slices. The result maps
     * each link name the server returns to a map of resource id to absolute URI, collected across
     * all slices.
     */
    fun <P, T> syncResources(resourceKind: ResourceKind,
                             resourceType: ResourceType,
                             idClass: KClass<T & Any>,
                             parentInfoProviderFn: (List<String>) -> P,
                             parentLinkProviderFn: (P) -> URI,
                             onSliceProcessed: ((List<AddedItem<*>>) -> Unit)? = null): Map<String, Map<String, URI>> {
        val modifiedItems = analyzeResultStorage.getAnalyzedItems(idClass, resourceType)

        val allResources = mutableMapOf<String, MutableMap<String, URI>>()

        // parentInfoProviderFn runs once per item. Items whose parent info is equal share a group
        // and therefore a parent link.
        val groupByParent =
            modifiedItems.groupBy { p -> parentInfoProviderFn(p.parentPath) }

        groupByParent.forEach { (key, value) ->
            value.chunked(128).forEach { bucket ->
                val totalSize = bucket.sumOf { it.totalSize }
                // split the bucket so that each slice carries about 16 MiB of item data
                val sliceCount = maxOf((totalSize + 16_777_216L - 1) / 16_777_216L, 1L)
                // Buckets hold at most 128 items and are split by total size. Example: 128 items
                // of 40 MiB give sliceCount 3 and sliceSize 43, so slices of 43, 43 and 42. A
                // bucket totalling 0 bytes gives one slice of the whole bucket.
                val sliceSize = ((bucket.size + sliceCount - 1) / sliceCount).toInt()
                val slices = bucket.chunked(sliceSize)
                slices.forEach { slice ->
                    checkInterrupted()

                    // Sends each slice item's resource data as one JSON array. The entities in the
                    // response are later matched to items by id.
                    val slicePageLink = toJsonArray(slice.map { it.resourceData })

                    // Called once per slice, so the provider runs again for every slice of the
                    // same parent.
                    val parentLink = parentLinkProviderFn(key)

                    val pageItems =
                        backupApi.fetchResources(parentLink.toString(), slicePageLink).executeForBody()

                    // Each link an entity carries is resolved against the parent link and filed
                    // under its link name. A later entity with the same name and id overwrites the
                    // earlier one.
                    pageItems.forEach { resource ->
                        resource.links?.forEach { (name, link) ->
                            allResources.getOrPut(name) {
                                mutableMapOf()
                            }[resource.id] = parentLink.resolve(link)
                        }
                    }

                    // Items without unstructured data need no upload, so they count as done at
                    // once with their full size.
                    val (emptyItems, nonEmptyItems) = slice.partition { it.unstructuredData.isEmpty() }

                    if (emptyItems.isNotEmpty()) {
                        addChunkProgress(
                            resourceKind,
                            emptyItems.size,
                            emptyItems.sumOf { it.totalSize },
                        )
                    }

                    // Entity ids are strings, so items are looked up by id.toString(). A non-empty
                    // item with no matching entity fails the sync through !!.
                    val resourceEntityById = pageItems.associateBy { it.id }

                    val missingResourceIds = mutableSetOf<String>()

                    nonEmptyItems.forEach { item ->
                        checkInterrupted()

                        val resourceEntity =
                            resourceEntityById[item.id.toString()]!!

                        item.unstructuredData.forEach { itemContentForUpload ->
                            if (itemContentForUpload is StringContent) {
                                // String content replaces the body of the entity's vcard. Since no
                                // progress source is used, the item's whole size is added
                                // afterwards.
                                val vcardUrl = parentLink.resolve(resourceEntity.vcard!!.bodyLink)
                                backupApi.updateStream(vcardUrl.toString(), itemContentForUpload.data).executeChecked()
                                addChunkProgress(resourceKind, itemsSize = item.totalSize)
                            } else if (itemContentForUpload is UriContent) {
                                try {
                                    when (itemContentForUpload.type) {
                                        ContentKind.MEDIA_PHOTO, ContentKind.MEDIA_VIDEO -> {
                                            uploadResource(resourceKind, itemContentForUpload, parentLink, resourceEntity)
                                            addChunkProgress(resourceKind)
                                        }

                                        // A contact photo is sent without byte progress and adds
                                        // no item progress.
                                        ContentKind.CONTACT_PHOTO -> uploadAttachment(resourceKind, parentLink, resourceEntity.image!!, false) {
                                            contentResolver.openInputStream(itemContentForUpload.uri)
                                                ?: throw FileNotFoundException("Input stream couldn't be opened")
                                        }

                                        else -> {
                                        }
                                    }
                                } catch (e: FileNotFoundException) {
                                    // Only FileNotFoundException is handled here. The item is
                                    // marked missing and its server entity gets a delete action
                                    // with an empty JSON object body; any other exception ends the
                                    // whole sync.
                                    Logger2.warn(e, "Data is missing for $item")

                                    missingResourceIds.add(resourceEntity.id)

                                    // autodeletion for missing data
                                    backupApi.createEmptyResource(
                                            parentLink
                                                .resolve(resourceEntity.link)
                                                .resolve("?action=delete")
                                                .toString(),
                                            l_2(),
                                        ).executeChecked()
                                }
                            }
                        }
                    }

                    // Maps every returned entity id to its link relative to normalizedSliceUrl, or
                    // to null when its data was missing.
                    val sliceUpdateInfo =
                        pageItems.associate { resourceEntity ->
                            val itemLink =
                                if (resourceEntity.id in missingResourceIds) {
                                    null
                                } else {
                                    relativeItemLink(normalizedSliceUrl, parentLink, resourceEntity.link)
                                }

                            resourceEntity.id to itemLink
                        }

                    // Completion is requested only for entities whose data was not missing. The
                    // request is skipped when none remain.
                    val completedResources =
                        (sliceUpdateInfo.keys - missingResourceIds)
                            .map { ResourceId(it) }

                    if (completedResources.isNotEmpty()) {
                        backupApi.performAction(
                                parentLink.toString(),
                                "complete",
                                completedResources,
                            ).executeChecked()
                    }

                    // missingResourceIds holds only strings, so each item id is compared by its
                    // string form, the same key used to look up its entity.
                    val sliceIdsForSuccessfulResult = slice.filter { it.id.toString() !in missingResourceIds }

                    // Only non-null links are stored, and the size counts only the slice items
                    // that were not missing.
                    analyzeResultStorage.saveServerItemIds(
                        resourceType,
                        sliceUpdateInfo.filterValues { it != null },
                        sliceIdsForSuccessfulResult.sumOf { it.totalSize },
                    )

                    // Runs after the slice is stored and receives the whole slice, missing items
                    // included.
                    onSliceProcessed?.invoke(slice)
                }
            }
        }

        return allResources
    }

    /**
     * Sends a delete action for each item the analysis marked as deleted. It then records every
     * such id with a null server link and a size of 0.
     */
    fun <T> deleteMissingResources(resourceKind: ResourceKind, resourceType: ResourceType, idClass: KClass<T & Any>) {
        val missingItems = analyzeResultStorage.getDeletedItems(idClass, resourceType)

        missingItems.forEach { item ->
            checkInterrupted()

            // The item's stored server id is resolved against normalizedSliceUrl to build its
            // delete link.
            val deleteUrl =
                resolveItemUrl(
                        normalizedSliceUrl,
                        item.serverItemId,
                    ).resolve("?action=delete")
            backupApi.createEmptyResource(deleteUrl.toString(), l_2()).executeChecked()
            addChunkProgress(resourceKind)
        }

        // Storage is updated once, after all deletes. If one delete throws, no id from this call
        // is recorded.
        analyzeResultStorage.saveServerItemIds(
            resourceType,
            missingItems.associate { it.id to null },
            0,
        )
    }

    /**
     * Uploads run before deletes. The link map returned by syncResources is not kept.
     */
    fun <P, T> syncAll(resourceKind: ResourceKind,
                       resourceType: ResourceType,
                       idClass: KClass<T & Any>,
                       parentInfoProvider: (List<String>) -> P,
                       parentLinkProvider: (P) -> URI,
                       onSliceProcessed: ((List<AddedItem<*>>) -> Unit)? = null) {
        syncResources(resourceKind, resourceType, idClass, parentInfoProvider, parentLinkProvider, onSliceProcessed)
        deleteMissingResources(resourceKind, resourceType, idClass)
    }

    /**
     * Deletes each device resource whose named links all return an empty data array.
     */
    fun deleteResourcesByLinks(normalizedDeviceUrl: URI, resourceLinks: List<String>) {
        val itemsWithoutResources = mutableListOf<BareResourceEntity>()

        forEachPage(
            normalizedDeviceUrl,
            { url ->
                browsingApi.getBareResources(url.toString(), false).executeForBody()
            },
            {
                // Sends one request per link name and stops at the first link with data. When
                // resourceLinks is empty, all is true for every item, so every item is selected.
                it.forEach { item ->
                    if (
                        resourceLinks.all {
                            isEmptyDataArray(
                                browsingApi.getRawResponse(normalizedDeviceUrl.resolve(item[it]).toString(), false).executeForBody(),
                            )
                        }
                    ) {
                        itemsWithoutResources.add(item)
                    }
                }
            },
        )

        // Deletes start only after every page has been read.
        itemsWithoutResources.forEach {
            backupApi.createEmptyResource(
                    normalizedDeviceUrl.resolve(it.link).resolve("?action=delete").toString(),
                    l_2(),
                ).executeChecked()
        }
    }
}
