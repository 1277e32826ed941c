/*
 * Loads the messages of one backed-up thread and hands them to a MessagesListView, wrapping each
 * email as a MessageItem that carries its selection state. newInstance packs the destination,
 * archive, backup, thread, recipients and deleted flag into arguments, and the lazy properties and
 * threadId read them back. runWithDestination must run first so destinationItem is set and
 * dependencies are injected before client() is used. updateRestoreState reuses the cached items
 * when it can. Otherwise it runs one background query tagged "GET_LIST_TASK_TAG", so a second call
 * made while that query runs is dropped, and destroyView keeps the query alive across
 * configuration changes.
 */
package app.messages

import android.app.Activity
import android.os.Bundle
import app.backup.model2.PermissionHelper
import app.backup.model2.RecipientsResolver.RecipientsStruct as RecipientsInfo
import app.backup.model3.ContactGroup
import app.backup.model3.Email as RealEmail
import app.backup.model3.ItemId as RepositoryObjectId
import app.di.Destination
import app.glide.DestinationItemHolder
import app.model.ResourceKind
import app.restore.toMainThreadObservable
import com.ralrorel.mobile.App
import com.ralrorel.mobile.ui.RestoreSelectionPresenter
import com.bumptech.glide.RequestManager
import app.glide.GlideHolder
import java.util.ArrayList
import java.util.EnumSet
import logging.Logger
import okhttp3.OkHttpClient as Client
import restoremode.UiRestoreParams as RestoreParams
import restore.RestorableItem
import io.reactivex.Observable as Observable2
import io.reactivex.Single as Single2

