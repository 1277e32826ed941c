/*
 * Shows backed-up items for restore, tracks which are selected and starts restores of the
 * selection. Selection is held twice: in each item's isSelected flag and in selectedItems as
 * (contactId, restorable) pairs, and addOrRemoveSelection copies the flags into the set. A restore
 * passes through startRestoreSelected (destination, SD card and permission checks), then
 * restoreAfterPermissionsGranted, then proceedWithRestore when messages are involved, and ends in
 * restoreSelected and subscribeToRestore. Meanwhile a tracker watch, by ids or by types as
 * shouldObserveTrackerChanges decides, feeds handleTrackerChanges, which copies scheduled, failed
 * and committed states back onto the listed items. Rx subscriptions are stored under string tags,
 * and hiding the view clears all of them.
 */
package com.ralrorel.mobile.ui

import android.app.Activity
import android.net.Uri
import android.os.Build
import com.ralrorel.mobile.App
import com.ralrorel.mobile.domain.exception.EmptyChoiceException
import restoremode.UiRestoreParams
import restore.TaskRunner
import restore.BackupItem
import restore.AnalysisItem as RestorableResourceKind
import restore.RestoreReport
import restore.OperationStatus
import restore.RestorableItem
import app.selection.SelectableItem
import app.selection.SelectedItemsHolder
import app.selection.SelectionView
import app.backup.model2.ValueResult
import app.backup.model2.Maybe as Option
import app.backup.model2.PermissionHelper
import app.backup.model2.AppConfig
import app.restore.RestoreParams
import app.contacts.ContactItem
import app.model.ResourceKind
import com.tbruyelle.rxpermissions2.RxPermissions
import app.backups.flow.FilesScenario
import io.reactivex.Single as t_2
import io.reactivex.android.schedulers.AndroidSchedulers
import app.media2.MediaRoot
import app.media2.listRoots
import app.util.DefaultSmsHelper
import logging.Logger2
import com.ralrorel.mobile.domain.restore.RestorableRepositoryObject
import app.util.DeviceUtils
import io.reactivex.schedulers.Schedulers
import java.util.LinkedList

