/*
 * Restores archived items onto the device or, in the totals stage, only counts them into the
 * progress statistics. `restore` takes desktop archive items and saves them as media files.
 * `restoreRecursively` takes cloud archive paths grouped by entity kind and sends them through
 * `restoreInBatches` and `restoreBatch`, which pick a per-kind method by the kind of each batch's
 * first item. Each per-kind method parses metadata, drops duplicates, writes to the content
 * providers or storage, and counts outcomes through `reportProgress`. State lasts across batches:
 * `mapsByType` carries archived calendar and group ids to local ids, so calendars must precede
 * events and groups precede contacts, while `clearedCalendarIds` and `rootFolders` keep
 * per-operation choices.
 */
package app.restore2

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.provider.CalendarContract
import app.archive.CloudArchiveCache
import app.attendee.CalendarEventLoader
import app.attendee.CalendarRepository
import app.attendee.CalendarResource
import app.attendee.QueryArgs
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.domain.exception.ItemRestoreException
import com.ralrorel.mobile.domain.exception.OutOfFreeSpaceException
import com.ralrorel.mobile.domain.exception.RestoreException
import com.ralrorel.mobile.domain.serialization.ParseException
import com.ralrorel.mobile.domain.serialization.wrm.parseCalendar
import com.ralrorel.mobile.domain.serialization.wrm.parseEvent
import com.ralrorel.mobile.domain.serialization.wrm.ContactMapper
import com.ralrorel.mobile.domain.serialization.wrm.MediaResourceMapper
import com.ralrorel.mobile.domain.serialization.wrm.MessageMapper
import com.ralrorel.mobile.providers.util.ResourceRetrievalException
import app.contacts2.ContactResource
import app.contacts2.ContactStore
import app.contacts2.GroupResource
import app.contacts2.GroupStore
import app.database.cursor.collectToList
import app.database.cursor.uniqueName
import app.backup.dashboard.BackupDashboard
import app.backup.dashboard.BackupProgress
import app.backup.dashboard.Statistic
import app.backup.dashboard.Statistic.ResourceSource
import logging.Logger
import app.messages.threads.SmsLoader
import app.messages.threads.SmsResource
import app.model.ResourceKind
import app.remote.BaseResource
import app.remote.RemoteItem
import app.remote.ContactItem
import app.remote.EntityKind
import app.remote.EventResource
import app.remote.MediaResource
import app.remote.ResourcePath
import app.remote.ThreadEntity
import restore.RestoreReport
import app.backup.model3.BackupRepository
import desktop.archive.DesktopFile
import app.backup.model3.ItemId
import app.backup.model3.MediaKind
import app.backup.model3.Identifiable
import app.archive2.DestinationSettingsState
import app.media2.MediaStoreItem as Media
import app.media2.MediaFileSaver
import app.media2.MediaRoot as Root
import app.media2.listRoots
import java.io.File
import java.io.FilterInputStream
import java.io.InputStream
import java.text.DateFormat
import java.util.Date
import java.util.EnumMap
import java.util.LinkedList

/**
 * `operationType` decides whether items are written or only counted. `skipDuplicates` changes how
 * groups, contacts and media target paths are handled.
 */