class MessagesListFragment : RestoreSelectionPresenter<MessageItem, MessagesListView>(EnumSet.of(ResourceKind.Messages)),
    GlideHolder {
    override lateinit var glide: RequestManager

    companion object FACTORY {
        /**
         * The argument keys written here are the ones recipientsLazy, showDeletedLazy and threadId
         * read back, so renaming a key on one side alone breaks the lookup.
         */
        fun newInstance(destinationId: String,
                        archiveId: String,
                        backupId: Long,
                        messageThreadId: RepositoryObjectId,
                        recipients: RecipientsInfo,
                        showDeleted: Boolean): MessagesListFragment {

            return MessagesListFragment().apply {
                arguments = Bundle().apply {
                    putString("di_id", destinationId)
                    putString("archive_id", archiveId)
                    putLong("slice_id", backupId)
                    putSerializable("rep_object_id", messageThreadId)
                    putSerializable("some_object", recipients)
                    putBoolean("show_deleted", showDeleted)
                }
            }
        }
    }

    init {
        screenName = "MessagesListPresenter"
    }

    /** SelectedItemsHolder's question, answered by the base's selection. */
    override fun hasSelection(): Boolean = hasSelection

    lateinit var destinationItem: Destination

    /**
     * Read from the arguments once, on first access, and cached after that; later edits to the
     * arguments bundle are not seen.
     */
    private val recipientsLazy = lazy {
        arguments?.getSerializable("some_object") as RecipientsInfo
    }

    private val showDeletedLazy = lazy {
        arguments!!.getBoolean("show_deleted")
    }

    private val recipients: RecipientsInfo by recipientsLazy

    val title get() = recipients.recipientsDisplayName

    /**
     * Null when the recipients have no thumbnail photo.
     */
    val uriString
        get() = recipients.photoThumbnailUri?.toString()

    private val showDeleted by showDeletedLazy

    /** The thread's id, stored under "rep_object_id" by newInstance. */
    private val threadId get() = requireArguments().getSerializable(REP_OBJECT_ID) as RepositoryObjectId

    /**
     * destinationItem is assigned only here, so this must run before client() or any other read of
     * destinationItem, or the lateinit access throws; func runs only after injection.
     */
    fun runWithDestination(func: () -> Unit) {
        destinationItem = destinationManager.getDestinationById(diId)
        App.appComponent().plus(DestinationItemHolder(destinationItem)).inject(this)
        func()
    }

    fun hasChanges(destinationItemId: String,
                   archiveId: String,
                   backupId: Long,
                   repositoryObjectId: RepositoryObjectId?,
                   recipients: RecipientsInfo,
                   showDeleted: Boolean): Boolean {
        // True if the backup, thread, recipients or deleted flag differ; recipients are compared
        // with equals, and a null repositoryObjectId always counts as a change because threadId is
        // read as non-null.
        return super.isDifferentBackup(destinationItemId, archiveId, backupId)
                || this.threadId != repositoryObjectId
                || this.recipients != recipients
                || this.showDeleted != showDeleted
    }

    /**
     * Returns the list unchanged, so every loaded message is shown.
     */
    override fun filterItems(list: List<MessageItem>): List<MessageItem> {
        return list
    }

    override fun buildPermissionsSet(itemsToRestore: Collection<Pair<String, RestorableItem>>): Set<String> {
        // The permissions depend only on the Messages kind, never on which items are being
        // restored.
        return PermissionHelper.getKindPermissions(ResourceKind.Messages)
    }

    fun client(): Client {
        return destinationItem.httpClient
    }

    override fun selectItem(item: MessageItem) {
        Logger.debug("onClickImpl $item")
    }

    /**
     * Reloads without clearing, so cached items are shown again without a new query.
     */
    fun restoreList(@Suppress("UNUSED_PARAMETER") bundle: Bundle?) {
        updateRestoreState(false)
    }

    override fun destroyView(isChangingConfig: Boolean) {
        // On a configuration change the tag is kept, so the running load survives and an
        // updateRestoreState call made meanwhile returns early instead of starting a second one.
        if (!isChangingConfig) {
            clearTag("GET_LIST_TASK_TAG")
        }
        super.destroyView(isChangingConfig)
    }

    override fun restoreWithUiParams(activity: Activity, rxPermissions: com.tbruyelle.rxpermissions2.RxPermissions, uiRestoreParams: RestoreParams) {
        // uiRestoreParams are not consulted; every restore from this screen passes the same false
        // flag.
        proceedWithRestore(activity, rxPermissions, false)
    }

    override fun onRestoreTypesSelection(activity: Activity, rxPermissions: com.tbruyelle.rxpermissions2.RxPermissions) {
        // do nothing
    }

    override fun updateRestoreState(shouldRetry: Boolean) {
        (viewState as MessagesListView).showLoading()

        // The loading indicator stays on here; the running task hides it when it completes or
        // fails.
        if (hasTag("GET_LIST_TASK_TAG")) {
            Logger.info("Ignore updateList($shouldRetry) process because has active one")
            return
        }

        Logger.debug("updateList($shouldRetry)")

        // A retry drops the cache so the list is fetched again.
        if (shouldRetry) {
            items.clear()
        }

        // Cached path: with three items already loaded and shouldRetry false, the view gets those
        // three items and loading ends without any query.
        if (items.isNotEmpty()) {
            (viewState as MessagesListView).appendItems(filterItems(items))
            (viewState as MessagesListView).hideLoading()
            release()
            return
        }

        // Runs on the io scheduler set below; a missing archive source or thread yields an empty
        // stream, which goes straight to the completion handler and hides the loader.
        val getListSingle = Single2.fromCallable {
            destinationManager.getDestinationById(diId)
        }.flatMapObservable { destinationItem ->
            val source = destinationItem.certificates.getComputer(archiveId, false)

            // A found item that is not a ContactGroup makes this cast throw, and the error reaches
            // the error handler below.
            val messageThread = source?.let { s ->
                s.getItem(threadId, false) as ContactGroup?
            }

            return@flatMapObservable messageThread?.getEmails(false, showDeleted)?.let {
                val observable2 = it.toMainThreadObservable()
                observable2
            } ?: Observable2.empty<List<RealEmail>>()
        }.map { models ->
            val items = ArrayList<MessageItem>(models.size)

            for (item in models) {
                // wrap and fill with bool selection info
                val wrappedItem = MessageItem(item).also {
                    // Selection is copied in at load time so items already selected show as
                    // selected after a reload.
                    it.isSelected = isItemSelected(it)
                }

                items.add(wrappedItem)
            }

            items
        }

        // Each emission appends to items and pushes the whole accumulated list to the view; hiding
        // the loader and release wait for completion or error.
        val disposable = getListSingle
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .doFinally {
                // Runs on completion, error or disposal, so a finished or cancelled load no longer
                // blocks a later updateRestoreState.
                clearTag("GET_LIST_TASK_TAG")
            }
            .subscribe({ listIt ->
                items.addAll(listIt)
                (viewState as MessagesListView).appendItems(filterItems(items))
            }, { throwable ->
                (viewState as MessagesListView).hideLoading()
                viewState.showError(throwable)
                release()
            }, {
                (viewState as MessagesListView).hideLoading()
                release()
            })

        // Registered under the same tag that hasTag checks above, which marks the load as active.
        addDisposable("GET_LIST_TASK_TAG", disposable)
    }
}