abstract class RestoreSelectionPresenter<I : SelectableItem, V>(
    private val resourceKinds: Set<ResourceKind>?,
    private val isDesktopBrowse: Boolean = false
) : AbsWatchBackupFragment<V, FilesScenario>(), SelectedItemsHolder where V : ErrorHandler,
                                                                         V : SelectionView {
    /**
     * Keys passed to addDisposable, hasTag and clearTag. The two observe tags also make
     * observeIdChanges and observeTypesChanges return early while a watch is already stored.
     */
    private val startRestoreByIdsTag = "startRestoreByIds"
    private val startRestoreByTypesTag = "startRestoreByTypesTag"
    private val observeIdsTag = "observeRestoreByIdsTrackerChangesTag"
    private val observeTypesTag = "observeRestoreByTypesTrackerChangesTag"
    /**
     * Assigned in restoreAfterPermissionsGranted and narrowed in proceedWithRestore. Callers test
     * them through hasTypesToRestore and hasIdsToRestore, which check isInitialized before any
     * restore has been requested.
     */
    private lateinit var types: List<Pair<String, RestorableResourceKind>>
    private lateinit var ids: List<Pair<String, BackupItem>>
    /**
     * The JVM getter is renamed because the class also declares a protected getItems(), and the
     * default getter name would clash with it.
     */
    protected val items = LinkedList<I>()
        @JvmName("itemList") get
    private val selectable = true
    /**
     * A HashSet, so adding the same pair twice keeps one entry. The first element of each pair is
     * always the current contactId.
     */
    private val selectedItems: MutableSet<Pair<String, RestorableItem>> = HashSet()
    /**
     * Set to true by enableSelectionMode and by any addition in addOrRemoveSelection. Only
     * disableSelectionMode sets it back to false.
     */
    private var selectionMode = false
    /**
     * The argument order is (overwrite, restoreToOriginal), as restoreAfterPermissionsGranted
     * shows, so the default means no overwrite and restore to the original place.
     */
    private var uiRestoreParams = UiRestoreParams(false, true)
    /**
     * Holds fullRestore from the last accepted request. subscribeToRestore uses it to pick between
     * the full result screen and the count summary.
     */
    private var restoreRequested = false
    private val restoreTracker: TaskRunner = App.getInfrastructureComponent().taskRunner
    /** The destination the browsed backup lives on: the screen's di_id argument. */
    private val contactId: String get() = diId

    /** What the restore takes: the dialog's answer, overwriting meaning duplicates are not skipped. */
    private fun UiRestoreParams.toRestoreParams() =
        RestoreParams(false, skipDuplicates = !overwrite, restoreToOriginal = restoreToOriginal, overwrite = overwrite)
    /**
     * Narrows items before select-all (collectSelectedItems) and before clear (clearSelection).
     * Items it leaves out keep their flags in both cases.
     */
    abstract fun filterItems(items: List<I>): List<I>
    /**
     * Called with true whenever a backup update matches this screen, and on a full update.
     */
    abstract fun updateRestoreState(skipTypeAnalysis: Boolean)

    /**
     * Builds the set of permissions needed to restore the given items.
     */
    abstract fun buildPermissionsSet(itemsToRestore: Collection<Pair<String, RestorableItem>>): Set<String>
    /**
     * Handles a tap when selection mode is off.
     */
    abstract fun selectItem(selectableItem: I)

    /**
     * toRestoreParams turns overwrite into the inverse of skipDuplicates. For example,
     * overwrite=true gives skipDuplicates=false.
     */
    private fun startRestoreByIds(activity: Activity, ids: Set<BackupItem>, params: UiRestoreParams) {
        val restoreTask = restoreInteractor.restoreByIds(contactId, ids, params.toRestoreParams())
        subscribeToRestore(activity, startRestoreByIdsTag, restoreTask)
    }

    private fun startRestoreByTypes(
        activity: Activity,
        types: Set<RestorableResourceKind>,
        params: UiRestoreParams
    ) {
        val restoreTask = restoreInteractor.restoreByTypes(contactId, types, params.toRestoreParams())
        subscribeToRestore(activity, startRestoreByTypesTag, restoreTask)
    }

    /**
     * Outside selection mode a tap is handed to selectItem. Inside it, the tap toggles the item's
     * selection.
     */
    open fun onItemClick(selectableItem: I) {
        Logger2.verbose("onClick selectableItem=$selectableItem")

        if (!selectionMode) {
            selectItem(selectableItem)
        } else {
            toggleItem(selectableItem)
        }
    }

    /**
     * A long press toggles the item. Because any addition turns selection mode on, this is how
     * selection mode starts from a long press.
     */
    open fun onItemLongClick(selectableItem: I) {
        Logger2.verbose("onLongClick selectableItem=$selectableItem")

        if (!selectableItem.isDisabled && selectableItem.selectable()) {
            toggleItem(selectableItem)
        }
    }

    /**
     * Returns true only when selection mode was on and this call turned it off, so callers can
     * tell whether the event was consumed.
     */
    fun exitSelectionMode(): Boolean {
        if (!selectionMode) {
            return false
        }

        disableSelectionMode()
        return true
    }

    fun isRestoreDisabled(): Boolean {
        return false
    }

    fun isCategoryRestoreEnabled(isInCategoriesView: Boolean): Boolean {
        return isInCategoriesView
    }

    /**
     * Marks every filtered item that is selectable and enabled as selected and returns them. It
     * does not touch selectedItems; refreshSelection passes the result to updateSelections for
     * that.
     */
    private fun collectSelectedItems(): List<I> {
        val filtered = filterItems(items)
        val toSelect: MutableList<I> = ArrayList()
        for (item in filtered) {
            if (item.selectable() && !item.isDisabled) {
                toSelect.add(item)
            }
        }
        for (item in toSelect) {
            item.isSelected = true
        }
        return toSelect
    }

    /**
     * Non-selectable and disabled items are ignored, so their flags never change here.
     */
    private fun toggleItem(selectableItem: I) {
        if (!selectableItem.selectable()) {
            return
        }

        if (selectableItem.isDisabled) {
            return
        }
        selectableItem.isSelected = !selectableItem.isSelected
        notifySelectionChanged(selectableItem)
    }

    /**
     * Returns the filtered items so the caller can sync the set and redraw exactly those items.
     */
    private fun clearSelection(): List<I> {
        val filtered = filterItems(items)
        for (item in filtered) {
            item.isSelected = false
        }
        return filtered
    }

    /**
     * Compares the mode before and after, so onSelectionModeChanged fires only on a change. Since
     * removal never resets the mode, in practice this means only off to on.
     */
    private fun toggleItemWithNotify(selectableItem: I) {
        val prevMode = selectionMode
        addOrRemoveSelection(selectableItem)
        if (prevMode != selectionMode) {
            viewState.onSelectionModeChanged()
        }
    }

    private fun updateSelections(selectableItems: List<I>) {
        val prevMode = selectionMode
        for (selectableItem in selectableItems) {
            addOrRemoveSelection(selectableItem)
        }

        if (prevMode != selectionMode) {
            viewState.onSelectionModeChanged()
        }
    }

    /**
     * A ContactItem expands into its innerItems plus itself. For example, a contact with two inner
     * items adds or removes three pairs. Removal uses removeAll, so pairs that are not in the set
     * are simply skipped.
     */
    private fun addOrRemoveSelection(selectableItem: I) {
        val items = if (selectableItem is ContactItem) {
            // duplicates of a contact are selected together with it
            (selectableItem.innerItems + selectableItem).map { contact ->
                Pair(contactId, contact.restorable)
            }
        } else {
            listOf(Pair(contactId, selectableItem.restorable))
        }
        if (selectableItem.isSelected) {
            selectedItems.addAll(items)
            selectionMode = true
        } else {
            selectedItems.removeAll(items)
        }
    }

    /**
     * The isInitialized check stops a read of the lateinit list before the first restore request
     * assigns it.
     */
    private fun hasIdsToRestore(): Boolean {
        return ::ids.isInitialized && ids.isNotEmpty()
    }

    private fun hasTypesToRestore(): Boolean {
        return ::types.isInitialized && types.isNotEmpty()
    }

    /**
     * Empty results, which are not a ValueResult, are ignored. Scheduled entries become disabled,
     * failed ones become enabled again, and committed ones become enabled, deleted and deselected.
     */
    private fun <T : RestorableItem> handleTrackerChanges(status: Option<OperationStatus<T>>) {
        val value = (status as? ValueResult<OperationStatus<T>>)?.value ?: return
        val available = value.scheduledStates.map { entry ->
            val item = SelectableItem(restorable = entry.key)
            item.isDisabled = true
            item
        }
        val disabled = value.failedItems.map { restorable ->
            val item = SelectableItem(restorable = restorable)
            item.isDisabled = false
            item
        }
        val deleted = value.committedItems.map { restorable ->
            val item = SelectableItem(restorable = restorable)
            item.isDisabled = false
            item.isDeleted = true
            item.isSelected = false
            item
        }

        // Before each group is added, entries equal to it are removed, so for equal entries the
        // failed copy replaces the scheduled one and the committed copy replaces both. If there is
        // nothing to apply, the method returns early.
        val combined = ArrayList<SelectableItem>()
        combined.addAll(available)
        combined.removeAll(disabled)
        combined.addAll(disabled)
        combined.removeAll(deleted)
        combined.addAll(deleted)
        if (combined.isEmpty()) {
            return
        }
        // Only listed items whose restorable matches an entry are updated and collected.
        // restoreState is taken from a freshly built SelectableItem.
        val newItems = LinkedList<I>()
        for (item in items) {
            val last = combined.firstOrNull { it.restorable == item.restorable }
            if (last != null) {
                item.isSelected = last.isSelected
                item.isDisabled = last.isDisabled
                item.restoreState = last.restoreState
                newItems.add(item)
            }
        }
        if (newItems.isNotEmpty()) {
            setSelectedItems(newItems)
            // When something was committed, the mode chooses the call: types mode cancels all
            // restores, ids mode clears pending ones.
            if (deleted.isNotEmpty()) {
                if (this.shouldObserveTrackerChanges()) {
                    restoreInteractor.cancelAllRestores()
                } else {
                    restoreInteractor.clearPendingRestores()
                }
            }
        }
    }

    /**
     * Example: resourceKinds = null and isDesktopBrowse = false gives true (types mode); a
     * non-empty kind set gives false.
     */
    private fun shouldObserveTrackerChanges(): Boolean {
        return resourceKinds.isNullOrEmpty() && !isDesktopBrowse
    }

    /**
     * Watches the restore tracker again (after a load, or after hiding cleared the watch) in the
     * mode onFirstViewAttach chose; a no-op while already watching.
     */
    protected fun release() {
        if (shouldObserveTrackerChanges()) observeTypesChanges() else observeIdChanges()
    }

    /**
     * Tracker updates are delivered on the main thread, and errors go to the view. The watch stays
     * stored under its tag until clearTag removes it.
     */
    private fun observeIdChanges() {
        if (hasTag(observeIdsTag)) {
            return
        }

        val observeTask = restoreInteractor.observeRestoreItems(contactId)
            .observeOn(AndroidSchedulers.mainThread())

        val disposable = observeTask.subscribe(
            { status -> handleTrackerChanges(status) },
            { t -> viewState.showError(t) },
            {})

        addDisposable(observeIdsTag, disposable)
    }

    private fun observeTypesChanges() {
        if (hasTag(observeTypesTag)) {
            return
        }

        val observeTask = restoreInteractor.observeRestoreTypes(contactId)
            .observeOn(AndroidSchedulers.mainThread())

        val disposable = observeTask.subscribe(
            { status -> handleTrackerChanges(status) },
            { t -> viewState.showError(t) },
            {})

        addDisposable(observeTypesTag, disposable)
    }

    /**
     * Changes the caller's params object in place, so the SD card check in startRestoreSelected is
     * skipped for this request.
     */
    fun restoreSelectedWithParams(
        activity: Activity,
        rxPermissions: RxPermissions,
        restoreParams: RestoreParams
    ) {
        restoreParams.ignoreSdCardAccess = true
        startRestoreSelected(activity, rxPermissions, restoreParams)
    }

    /**
     * The stored settingsInteractor.password string is parsed as a Uri. When nothing is stored,
     * the picker gets null.
     */
    fun openRestoreDestination(
        activity: Activity, rxPermissions: RxPermissions,
        restoreParams: RestoreParams
    ) {
        val rootString = settingsInteractor.password
        val root = if (rootString != null) Uri.parse(rootString) else null
        viewState.openSdCardPicker(activity, rxPermissions, restoreParams, root)
    }

    /**
     * The view is told about the cancel before restoreInteractor cancels the restores.
     */
    protected fun cancelRestore() {
        viewState.onRestoreCancelled()
        restoreInteractor.cancelRestores()
    }

    fun reloadRestoreData() {
        restoreInteractor.resetRestoreState()
    }

    /**
     * Every triple whose first and second values match contactId and archiveId triggers
     * updateRestoreState, so several matches mean several calls.
     */
    override fun showBackupInfos(mustUpdateList: List<Triple<String, String, AbsWatchBackupFragment.BackupState>>) {
        Logger2.forTag(javaClass.simpleName)
            .debug("onMustUpdate $mustUpdateList")
        for (item in mustUpdateList) {
            if (contactId == item.first
                && archiveId == item.second
            ) {
                updateRestoreState(true)
            }
        }
    }

    override fun showDefaultView() {
        Logger2.forTag(javaClass.simpleName).debug("onMustUpdateFull")
        updateRestoreState(true)
    }

    /**
     * Returns true when the selection is not empty and at least one pair is not Messages. For
     * example, {Messages, Contacts} gives true, while {Messages} or an empty set gives false.
     */
    fun hasNonMessageSelection(isInCategoriesView: Boolean): Boolean {
        val items = if (isInCategoriesView) {
            selectedItems
        } else {
            selectedItems
        }
        return !items.isEmpty() && !items.stream()
            .allMatch { item: Pair<String, RestorableItem> -> item.second.kind() == ResourceKind.Messages }
    }

    /**
     * When skipped, the destination path check is disabled and the restore starts at once.
     * Otherwise the picker opens at the stored archiveName Uri, or at a fixed tree Uri when none
     * is stored.
     */
    fun startRestoreToDestination(
        activity: Activity,
        rxPermissions: RxPermissions,
        restoreParams: RestoreParams,
        skipDestinationSelection: Boolean
    ) {
        if (skipDestinationSelection) {
            restoreParams.ignoreSelectPathForAnotherBackup = true
            startRestoreSelected(activity, rxPermissions, restoreParams)
        } else {
            val destinationUri = settingsInteractor.archiveName
            var startUri: Uri? = destinationUri?.let { Uri.parse(it) }
            if (startUri == null) {
                startUri = Uri.parse("content://com.android.externalstorage.documents/tree/primary:")
            }

            viewState.openDestinationPicker(activity, rxPermissions, restoreParams, startUri)
        }
    }

    /**
     * refreshSelection first selects every eligible item. restoreAll=true then makes
     * startRestoreSelected take every selectable item instead of selectedItems.
     */
    fun restoreAllMessages(
        activity: Activity,
        rxPermissions: RxPermissions,
        uiRestoreParams: UiRestoreParams
    ) {
        refreshSelection()
        startRestoreSelected(
            activity, rxPermissions, RestoreParams(
                restoreAll = true,
                restoreToOriginal = uiRestoreParams.restoreToOriginal,
                overwrite = uiRestoreParams.overwrite
            )
        )
    }

    /**
     * fullRestore=true later sets restoreRequested, so the result is shown by
     * showFullRestoreResult.
     */
    fun restoreAllItems(activity: Activity, rxPermissions: RxPermissions) {
        startRestoreSelected(
            activity, rxPermissions, RestoreParams(
                restoreAll = false,
                fullRestore = true,
                restoreToOriginal = false
            )
        )
    }

    /**
     * True when no item has a kind other than Messages, and therefore also when items is empty.
     */
    val isAllMessagesSelected: Boolean
        get() = !items.any { item -> item.restorable.kind() != ResourceKind.Messages }
    /**
     * For a non-empty set, the result depends on whether the kind of the set's first pair, in
     * iteration order, is in AppConfig.protectedPermissions. An empty set gives false before
     * first() is reached.
     */
    open val isSelectionRestorable: Boolean
        get() = (!selectedItems.isEmpty() || selectedItems.size == 1)
                && AppConfig.protectedPermissions
            .contains(selectedItems.first().second.kind())

    /**
     * Restores the current selectedItems using the overwrite and restore-to-original choices from
     * the dialog.
     */
    open fun restoreWithUiParams(
        activity: Activity,
        rxPermissions: RxPermissions,
        uiRestoreParams: UiRestoreParams
    ) {
        startRestoreSelected(
            activity,
            rxPermissions,
            RestoreParams(
                restoreAll = false,
                restoreToOriginal = uiRestoreParams.restoreToOriginal,
                overwrite = uiRestoreParams.overwrite
            )
        )
    }

    /**
     * Each check that sends the user to a dialog returns early. The same params object comes back
     * through those dialogs on the next attempt.
     */
    fun startRestoreSelected(
        activity: Activity, rxPermissions: RxPermissions,
        restoreParams: RestoreParams
    ) {
        // Outside desktop browse the path flag is always set, so the destination dialog below can
        // only appear in desktop browse.
        if (!isDesktopBrowse) {
            restoreParams.ignoreSelectPathForAnotherBackup = true
        }

        val itemsToRestore: List<Pair<String, RestorableItem>>
        // With restoreAll, every selectable item is taken, including disabled ones. Otherwise the
        // pairs are copied from selectedItems.
        itemsToRestore = if (restoreParams.restoreAll) {
            // select all
            items.filter { obj: I -> obj.selectable() }.map { item: I ->
                Pair(
                    contactId, item.restorable
                )
            }
        } else {
            // partial selection
            selectedItems.map { pair: Pair<String, RestorableItem> ->
                Pair(
                    pair.first, pair.second
                )
            }
        }
        // Only Photos counts as media for the destination and SD card checks.
        val hasMediaToRestore = itemsToRestore.stream()
            .anyMatch { item: Pair<String, RestorableItem> -> item.second.kind() == ResourceKind.Photos }
        Logger2.info("hasMediaToRestore=$hasMediaToRestore")
        // blockingFirst blocks the calling thread until backupStateWatcher emits this backup. The
        // dialog appears only when its archiveId differs from the current archiveId.
        if (hasMediaToRestore && !restoreParams.ignoreSelectPathForAnotherBackup
            && backupStateWatcher.getBackupById(contactId).blockingFirst().archiveId != archiveId
        ) {
            val currentRestoreDestination = settingsInteractor.archiveName
            val destinationIsSet =
                currentRestoreDestination != null && currentRestoreDestination.isNotEmpty()
            viewState.showDestinationDialog(activity, restoreParams, destinationIsSet)
            return
        }
        // check if there are SD cards available and we have access to them
        if (hasMediaToRestore && !restoreParams.ignoreSdCardAccess && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            val nonPrimaryVolumes = listRoots(activity).stream()
                .filter { v: MediaRoot -> !v.isPrimary }
                .findFirst()
                .orElse(null)
            val hasNonPrimaryVolumes: Boolean = nonPrimaryVolumes != null
            Logger2.verbose("nonPrimaryVolumes=$nonPrimaryVolumes")

            if (hasNonPrimaryVolumes) {
                val extCardUri = settingsInteractor.password
                if (extCardUri == null) {
                    // user did not select uri on external card
                    viewState.requestSdCardAccess(restoreParams)
                    return
                }
            }
        }
        // buildPermissionsSet decides what is asked for. An empty set ends the request with an
        // EmptyChoiceException.
        val permissionsSet = buildPermissionsSet(itemsToRestore)
        if (permissionsSet.isEmpty()) {
            viewState.showError(EmptyChoiceException("No items to restore. (Empty permissionsSet)"))
            return
        }
        // BackupItem pairs are kept as they are, and RestorableRepositoryObject pairs are wrapped
        // into a BackupItem. Pairs whose restorable is an AnalysisItem go to the second list; any
        // other pair ends up in neither list.
        val finalItemsToRestore = itemsToRestore.mapNotNull { item ->
            val backupIndex = item.first
            val restorable = item.second
            if (restorable is BackupItem) {
                backupIndex to restorable
            } else if (restorable is RestorableRepositoryObject) backupIndex to BackupItem(restorable.repositoryObject, restorable.resourceKind) else null
        }
        val finalActionsToRestore = itemsToRestore.mapNotNull { item ->
            val backupIndex = item.first
            val restorable = item.second
            if (restorable is RestorableResourceKind) {
                backupIndex to restorable
            } else null
        }
        if (finalItemsToRestore.isEmpty() && finalActionsToRestore.isEmpty()) {
            viewState.showError(EmptyChoiceException("No items to restore. (Empty items list"))
            return
        }
        // requestEach emits one result per permission, and granted names are collected. The
        // restore continues only on completion, even if some permissions were denied; the error
        // path does not restore.
        val permissionsAccepted = LinkedHashSet<String>()
        rxPermissions
            .requestEach(*permissionsSet.toTypedArray())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { permission ->
                    if (permission.granted) {
                        Logger2.verbose(" granted: " + permission.name)
                        permissionsAccepted.add(permission.name)
                    } else {
                        Logger2.verbose(" decline: " + permission.name)
                    }
                },
                { throwable -> viewState.showError(throwable) },
                {
                    restoreAfterPermissionsGranted(
                        finalItemsToRestore,
                        finalActionsToRestore,
                        permissionsAccepted,
                        activity,
                        rxPermissions,
                        restoreParams
                    )
                })
    }

    /**
     * Keeps only the items whose kind's permissions were all granted. For example, if a kind needs
     * two permissions and only one was granted, all items of that kind are dropped.
     */
    private fun restoreAfterPermissionsGranted(
        idsToRestore: List<Pair<String, BackupItem>>,
        typesToRestore: List<Pair<String, RestorableResourceKind>>,
        permissionsAccepted: Set<String>,
        activity: Activity,
        rxPermissions: RxPermissions,
        restoreParams: RestoreParams,
    ) {
        if (permissionsAccepted.isEmpty()) {
            viewState.showError(RuntimeException("No permissions granted"))
            return
        }

        // Filter items based on granted permissions
        val filteredIds = idsToRestore.filter { permissionsAccepted.containsAll(PermissionHelper.getKindPermissions(it.second.kind())) }
        val filteredTypes = typesToRestore.filter { permissionsAccepted.containsAll(PermissionHelper.getKindPermissions(it.second.kind())) }

        Logger2.info("idsToRestore: count=" + filteredIds.size)
        Logger2.info("typesToRestore: $filteredTypes")

        if (filteredIds.isEmpty() && filteredTypes.isEmpty()) {
            viewState.showError(EmptyChoiceException("You must grant permissions to restore items"))
            return
        }

        // Update restore params
        this.uiRestoreParams = UiRestoreParams(restoreParams.overwrite, restoreParams.restoreToOriginal)
        this.restoreRequested = restoreParams.fullRestore

        this.ids = filteredIds
        this.types = filteredTypes
        // The id list and the type list are handled one after the other. A list containing
        // Messages goes through proceedWithRestore for the telephony and default SMS checks; any
        // other list goes straight to restoreSelected.
        if (filteredIds.isNotEmpty()) {
            val hasMessageIds = filteredIds.find { pair -> pair.second.kind() == ResourceKind.Messages } != null
            if (hasMessageIds) {
                proceedWithRestore(activity, rxPermissions, false)
            } else {
                restoreSelected(activity, rxPermissions)
            }
        }

        if (filteredTypes.isNotEmpty()) {
            val hasMessageTypes = filteredTypes.find { pair -> pair.second.kind() == ResourceKind.Messages } != null
            if (hasMessageTypes) {
                proceedWithRestore(activity, rxPermissions, false)
            } else {
                restoreSelected(activity, rxPermissions)
            }
        }
    }

    /**
     * An operation already active in the tracker only makes the view show a progress state; the
     * new task is still subscribed.
     */
    private fun subscribeToRestore(
        activity: Activity, tag: String,
        restoreTask: t_2<RestoreReport>
    ) {
        if (restoreTracker.hasActiveOperations()) {
            viewState.showRestoreInProgress()
        }
        val observeOnTask = restoreTask
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        // Selection mode is turned off on subscribe. doFinally clears the tag and restores the
        // default SMS app whether the task succeeds, fails or is disposed.
        val disposable = observeOnTask
            .doOnSubscribe { disableSelectionMode() }
            .doFinally {
                clearTag(tag)
                DefaultSmsHelper.restoreDefaultSmsApp(activity, settingsInteractor)
            }
            .subscribe(
                { report: RestoreReport ->
                    onRestoreFinished()
                    if (restoreRequested) {
                        viewState.showFullRestoreResult(report)
                    } else {
                        viewState.showRestoreResult(
                            isDesktopBrowse,
                            report.restoredCount, report.skippedCount, report.failedCount
                        )
                    }
                },
                { t: Throwable ->
                    onRestoreFinished()
                    viewState.showRestoreError(t)
                })
        addDisposable(tag, disposable)
    }

    /**
     * Hook called at the start of refreshSelection, before any items are marked.
     */
    open fun onPreRestore() {
    }

    /**
     * Hook called on both success and error, before the view shows the result.
     */
    open fun onRestoreFinished() {
    }

    /**
     * Marks every eligible item, adds them to selectedItems (which turns selection mode on if any
     * exist) and redraws them.
     */
    fun refreshSelection() {
        onPreRestore()
        val toSelect = collectSelectedItems()
        updateSelections(toSelect)
        viewState.updateItems(toSelect)
    }

    /**
     * Empties selectedItems without touching other items' isSelected flags. notifySelectionChanged
     * then adds back only this item's pairs.
     */
    protected fun selectSingleItem(selectableItem: I) {
        Logger2.debug("selectJustOneItem selectableItem=$selectableItem")
        selectedItems.clear()
        selectableItem.isSelected = true
        notifySelectionChanged(selectableItem)
        Logger2.verbose("selectJustOneItem selectedItems=$selectedItems")
    }

    /**
     * Syncs the set from the item's flag and redraws the item. Then it redraws every item that is
     * selected or disabled.
     */
    open fun notifySelectionChanged(selectableItem: I) {
        toggleItemWithNotify(selectableItem)
        viewState.updateItem(selectableItem)
        val toUpdate = items.filter { item -> item.isSelected || item.isDisabled }
        viewState.updateItems(toUpdate)
    }

    /**
     * A match needs the current contactId and an equal restorable. Non-selectable items always
     * return false.
     */
    override fun isItemSelected(selectableItem: SelectableItem): Boolean {
        if (selectableItem.selectable()) {
            for (pair in selectedItems) {
                if (pair.first == contactId && pair.second == selectableItem.restorable) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Syncs the set from the flags of the given items. It redraws those items, then every listed
     * item that is selected or disabled.
     */
    fun setSelectedItems(selectableItems: List<I>) {
        updateSelections(selectableItems)
        viewState.updateItems(selectableItems)
        val toUpdate = this.items.filter { item -> item.isSelected || item.isDisabled }
        viewState.updateItems(toUpdate)
    }

    open fun onBackupIdChanged(backupId: Long?) {}

    /**
     * Types take precedence: ids are restored only when there are no types. For example, types
     * [Photos, Contacts] give the set {Photos, Videos, Contacts}. When neither list has entries,
     * an empty result of 0, 0, 0 is shown.
     */
    open fun restoreSelected(activity: Activity, rxPermissions: RxPermissions) {
        if (this.hasTypesToRestore()) {
            this.observeTypesChanges()
            val types: MutableSet<RestorableResourceKind> = LinkedHashSet()
            for (item in this.types) {
                types.add(item.second)
                if (item.second.kind() == ResourceKind.Photos) {
                    // when Photos selected, Videos are restored as well
                    types.add(item.second.withKind(ResourceKind.Videos) as RestorableResourceKind)
                }
            }
            this.startRestoreByTypes(activity, types, uiRestoreParams)
        } else if (this.hasIdsToRestore()) {
            this.observeIdChanges()
            this.startRestoreByIds(activity, ids.map { it.second }.toSet(), uiRestoreParams)
        } else {
            viewState.showRestoreResult(isDesktopBrowse, 0, 0, 0)
        }
    }

    /**
     * Without telephony, and when messages are not skipped, the view reports that SMS restore is
     * unsupported. When this app is not the default SMS app, the user is prompted and this method
     * does not restore.
     */
    open fun proceedWithRestore(activity: Activity, rxPermissions: RxPermissions, skipMessages: Boolean) {
        if (!DeviceUtils.hasTelephony(activity) && !skipMessages) {
            viewState.showSmsRestoreUnsupported(uiRestoreParams.restoreToOriginal)
        } else {
            if (skipMessages) {
                // user chose to skip messages
                if (hasTypesToRestore()) {
                    // Messages are removed from both lists before restoring the rest.
                    this.types = types.filter { it.second.kind() != ResourceKind.Messages }
                }
                if (hasIdsToRestore()) {
                    this.ids = ids.filter { it.second.kind() != ResourceKind.Messages }
                }
                this.restoreSelected(activity, rxPermissions)
            } else {
                if (!DefaultSmsHelper.isDefaultSmsApp(activity)) {
                    DefaultSmsHelper.promptChangeDefaultSms(activity, settingsInteractor)
                } else {
                    this.restoreSelected(activity, rxPermissions)
                }
            }
        }
    }

    /**
     * Runs only when types are pending. It deselects the listed item that matches the pending
     * Messages type, then restarts the request from selectedItems with the stored dialog choices.
     */
    open fun onRestoreTypesSelection(activity: Activity, rxPermissions: RxPermissions) {
        if (hasTypesToRestore()) {
            val defaultSms = types.firstOrNull { item ->
                item.second.kind() == ResourceKind.Messages
            }
            if (defaultSms != null) {
                // deselect sms
                val smsItem = items.firstOrNull { item ->
                    item.restorable == defaultSms.second
                }
                if (smsItem != null) {
                    smsItem.isSelected = false
                    notifySelectionChanged(smsItem)
                }
            }

            restoreWithUiParams(activity, rxPermissions, uiRestoreParams)
        }
    }

    open val isSelectable: Boolean
        get() = selectable

    fun isSelectionMode(): Boolean {
        return selectionMode
    }

    /**
     * Turns the mode on only when it is off and at least one item is selectable. The empty update
     * still asks the view to refresh.
     */
    fun enableSelectionMode() {
        if (!selectionMode && hasSelectableItems()) {
            selectionMode = true
            viewState.onSelectionModeChanged()
            viewState.updateItems(emptyList())
        }
    }

    /**
     * The onSelectionChanged hook runs while selectionMode is still true. Clearing the flags and
     * then syncing removes the filtered items' pairs; pairs of items outside filterItems stay in
     * the set.
     */
    fun disableSelectionMode() {
        if (!selectionMode) {
            return
        }
        onSelectionChanged()

        selectionMode = false
        viewState.onSelectionModeChanged()
        val selectableItems = clearSelection()
        updateSelections(selectableItems)
        viewState.updateItems(selectableItems)
    }

    fun hasSelectableItems(): Boolean {
        for (item in items) {
            if (item.selectable()) {
                return true
            }
        }
        return false
    }

    /**
     * Returns the live list, so changes made through it affect the presenter's state.
     */
    protected fun getItems(): LinkedList<I> {
        return items
    }

    /**
     * Returns the live set, not a copy.
     */
    open fun getSelectedItems(): Set<Pair<String, RestorableItem>> {
        return selectedItems
    }

    val hasSelection: Boolean
        get() = !selectedItems.isEmpty()
    val isDesktopBrowseMode: Boolean
        get() = isDesktopBrowse

    open fun onSelectionChanged() {
    }

    /**
     * Picks the watch mode once, on first attach, and resets the tracker states that belong to
     * that mode.
     */
    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        if (shouldObserveTrackerChanges()) {
            observeTypesChanges()
            restoreTracker.resetAnalysisStates()
        } else {
            observeIdChanges()
            restoreTracker.resetBackupStates()
        }
    }

    /**
     * Hiding clears the watch tags and the restore tags alike, so running restore subscriptions
     * are dropped too. release() starts the watch again.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        if (!visible) {
            clearTag(observeTypesTag)
            clearTag(observeIdsTag)
            clearTag(startRestoreByIdsTag)
            clearTag(startRestoreByTypesTag)
        }
        super.onVisibilityChanged(visible)
    }
}