class RestoreOperation(
    private val archiveCache: CloudArchiveCache,
    private val desktopArchiveCache: BackupRepository,
    private val context: Context,
    private val operationType: RestoreStage,
    private val skipDuplicates: Boolean,
    private val dashboard: BackupDashboard,
    private val progress: BackupProgress,
    private val settingsInteractor: DestinationSettingsState
) {
    /**
     * Only `reportProgress` changes these three counters, and `summary` reads them.
     */
    private var skippedCount = 0
    private var restoredCount = 0
    private var failedCount = 0
    private val contentResolver: ContentResolver = this.context.contentResolver
    /**
     * For each entity kind, this maps an archived resource id to the local row id it became.
     * `restoreCalendars` and `restoreContactGroups` each install a new map for their kind on every
     * call. `restoreEvents` and `restoreContacts` read those maps to rewrite references.
     */
    private val mapsByType: MutableMap<EntityKind, MutableMap<String, Long>> =
        EnumMap<EntityKind, MutableMap<String, Long>>(
            EntityKind::class.java
        )
    /**
     * Collects the absolute paths of saved media files from both desktop and mobile restores, and
     * is handed to the report by `summary`.
     */
    private val restoredFilePaths: MutableList<String> = LinkedList<String>()
    // The calendars whose events this restore has already cleared, so a later batch keeps the events
    // that an earlier one inserted.
    private val clearedCalendarIds: MutableSet<Long> = HashSet<Long>()
    /**
     * Caches the restore subfolder chosen for each storage root for the whole operation. A later
     * batch therefore reuses the folder, including any timestamp, picked when that root was first
     * seen.
     */
    private val rootFolders: MutableMap<Root, File> =
        LinkedHashMap<Root, File>()

    /**
     * Builds a new report from the current counters on every read, so it can be read mid-restore.
     */
    val summary: RestoreReport get() {
        val restoredCount = this.restoredCount
        val skippedCount = this.skippedCount
        val failedCount = this.failedCount
        val report = RestoreReport(restoredCount, skippedCount, failedCount)
        report.restoredFilePaths = this.restoredFilePaths
        return report
    }

    /**
     * Ids that the desktop archive cache can't resolve are dropped without a warning. Any stage
     * other than RESTORE and TOTALS_CALCULATION does nothing.
     */
    fun restore(ids: Set<ItemId>) {
        val desktopFiles: MutableList<Identifiable> = ArrayList()
        val iterator = ids.iterator()
        while (iterator.hasNext()) {
            val id = iterator.next()
            val item = this.desktopArchiveCache.getItem(id, false)
            if (item != null) {
                desktopFiles.add(item)
            }
        }
        Logger.info("operationType=" + this.operationType + ", desktopFiles=" + desktopFiles)
        when (this.operationType) {
            RestoreStage.RESTORE -> this.restoreDesktopFiles(desktopFiles)
            RestoreStage.TOTALS_CALCULATION -> this.countDesktopPhotos(desktopFiles)
            else -> {}
        }
    }

    /**
     * Kinds are visited in the order of `restorableTypeList`, and kinds missing from the map are
     * ignored. This order is what lets calendars and groups fill `mapsByType` before events and
     * contacts need it.
     */
    fun restoreRecursively(recursivelyRestoredItemIdMap: Map<EntityKind, Set<ResourcePath>>) {
        val restoredTypes = restorableTypeList
            .mapNotNull { type -> recursivelyRestoredItemIdMap[type] }

        // Skip empty sets
        val iterator = restoredTypes.filter { set -> !set.isEmpty() }.iterator()

        while (iterator.hasNext()) {
            val restoredItemIds = iterator.next()

            // Check if the restore process can be continued
            checkCancelled()

            // Preload the parent threads of the resources to look the resources up with fewer queries
            val preloadedLooseItems: Map<ResourcePath, ThreadEntity> =
                this.fetchParentResources(restoredItemIds)

            // Restore all the resources (including looked up in parent threads)
            val resourcesSequence = restoredItemIds.asSequence()
            // The sequence is lazy, so lookups happen as `restoreInBatches` pulls each chunk of
            // 500. Lookup and restore therefore interleave instead of loading every item first.
            val dataResources: Sequence<RemoteItem> = resourcesSequence.mapNotNull { resourceId ->
                checkCancelled()

                // Use a preloaded resource, if possible
                var item = preloadedLooseItems[resourceId.parent!!]
                    ?.getItem(resourceId, false)

                // Fall back on the archive cache
                if (item == null) {
                    item = this.archiveCache.getItem(resourceId, false)
                }

                // Resource not found
                if (item == null) {
                    this.dashboard.onWarning(
                        ItemRestoreException(
                            resourceId,
                            "Couldn't find resource $resourceId"
                        )
                    )
                }

                // A found item that is not a `RemoteItem` is dropped here without a warning. Only
                // items that were not found at all are reported.
                item as? RemoteItem
            }

            this.restoreInBatches(dataResources)
        }
    }

    /**
     * Collects the distinct parents of the given paths. If the first parent's kind is restorable,
     * it loads every parent as a `ThreadEntity`, restores them in chunks of 500, and returns them
     * keyed by their own id so children can be looked up inside them. Only the first parent's kind
     * is checked, so all paths in one call are expected to share a parent kind.
     */
    private fun fetchParentResources(idsForType: Iterable<ResourcePath>): Map<ResourcePath, ThreadEntity> {
        val parents: MutableList<ResourcePath> = ArrayList<ResourcePath>()

        val iterator = idsForType.iterator()
        while (iterator.hasNext()) {
            val path = iterator.next()
            path.parent?.let { parents.add(it) }
        }

        // The set ensures each parent is loaded and restored once, even when many children share
        // it.
        val list = parents.toSet()

        if (list.firstOrNull()?.lastEntityType in restorableTypeSet) {
            // Parents missing from the cache, or not of the thread type, are dropped, and their
            // children fall back on the cache lookup in `restoreRecursively`.
            val listResource = list.mapNotNull { archiveCache.getItem(it, false) as? ThreadEntity }

            listResource.chunked(500).forEach { restoreBatch(it) }

            return listResource.associateBy { it.itemId }
        } else {
            return emptyMap()
        }
    }

    /**
     * Counts each desktop file as one Photos item from the DESKTOP source. It adds the file size
     * to `sizeTotal` and raises `endTime` by one per file. The dashboard is notified once, after
     * the loop.
     */
    private fun countDesktopPhotos(desktopFiles: List<Identifiable>) {
        val iterator = desktopFiles.iterator()

        while (iterator.hasNext()) {
            // Every item must be a `DesktopFile`, because the cast throws for any other type.
            val file = iterator.next() as DesktopFile

            this.progress.endTime = this.progress.endTime + 1
            val statistic =
                this.progress.getOrCreateStatistic(
                    ResourceKind.Photos, {
                        Statistic(
                            ResourceKind.Photos,
                            this.progress,
                            ResourceSource.DESKTOP
                        )
                    })
            statistic.itemsTotal = statistic.itemsTotal + 1L
            statistic.sizeTotal = statistic.sizeTotal + file.getSize()
        }

        this.progress.notifyDashboard()
    }

    private fun restoreDesktopFiles(desktopFiles: List<Identifiable>) {

        // Creating fake root
        val root = Root(File(""), false)

        // Pairs each desktop file with the media item built from it, keeping the order of
        // `desktopFiles`.
        val fake = ArrayList<Pair<Media, DesktopFile>>(desktopFiles.size).apply {
            desktopFiles.forEach {
                val desktopFile = it as DesktopFile
                this += MediaResourceMapper.fromDesktopFile(root, desktopFile) to desktopFile
            }
        }
        Logger.info("Medias=$fake")
        // When the archive name and password settings are set, they are parsed into the two URIs
        // handed to `saveMedia`. When a setting is null, its URI stays null.
        val archiveName = settingsInteractor.archiveName
        val archiveUri: Uri? =
            if (archiveName != null) Uri.parse(archiveName) else null


        val deviceId = settingsInteractor.password
        val deviceUri: Uri? =
            if (deviceId != null) Uri.parse(deviceId) else null


        // Files are saved one after another. The result for each file is either the saved absolute
        // path or the caught exception, and later steps tell them apart by checking for `String`.
        val coercedResult = fake.map { (item, desktopFile) ->
            checkCancelled()
            val result: Any = try {
                Logger.debug("Media prepare to save from=${item.id}")
                val resourceKind = item.itemType.resourceKind
                // The stream is closed by `use` whether saving succeeds or throws. The wrapper
                // adds the bytes read to the Photos or Videos statistic under the DESKTOP source.
                desktopFile.openStream().use { stream ->
                    MediaFileSaver.saveMedia(
                        context,
                        item,
                        ProgressInputStream(
                            inputStream = stream,
                            resourceKind = resourceKind,
                            resourceSource = ResourceSource.DESKTOP,
                            progress = progress,
                        ),
                        deviceUri,
                        archiveUri,
                        null,
                        null,
                        spaceChecker,
                    )
                }.let { (file, _) ->
                    reportProgress(
                        resourceKind = resourceKind,
                        source = ResourceSource.DESKTOP,
                        count = 1,
                        result = RestoreResult.RESTORED
                    )
                    Logger.debug("Media saved to=${file.absolutePath}")
                    file.absolutePath
                }
            } catch (e: Exception) {
                // A cancel (the interrupt OS.stopRestore sends) or a lack of free space ends the whole restore, and any
                // other failure is warned and counted as failed, as in restoreMedia.
                if (e is InterruptedException || e is OutOfFreeSpaceException) throw e
                Logger.error("Desktop download error $e")
                dashboard.onWarning(ItemRestoreException(desktopFile.itemId, "Couldn't save the desktop file " + desktopFile.id, e))
                reportProgress(item.itemType.resourceKind, ResourceSource.DESKTOP, 1, RestoreResult.FAILED)
                e
            }
            desktopFile to result
        }

        // Only successful saves are recorded and scanned. Failed files have already been warned
        // about and counted as failed.
        restoredFilePaths.addAll(coercedResult.mapNotNull { it.second as? String })

        // Asks the platform media scanner to index the new files so they show up in media apps.
        MediaScannerConnection.scanFile(
            context,
            coercedResult.mapNotNull { it.second as? String }.toTypedArray(),
            null, null
        )

    }

    /**
     * Splits the items into chunks of 500, so 1200 items become batches of 500, 500 and 200.
     * Because the chunking is lazy, each chunk is looked up only when it is restored.
     */
    fun restoreInBatches(dataResources: Sequence<RemoteItem>) {
        return dataResources
            .chunked(500)
            .forEach { batch ->
                // Restore the top level resources at first
                this.restoreBatch(batch)

                // Restore the nested resources of the threads in batches as well
                if (batch.firstOrNull() is ThreadEntity) {
                    batch
                        .asSequence()
                        .flatMap { (it as ThreadEntity).observeItems(false) }
                        .flatten()
                        .chunked(500)
                        .forEach(this::restoreBatch)
                }
            }
    }

    /**
     * All items in a batch are assumed to share the first item's kind, and the first item must be
     * a `BaseResource` or the cast throws. A kind that can't be restored raises an
     * `AssertionError` in both stages. Any other stage ignores the batch.
     */
    private fun restoreBatch(batch: Collection<RemoteItem>) {
        // Check if the restore process is interrupted
        checkCancelled()

        if (batch.isEmpty()) {
            return
        }

        val type = (batch.first() as BaseResource).entityType
        when (this.operationType) {
            RestoreStage.RESTORE -> when (type) {
                EntityKind.CONTACT_GROUP -> this.restoreContactGroups(batch)
                EntityKind.CONTACT -> this.restoreContacts(batch)
                EntityKind.MESSAGE -> this.restoreMessages(batch)
                // Threads are containers only, so nothing is written for them, and their messages
                // arrive in their own batches.
                EntityKind.MESSAGE_THREAD -> {}
                EntityKind.CALENDAR -> this.restoreCalendars(batch)
                EntityKind.EVENT -> this.restoreEvents(batch)
                EntityKind.MEDIA -> this.restoreMedia(batch)
                else -> throw AssertionError("Type " + type + " can't be restored")
            }

            // `endTime` grows by the batch size. Each item adds one to its kind's `itemsTotal` and
            // its `version` to `sizeTotal`. Threads, too, count as Messages items here.
            RestoreStage.TOTALS_CALCULATION -> {
                this.progress.endTime = this.progress.endTime + batch.size
                val iterator = batch.iterator()

                while (iterator.hasNext()) {
                    val item = iterator.next()
                    val kind = when (type) {
                        EntityKind.CONTACT_GROUP,
                        EntityKind.CONTACT,
                            -> ResourceKind.Contacts

                        EntityKind.MESSAGE,
                        EntityKind.MESSAGE_THREAD,
                            -> ResourceKind.Messages

                        EntityKind.CALENDAR,
                        EntityKind.EVENT,
                            -> ResourceKind.Calendars

                        // Media are split into Photos and Videos by their media kind, so they get
                        // separate statistics.
                        EntityKind.MEDIA -> {
                            if (item !is MediaResource) {
                                throw AssertionError("Media entity must be a media resource, was: " + item.javaClass)
                            }
                            when (item.mediaKind) {
                                MediaKind.PHOTOS -> ResourceKind.Photos
                                MediaKind.VIDEOS -> ResourceKind.Videos
                            }
                        }

                        else -> throw AssertionError("Type " + type + " can't be restored")
                    }

                    val statistic =
                        this.progress.getOrCreateStatistic(
                            kind,
                            { Statistic(kind, this.progress) })
                    statistic.itemsTotal = statistic.itemsTotal + 1L
                    statistic.sizeTotal = statistic.sizeTotal + item.version
                }
            }

            else -> {}
        }
    }

    /**
     * Parse failures are counted and warned one by one. The parsed messages are then compared by
     * equality with all messages already on the device, and that happens on every batch whether or
     * not `skipDuplicates` is set. For example, with 10 parsed and 3 already present, 3 are
     * skipped and 7 are written, and if 2 of those fail, 5 count as restored and 2 as failed.
     */
    private fun restoreMessages(messages: Collection<RemoteItem>) {
        val resultsByResourceId = messages.mapNotNull { sourceResource ->
            val resource: SmsResource? =
                try {
                    MessageMapper.toMessageResource(sourceResource.metadata)
                } catch (e: ParseException) {
                    this.reportProgress(
                        resourceKind = ResourceKind.Messages,
                        source = ResourceSource.MOBILE,
                        count = 1,
                        result = RestoreResult.FAILED
                    )

                    this.dashboard.onWarning(
                        ItemRestoreException(
                            sourceResource.itemId,
                            "Couldn't parse the resource (" + sourceResource.javaClass + ": " + sourceResource.id + ")",
                            e
                        )
                    )
                    null
                }

            resource?.let { it to sourceResource }
        }.toMap()
        val _smsLoader = SmsLoader
        // Every message on the device is loaded once per batch of up to 500.
        val existingMessageResults = _smsLoader.openIterator(this.context).collectToList()
        val restorableResults = resultsByResourceId.keys.toSet()
        val processedMessages = restorableResults.minus(existingMessageResults.toSet())
        // Only messages that parsed count toward the skipped total, because parse failures were
        // already counted as failed.
        val skipped = resultsByResourceId.size - processedMessages.size
        this.reportProgress(
            ResourceKind.Messages,
            ResourceSource.MOBILE,
            skipped,
            RestoreResult.SKIPPED
        )
        // `processedMessages` contains only messages not already on the device.
        val _result = _smsLoader.restoreMessages(this.contentResolver, processedMessages)

        val failedResources = _result.failedResources
        val exceptions = _result.exceptions
        this.saveFailures(failedResources, exceptions, resultsByResourceId)
        this.reportProgress(
            ResourceKind.Messages,
            ResourceSource.MOBILE,
            processedMessages.size - failedResources.size,
            RestoreResult.RESTORED
        )
        this.reportProgress(
            ResourceKind.Messages,
            ResourceSource.MOBILE,
            failedResources.size,
            RestoreResult.FAILED
        )
    }

    /**
     * Turns failed results back into the archived item ids through `resourcesByResult` and raises
     * one warning that lists all of them. The warning's cause is the first exception, if there is
     * one. Every failed result must be a key of the map, or `getValue` throws. Nothing is warned
     * when there are no failures.
     */
    private fun <T : Any, R : Identifiable> saveFailures(
        failedResources: Collection<T>,
        exceptions: List<Exception>,
        resourcesByResult: Map<T, R>
    ) {
        if (failedResources.isEmpty()) {
            Logger.info("No failed resources while restoring")
        } else {
            Logger.info("Failed resources while restoring: " + failedResources.size + ". Exceptions:")
            exceptions.forEach {
                Logger.info("Exception message: " + it.message)
            }

            val resourceIds = ArrayList<ItemId>(failedResources.size)
            val iterator = failedResources.iterator()

            while (iterator.hasNext()) {
                val result = iterator.next()

                resourceIds.add(resourcesByResult.getValue(result).itemId)
            }

            val exc = ItemRestoreException(
                resourceIds,
                "Couldn't save some resources (" + failedResources.first().javaClass + ")",
                exceptions.firstOrNull()
            )
            this.dashboard.onWarning(exc)
        }
    }

    /**
     * First pass: parse each calendar, and if a local calendar already has the same account name,
     * type and owner, map the archived id to it without inserting. Second pass: insert the
     * remaining calendars under owner labels that are unique among local accounts, and record
     * their new ids. Each call replaces the calendar id map, and events are remapped through it.
     */
    private fun restoreCalendars(calendars: Collection<RemoteItem>) {
        val calendarResourceIdsMap: MutableMap<String, Long> = mutableMapOf()
        this.mapsByType[EntityKind.CALENDAR] = calendarResourceIdsMap
        val _calendarRepository = CalendarRepository
        // This set grows as labels are used, so two calendars in the same batch with the same
        // owner still get different labels.
        val existingAccountsLabels =
            _calendarRepository.getLocalAccountNames(this.contentResolver).toMutableSet()
        val resultsByResourceId = mutableListOf<Pair<CalendarResource, RemoteItem>>()
        calendars.forEachIndexed { index, sourceResource ->
            checkCancelled()
            val kind = ResourceKind.Calendars

            val value = try {
                parseCalendar(sourceResource.metadata)
            } catch (e: ParseException) {
                this.reportProgress(
                    resourceKind = kind,
                    source = ResourceSource.MOBILE,
                    count = 1,
                    result = RestoreResult.FAILED
                )
                this.dashboard.onWarning(
                    ItemRestoreException(
                        sourceResource.itemId,
                        "Couldn't parse the resource (" + sourceResource.javaClass + ": " + sourceResource.id + ")",
                        e
                    )
                )
                null
            }
            val resource = when (value) {
                null -> null

                else -> {

                    // Check if there is a local calendar with such an account
                    // Store the resource for further processing if there seems to be no duplicate
                    // Otherwise store the original resource id / calendar id mapping - the events can use it
                    val existingCalendar = try {

                        // Matches only on account name, account type and owner together. A
                        // calendar that shares just one of them is inserted as a new calendar.
                        val queryArgs = QueryArgs(
                            "account_name = ? AND account_type = ? AND ownerAccount = ?",
                            arrayOf(
                                value.accountName,
                                value.accountType,
                                value.ownerAccount2
                            )
                        )
                        val query =
                            CalendarRepository.queryCalendars(this.contentResolver, queryArgs)

                        query.firstOrNull()
                    } catch (throwable: ResourceRetrievalException) {
                        dashboard.onWarning(
                            ItemRestoreException(
                                calendars.map(RemoteItem::itemId),
                                "Couldn't access calendars during restoring"
                            )
                        )
                        this.reportProgress(
                            ResourceKind.Calendars,
                            ResourceSource.MOBILE,
                            calendars.size - index,
                            RestoreResult.FAILED,
                        )
                        // `forEachIndexed` is inline, so this `return` leaves `restoreCalendars`
                        // itself, and the insert pass never runs for this batch.
                        return
                    }
                    when (existingCalendar) {
                        null -> value

                        else -> {
                            // Reusing the local calendar's id lets this batch's events land in the
                            // calendar that already exists.
                            calendarResourceIdsMap[sourceResource.id] = existingCalendar.id
                            this.reportProgress(
                                ResourceKind.Calendars,
                                ResourceSource.MOBILE,
                                1,
                                RestoreResult.RESTORED
                            )
                            null
                        }
                    }
                }
            }

            resource?.to(sourceResource)?.let(resultsByResourceId::add)
        }

        resultsByResourceId.forEach { (value, sourceResource) ->
            checkCancelled()
            val resourceId = sourceResource.id
            // A label already in use is replaced by the result of `uniqueName`, which is checked
            // against the same set. The chosen label is then added to the set for the calendars
            // that follow.
            val uniqueLabel =
                value.ownerAccount2.let { label ->
                    when (label) {
                        in existingAccountsLabels ->
                            uniqueName(label, existingAccountsLabels)

                        else -> label
                    }
                }
                    .also {
                        existingAccountsLabels += it
                    }
            try {
                val contentValues = CalendarRepository.insertCalendar(
                    contentResolver,
                    value.matchMe(uniqueLabel),
                )
                // The id of the inserted row is read from the returned values, so events can be
                // pointed at the new calendar.
                calendarResourceIdsMap[resourceId] = contentValues.getAsLong(CalendarContract.Calendars._ID)
            } catch (exc: Exception) {
                dashboard.onWarning(
                    ItemRestoreException(
                        sourceResource.itemId,
                        "Couldn't save calendar $resourceId",
                        exc,
                    )
                )
            }

            this.reportProgress(
                ResourceKind.Calendars,
                ResourceSource.MOBILE,
                1,
                RestoreResult.RESTORED
            )
        }
    }

    /**
     * Parses the groups and gives each a title unused both on the device and earlier in the batch.
     * With `skipDuplicates`, groups equal to existing ones are mapped to the existing ids instead
     * of being inserted. The rest are inserted, and the mapping from old id to new id is installed
     * for `restoreContacts`.
     */
    private fun restoreContactGroups(groups: Collection<RemoteItem>) {
        // The cursor of existing groups is closed by `use` once the titles are read, and groups
        // without a title are left out.
        val groupLabels: MutableSet<String> =
            GroupStore.loadTitles(this.contentResolver).use { existingGroups ->
                existingGroups.asSequence().mapNotNull(GroupResource::title).toMutableSet()
            }
        val mappedValue = groups.mapNotNull { sourceResource ->
            val value = try {
                // The unchecked cast throws only when the map is used with other key types. The
                // parser is assumed to accept a `Map<String, Any>`.
                com.ralrorel.mobile.domain.serialization.wrm.fromMetadata(
                    sourceResource.metadata as Map<String, Any>
                )
            } catch (e: ParseException) {
                this.reportProgress(
                    ResourceKind.Contacts,
                    ResourceSource.MOBILE,
                    1,
                    RestoreResult.FAILED
                )
                this.dashboard.onWarning(
                    ItemRestoreException(
                        sourceResource.itemId,
                        "Couldn't parse the resource (" + sourceResource.javaClass + ": " + sourceResource.id + ")",
                        e
                    )
                )
                null
            }
            // A titled group whose title already exists gets a unique title from `uniqueName`.
            // Each title kept or chosen is added to `groupLabels`, so later groups in the batch
            // avoid it too.
            val resource = value?.let { result ->

                // Give the group a unique title
                result.let { res ->
                    when (val title = res.title) {
                        null -> res
                        in groupLabels -> res.withTitle(uniqueName(title, groupLabels))
                        else -> res
                    }
                }.also { updated ->
                    updated.title?.let(groupLabels::add)
                }

            }

            resource?.to(sourceResource)
        }

        val resourcesByResult = mappedValue.map { it.first }
        val `groupResourceIds`: Collection<RemoteItem> = mappedValue.map { it.second }
        val validationResult: MutableMap<String, Long> = mutableMapOf()

        val freshGroups = if (this.skipDuplicates) {
            // Make sure the groups do not exist in the contact storage

            GroupStore.loadAll(this.context).collectToList().let { existingGroups ->
                val existingGroupIdMap = existingGroups.associate { it to it.id }

                // Map the old resource ids of the groups that already exist to the existing group ids
                // to assign the existing groups to imported contacts
                val duplicateGroups = resourcesByResult.intersect(existingGroups)
                duplicateGroups.associate {
                    // Keys are the archived group ids as strings. `restoreContacts` later converts
                    // them with `toLong`, so they must be numeric.
                    it.id.toString() to existingGroupIdMap.getValue(it)
                }.let(validationResult::putAll)

                // Restore only groups that do not yet exist
                (resourcesByResult - duplicateGroups)
                    .also {
                        this.reportProgress(
                            ResourceKind.Contacts,
                            ResourceSource.MOBILE,
                            duplicateGroups.size,
                            RestoreResult.SKIPPED,
                        )
                    }
            }
        } else {
            resourcesByResult
        }

        val saveResult = try {
            GroupStore.insertGroups(
                this.contentResolver,
                freshGroups,
            )
        } catch (exc: Exception) {
            // On an insert failure, every group meant for insertion counts as failed. The method
            // returns before installing a map, so contacts in this operation are not remapped
            // through this batch's groups.
            this.reportProgress(
                ResourceKind.Contacts,
                ResourceSource.MOBILE,
                freshGroups.size,
                RestoreResult.FAILED,
            )
            this.dashboard.onWarning(
                ItemRestoreException(
                    groupResourceIds.map(RemoteItem::itemId),
                    "Couldn't restore groups",
                    exc
                )
            )
            return
        }

        // Map the old id of each group against the id of the inserted group
        freshGroups
            .zip(saveResult)
            .associate { (group, uri) -> group.id.toString() to ContentUris.parseId(uri) }
            .let(validationResult::putAll)

        // Installing the map replaces any map from an earlier group batch.
        this.mapsByType[EntityKind.CONTACT_GROUP] = validationResult
        this.reportProgress(
            ResourceKind.Contacts,
            ResourceSource.MOBILE,
            freshGroups.size,
            RestoreResult.RESTORED
        )
    }

    /**
     * Parses contacts with their archived group ids, then rewrites those ids to local ones when a
     * group map exists. With `skipDuplicates`, contacts equal to active device contacts are
     * skipped. Otherwise, every contact is put into a single new group created for its account.
     * After insertion, each saved contact gets its archived stream copied into it, and a copy
     * failure is only logged.
     */
    private fun restoreContacts(contacts: Collection<RemoteItem>) {
        Logger.info("Contacts-Equality Starting to restore contacts with skipDuplicates: [$skipDuplicates]")
        // The id strings stored by `restoreContactGroups` become `Long` keys here, and a
        // non-numeric key throws.
        val groupIdMap = this.mapsByType[EntityKind.CONTACT_GROUP]?.mapKeys {
            it.key.toLong()
        }
        val resultsByResourceId: MutableMap<ContactResource, RemoteItem> =
            mutableListOf<Pair<ContactResource, RemoteItem>>().apply {
                contacts.forEach { sourceResource ->
                    val value = try {
                        val meta = sourceResource.metadata as Map<String, Any>
                        com.ralrorel.mobile.domain.serialization.wrm.fromMetadata(
                            meta,
                            (sourceResource as ContactItem).groupIds
                        )
                    } catch (e: ParseException) {
                        this@RestoreOperation.reportProgress(
                            resourceKind = ResourceKind.Contacts,
                            source = ResourceSource.MOBILE,
                            count = 1,
                            result = RestoreResult.FAILED
                        )
                        this@RestoreOperation.dashboard.onWarning(
                            ItemRestoreException(
                                sourceResource.itemId,
                                "Couldn't parse the resource (" + sourceResource.javaClass + ": " + sourceResource.id + ")",
                                e
                            )
                        )
                        null
                    }

                    val pair = value?.let {
                        var contact = it
                        if (groupIdMap != null) {
                            // A null result means nothing was replaced, and the parsed contact is
                            // kept unchanged.
                            val updatedContactMetadata = contact.withGroupIdReplacements(groupIdMap)
                            if (updatedContactMetadata != null) {
                                contact = updatedContactMetadata
                            }
                        }

                        contact to sourceResource
                    }

                    pair?.let(this::add)
                }
            }
                .toMap()
                .toMutableMap()
        val processedContacts: Collection<ContactResource> = if (this.skipDuplicates) {
            val contentResolver = this.context.contentResolver
            val existingContacts = ContactStore.loadActive(contentResolver, false).collectToList()
            // Duplicates are removed with set subtraction, which relies on the contact's own
            // equality. Skipped equals parsed minus remaining, so 500 parsed with 480 left reports
            // 20 skipped.
            resultsByResourceId.keys.minus(existingContacts)
                .also {
                    Logger.info("Contacts-Equality PRINT BACKUP CONTACTS")
                    resultsByResourceId.keys.forEach { item ->
                        Logger.info("Contacts-Equality [BACKUP] contact:\n ${item.describeComparison()}")
                    }

                    existingContacts.forEach { item ->
                        Logger.info("Contacts-Equality [EXISTING] contact:\n ${item.describeComparison()}")
                    }
                    this.reportProgress(
                        ResourceKind.Contacts,
                        ResourceSource.MOBILE,
                        resultsByResourceId.size - it.size,
                        RestoreResult.SKIPPED,
                    )
                }
        } else {
            // Place the restored contacts in a new group per account
            val groupTitle =
                context
                    .getString(
                        R.string.restored_contacts_group_name,
                        DateFormat.getDateTimeInstance(
                            /* dateStyle = */ DateFormat.MEDIUM,
                            /* timeStyle = */ DateFormat.MEDIUM,
                        ).format(Date())
                    )
            // One group is created per distinct account name, account type and data set. For
            // example, contacts from two accounts produce two new groups, and the linked set keeps
            // first-seen order.
            val newGroups = resultsByResourceId
                .keys
                .mapTo(LinkedHashSet()) { resource ->
                    Triple(
                        first = resource.accountName,
                        second = resource.accountType,
                        third = resource.dataSet
                    )
                }
                .map { (accountName, accountType, dataSet) ->
                    GroupResource(ContentValues().also { values ->
                        values.put("title", groupTitle)
                        values.put("account_name", accountName)
                        values.put("account_type", accountType)
                        values.put("data_set", dataSet)
                    })
                }
            // Pairs each returned URI with the group at the same index, and relies on the inserted
            // groups coming back in input order.
            val rootResourceGroup = GroupStore.insertGroups(
                this.contentResolver,
                newGroups,
            )
                .mapIndexed { i, uri ->
                    Triple(
                        newGroups[i].accountName,
                        newGroups[i].accountType,
                        newGroups[i].dataSet
                    ) to ContentUris.parseId(uri)
                }
                .toMap()

            resultsByResourceId.keys.toList().map { resource ->
                val groupId = rootResourceGroup.getValue(
                    Triple(resource.accountName, resource.accountType, resource.dataSet)
                )

                // The contact's previous group ids are replaced by just the new group.
                val updatedSourceResource = resource.withGroupIds(listOf(groupId))
                // The map is keyed by the contact value, and `withGroupIds` produces a different
                // key. The entry is therefore moved, so `saveFailures` and the thumbnail loop can
                // find the source through the updated contact.
                val sourceResource = resultsByResourceId.remove(resource)
                if (sourceResource != null) {
                    resultsByResourceId[updatedSourceResource] = sourceResource
                }

                updatedSourceResource
            }
        }

        processedContacts.forEach { item ->
            Logger.info("Contacts-Equality [FILTERED] contact:\n ${item.describeComparison()}")
        }

        Logger.info("Contacts-Equality Detected ${resultsByResourceId.size} total contacts. Saving only (filtered): ${processedContacts.size}...")
        val _result = ContactStore.insertContacts(
            this.contentResolver,
            processedContacts
        )

        val savedResources = _result.savedResources
        this.saveFailures(
            _result.failedResources,
            _result.exceptions,
            resultsByResourceId
        )
        this.reportProgress(
            ResourceKind.Contacts,
            ResourceSource.MOBILE,
            _result.failedResources.size,
            RestoreResult.FAILED,
        )

        // Each entry pairs the inserted contact's handle, used as the key to open its output
        // stream, with the contact used to find its archived source.
        for (pair in savedResources) {
            val resource = pair.key
            val contact = pair.value

            checkCancelled()
            val sourceResource = resultsByResourceId.getValue(contact)
            try {
                // A null source stream or a null output stream skips the copy. The bytes copied
                // count toward the Contacts `sizeDone`.
                sourceResource.openStream()?.use { stream ->
                    ContactStore.openOutputStream(this.contentResolver, resource)
                        ?.use { output ->
                            ProgressInputStream(
                                stream,
                                this.progress,
                                ResourceKind.Contacts
                            ).copyTo(output)
                        }
                }
            } catch (e: Exception) {
                Logger.warn("Couldn't save the thumbnail for contact " + sourceResource.id + ", " + e)
            }

            // The contact counts as restored even when the thumbnail copy failed, because the
            // contact itself was saved.
            this.reportProgress(
                ResourceKind.Contacts,
                ResourceSource.MOBILE,
                1,
                RestoreResult.RESTORED,
            )
        }
    }

    /**
     * Requires that a calendar batch has already run in this operation, and throws otherwise. Each
     * event is parsed and moved to the local id of its archived calendar, and events whose
     * calendar is unknown are counted as failed. The existing events of each target calendar are
     * deleted before the first insert into it.
     */
    private fun restoreEvents(events: Collection<RemoteItem>) {
        val calendarIdsMap: MutableMap<String, Long> = this.mapsByType[EntityKind.CALENDAR]
            ?: throw IllegalStateException("Calendars were not restored before restoring events")
        val _mappedValues = events.mapNotNull { sourceResource ->
            checkCancelled()

            val value = try {
                parseEvent(sourceResource.metadata)
            } catch (e: ParseException) {
                this@RestoreOperation.reportProgress(
                    resourceKind = ResourceKind.Calendars,
                    source = ResourceSource.MOBILE,
                    count = 1,
                    result = RestoreResult.FAILED,
                )
                this@RestoreOperation.dashboard.onWarning(
                    ItemRestoreException(
                        sourceResource.itemId,
                        "Couldn't parse the resource (" + sourceResource.javaClass + ": " + sourceResource.id + ")",
                        e
                    )
                )
                null
            }

            if (value == null) {
                return@mapNotNull null
            }

            // Every source must be an `EventResource`, because the cast throws otherwise.
            val calendarId = (sourceResource as EventResource).calendarId
            val mayBeCalendarId = calendarIdsMap.get(calendarId)
            if (mayBeCalendarId == null) {
                this@RestoreOperation.reportProgress(
                    ResourceKind.Calendars,
                    ResourceSource.MOBILE,
                    1,
                    RestoreResult.FAILED
                )
                this@RestoreOperation.dashboard.onWarning(
                    ItemRestoreException(
                        sourceResource.itemId,
                        "Event doesn't have a calendar id (" + sourceResource.id + ")"
                    )
                )
                return@mapNotNull null
            }

            value.withCalendarId(mayBeCalendarId) to sourceResource
        }
            .toMap()

        // `add` is true only the first time an id is seen. If batch one targets calendars 4 and 7,
        // both are cleared. If batch two targets 7 and 9, only 9 is cleared, and the events batch
        // one inserted into 7 survive.
        val _resourceIds = _mappedValues.keys
            .map { it.calendarId }.filterTo(LinkedHashSet()) { clearedCalendarIds.add(it) }

        CalendarEventLoader.deleteEvents(
            this.contentResolver,
            _resourceIds,
        )

        // All mapped events are inserted, including those for calendars matched to existing local
        // calendars, whose old events were just deleted.
        val _inserted = CalendarEventLoader.insertEvents(
            this.contentResolver,
            _mappedValues.keys
        )
        val failedResources = _inserted.failedResources
        val exceptions = _inserted.exceptions

        this.saveFailures(failedResources, exceptions, _mappedValues)
        this.reportProgress(
            ResourceKind.Calendars, ResourceSource.MOBILE, _mappedValues.size - failedResources.size, RestoreResult.RESTORED
        )
        this.reportProgress(
            ResourceKind.Calendars, ResourceSource.MOBILE, failedResources.size, RestoreResult.FAILED
        )
    }

    /**
     * Parses each media item into a target on the primary storage root, and rebases iOS items into
     * the public Pictures or Movies folders. It then adjusts target paths, saves each file through
     * a progress-counting stream, and records the resulting outcome. A missing primary root ends
     * the whole restore with an exception.
     */
    private fun restoreMedia(medias: Collection<RemoteItem>) {
        val root = listRoots(this.context).firstOrNull { it.isPrimary }
            ?: throw RestoreException("The device doesn't have primary storage")
        val restoredMedia = medias.mapNotNull {
            checkCancelled()
            val souceResource = it
            // A non-media item raises an `AssertionError` and ends the batch, unlike a parse
            // failure, which only counts that item as failed.
            if (souceResource !is MediaResource) {
                throw AssertionError("Only media resources can be restored, was: " + souceResource.javaClass)
            }
            var results = try {
                MediaResourceMapper.fromAndroidMetadata(
                    souceResource.metadata,
                    souceResource.rootMetadata,
                    souceResource.mediaKind,
                    souceResource.mimeType,
                    souceResource.fileSize,
                    root,
                )
            } catch (e: ParseException) {
                this@RestoreOperation.reportProgress(
                    souceResource.mediaKind.resourceKind,
                    ResourceSource.MOBILE,
                    1,
                    RestoreResult.FAILED
                )
                this@RestoreOperation.dashboard.onWarning(
                    ItemRestoreException(
                        souceResource.itemId,
                        "Couldn't parse the media (" + souceResource.id + ")",
                        e
                    )
                )
                return@mapNotNull null
            }
            // The item's path relative to its own root is moved under the public folder for its
            // kind. For example, `DCIM/a.jpg` in a photo becomes `Pictures/DCIM/a.jpg`, and the
            // item is then bound to the primary root.
            if (MediaResourceMapper.isIosMetadata(souceResource.metadata)) {
                val destRoot = when (souceResource.mediaKind) {
                    MediaKind.PHOTOS -> Environment.DIRECTORY_PICTURES
                    MediaKind.VIDEOS -> Environment.DIRECTORY_MOVIES
                }
                val relativeToRootPath =
                    File(results.path).relativeTo(results.root.directory)
                val newPath =
                    Environment.getExternalStoragePublicDirectory(
                        destRoot
                    ).resolve(relativeToRootPath)

                results = results.withPath(newPath.absolutePath, root)
            }

            results to souceResource
        }.toMap()

        // Adjust the target paths of the media before saving
        val mediaToResource: Map<Media, MediaResource> =
            if (skipDuplicates) {
                // With `skipDuplicates`, items already in a standard folder keep their paths, and
                // the others go into the undated restore folder. Without it, every item is moved
                // into a dated restore folder, so nothing overwrites files already on the device.
                // Either way, a root cached by an earlier batch keeps its folder.
                this.transformerForExternalToStandardDirs(root, restoredMedia, false) as Map<Media, MediaResource>
            } else {
                this.transformForStandardDirs(root, restoredMedia) as Map<Media, MediaResource>
            }

        // When the archive name and password settings are set, they are parsed into the URIs
        // passed to the saver, as in `restoreDesktopFiles`.
        val archiveName = settingsInteractor.archiveName
        val archiveUri: Uri? =
            if (archiveName != null) Uri.parse(archiveName) else null


        val deviceId = settingsInteractor.password
        val deviceUri: Uri? =
            if (deviceId != null) Uri.parse(deviceId) else null


        val _savedPathsHolder = mediaToResource.map saveMedia@ { source ->
            val restoredResource = source.value

            checkCancelled()
            Logger.debug("Media prepare to save from=${source.key.id}")

            val resKind = source.key.itemType.resourceKind
            val hash = restoredResource.hash

            // The stream is closed by `use` even when the save fails or rethrows. The hash lets
            // the saver skip a file that matches the archived hash. The callback lets the saver
            // ask for the target paths to be adjusted again, with `forceAdjust` chosen by the
            // saver.
            val result = restoredResource.openStream().use { stream ->
                runCatching {
                    MediaFileSaver.saveMedia(
                        context,
                        source.key,
                        ProgressInputStream(
                            progress = progress,
                            inputStream = stream,
                            resourceKind = resKind
                        ),
                        deviceUri,
                        archiveUri,
                        hash,
                        { media: Map<Media, Any>, forceAdjust: Boolean ->
                            this@RestoreOperation.transformerForExternalToStandardDirs(root, media, forceAdjust)
                        },
                        spaceChecker,
                    )
                }.onFailure {
                    // An interrupt or a lack of free space is rethrown and ends the whole restore.
                    // Any other failure is warned, and the null result marks this item as failed.
                    if (it is InterruptedException) {
                        throw it
                    } else if (it is OutOfFreeSpaceException) {
                        throw it
                    } else {
                        dashboard.onWarning(
                            ItemRestoreException(
                                restoredResource.itemId,
                                "Couldn't save the media file " + restoredResource.id + " as " + source.key.id,
                                it
                            )
                        )
                    }
                }.getOrNull()
            }

            val restoreResult =
                when (result) {
                    null -> RestoreResult.FAILED
                    else -> {
                        Logger.debug("Media saved to=${result.targetFile.absolutePath}")
                        // The path is recorded whenever the saver returns a file, including a file
                        // skipped after the hash check.
                        restoredFilePaths.add(result.targetFile.absolutePath)
                        when (result.skippedAfterHashCheck) {
                            true -> RestoreResult.SKIPPED
                            false -> RestoreResult.RESTORED
                        }
                    }
                }

            if (restoreResult == RestoreResult.SKIPPED && result?.skippedAfterHashCheck == true) {
                val statistic =
                    progress.getOrCreateStatistic(resKind, { Statistic(resKind, progress) })
                // A file skipped by the hash check is never read through the progress stream, so
                // its size is added here to keep `sizeDone` moving toward `sizeTotal`.
                statistic.sizeDone = statistic.sizeDone + source.key.size
            }

            this.reportProgress(
                resKind,
                ResourceSource.MOBILE,
                1,
                restoreResult
            )

            result?.targetFile?.absolutePath
        }.filterNotNull()

        // Scans every returned path, including files skipped by the hash check.
        MediaScannerConnection.scanFile(this.context, _savedPathsHolder.toTypedArray(), null, null)
    }

    /**
     * Moves every item, even one already in a standard folder, into the dated restore folder of
     * its root, or into the folder already cached for that root.
     */
    private fun transformForStandardDirs(
        root: Root,
        mediaToResource: Map<Media, Any>
    ): Map<Media, Any> {
        val rootFolders = this.resolveRootFolders(mediaToResource)
        return mediaToResource.mapKeys { (media) ->
            this.adjustMediaPath(
                root = root,
                mediaStoreItem = media,
                rootFolders = rootFolders,
                forceAdjust = true
            )
        }
    }

    /**
     * Uses the undated restore folder for roots not cached yet. `forceAdjust` decides whether
     * items in standard folders keep their paths.
     */
    private fun transformerForExternalToStandardDirs(
        root: Root,
        mediaToResource: Map<Media, Any>,
        forceAdjust: Boolean
    ): Map<Media, Any> {
        val rootFolders = this.resolveRestoredRootFolders(mediaToResource)
        return mediaToResource.mapKeys { (media) ->
            this.adjustMediaPath(
                root = root,
                mediaStoreItem = media,
                rootFolders = rootFolders,
                forceAdjust = forceAdjust
            )
        }
    }

    /**
     * Moves the media into the restore folder of its storage root in Downloads. Android media keeps
     * its original path unless [forceAdjust] is set.
     */
    private fun adjustMediaPath(
        root: Root,
        mediaStoreItem: Media,
        rootFolders: Map<Root, File>,
        forceAdjust: Boolean,
    ): Media {
        // `forceAdjust` overrides the standard-folder check, so such items are moved as well.
        if (MediaFolders.isInStandardFolder(mediaStoreItem) && !forceAdjust) {
            // Android media should be restored to the original folder
            return mediaStoreItem
        }

        val destRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

        // The root must already have a folder, which both transformers ensure by assigning folders
        // for every key before mapping.
        val rootFolder = rootFolders.getValue(mediaStoreItem.root)
        // `relativeTo` throws when the path can't be expressed relative to the root directory.
        val relativeFolder: File =
            File(mediaStoreItem.path).relativeTo(mediaStoreItem.root.directory)
        // For example, `/storage/X/DCIM/a.jpg` under root `/storage/X` becomes `Downloads/<restore
        // folder>/<root folder>/DCIM/a.jpg`. `canonicalFile` resolves any `.` or `..` segments.
        val newPath: File = destRoot.resolve(rootFolder).resolve(relativeFolder).canonicalFile

        // The new path is bound to the given target root, not to the item's original root.
        return mediaStoreItem.withPath(newPath.absolutePath, root)
    }

    private fun resolveRootFolders(mediaToResource: Map<Media, Any>): Map<Root, File> {
        // The values are lazy, so the folder name and the time are computed only when a root still
        // needs a folder.
        val restoreFolderName = lazy {
            context
                .getString(
                    R.string.restored_files_folder_name,
                    context.getString(R.string.brand_name)
                )
                .let(::File)
        }

        // Colons and slashes are replaced so the formatted time stays a single folder name. A
        // slash would otherwise split it into nested folders.
        val timeSuffix by lazy {
            DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.MEDIUM
            ).format(Date())
                .replace(':', '_')
                .replace('/', '_')
        }

        val datedRestoreFolderName = lazy {
            restoreFolderName.value.resolve(timeSuffix)
        }

        return this.assignRootFolders(mediaToResource, datedRestoreFolderName)
    }

    /**
     * Same as `resolveRootFolders`, but without the dated subfolder.
     */
    private fun resolveRestoredRootFolders(
        mediaToResource: Map<Media, Any>
    ): Map<Root, File> {
        val restoreFolderName = lazy {
            context
                .getString(
                    R.string.restored_files_folder_name,
                    context.getString(R.string.brand_name)
                )
                .let(::File)
        }

        return this.assignRootFolders(mediaToResource, restoreFolderName)
    }

    /**
     * Gives each root not yet in the cache a folder under `restoreFolder`: the primary root gets
     * its own name, and other roots get the SD card name. The counter starts at 1 on every call,
     * so the first new SD card in a call gets the plain name, and the second gets `name - 2`. The
     * method returns the shared cache itself.
     */
    private fun assignRootFolders(
        mediaToResource: Map<Media, Any>,
        restoreFolder: Lazy<File>,
    ): Map<Root, File> {
        var sdCardCount = 1
        mediaToResource.keys.forEach { item ->
            val root = item.root
            if (root !in rootFolders) {
                val rootFolderName =
                    if (root.isPrimary) {
                        this.context.getString(R.string.restored_files_folder_root_name_primary)
                    } else {
                        // Index the name if there are more than one SD card
                        this.context.getString(
                                R.string.restored_files_folder_root_name_sd_card
                            )
                            .let { name ->
                                when (sdCardCount) {
                                    1 -> name
                                    else -> "$name - $sdCardCount"
                                }
                            }
                            .also {
                                sdCardCount++
                            }
                    }

                // `restoreFolder.value` is read only here, so the lazy name and time are built
                // only when a new root appears.
                rootFolders[root] = restoreFolder.value.resolve(rootFolderName)
            }
        }

        return rootFolders
    }

    /**
     * Adds `count` to exactly one outcome counter, raises `startTime` by `count`, adds `count` to
     * `itemsDone` of the kind's statistic, and notifies the dashboard. A count of 0 changes no
     * totals but still notifies. `source` is used only when the statistic has to be created.
     */
    private fun reportProgress(
        resourceKind: ResourceKind,
        source: ResourceSource,
        count: Int,
        result: RestoreResult,
    ) {
        when (result) {
            RestoreResult.RESTORED -> this.restoredCount += count
            RestoreResult.SKIPPED -> this.skippedCount += count
            RestoreResult.FAILED -> this.failedCount += count
        }

        this.progress.startTime += count.toLong()

        val statistic =
            this.progress.getOrCreateStatistic(resourceKind) {
                Statistic(resourceKind, this.progress, source)
            }

        statistic.itemsDone += count.toLong()
        this.progress.notifyDashboard()
    }

    /**
     * Wraps an archive stream so that each read adds the bytes returned to the `sizeDone` of its
     * kind and checks for cancellation afterwards. A cancel can therefore stop a long copy partway
     * through a file.
     */
    private class ProgressInputStream(
        inputStream: InputStream,
        private val progress: BackupProgress,
        private val resourceKind: ResourceKind,
        private val resourceSource: ResourceSource = ResourceSource.MOBILE
    ) : FilterInputStream(inputStream) {
        /**
         * Mark is refused, because a reset and re-read would add the same bytes to `sizeDone` a
         * second time.
         */
        override fun markSupported(): Boolean {
            return false
        }

        override fun read(): Int {
            val byte = `in`.read()
            this.reportBytes(1L)
            this.checkCancelled()
            return byte
        }

        override fun skip(n: Long): Long {
            // `skip` is delegated to the wrapped stream, and skipped bytes count as done.
            val skipped = super.skip(n)
            this.reportBytes(skipped)
            this.checkCancelled()
            return skipped
        }

        override fun read(b: ByteArray): Int {
            // At the end of the stream the count is -1, which `reportBytes` ignores.
            val readCount = `in`.read(b)
            this.reportBytes(readCount.toLong())
            this.checkCancelled()
            return readCount
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val readCount = `in`.read(b, off, len)
            this.reportBytes(readCount.toLong())
            this.checkCancelled()
            return readCount
        }

        private fun reportBytes(readCount: Long) {
            // Zero or negative counts are ignored, so the end of the stream or an empty read
            // changes nothing.
            if (readCount > 0L) {
                val statistic =
                    this.progress.getOrCreateStatistic(resourceKind) {
                        Statistic(resourceKind, this.progress, resourceSource)
                    }
                statistic.sizeDone = statistic.sizeDone + readCount
                this.progress.notifyDashboard()
            }
        }

        private fun checkCancelled() {
            // The package-level function has the same name as this member, so the qualified name
            // is needed to avoid calling this method recursively.
            app.restore2.checkCancelled()
        }
    }
}
