/*
 * Shows one message thread from a backup slice as a list, with a presenter that is kept in
 * presentersHolder and reused across view recreation. The presenter is looked up by name and is
 * replaced only when it is missing or reports changes for this thread's ids, recipients or
 * deleted-items flag. Once the view is created, the fragment builds a MessagesAdapter that routes
 * clicks to the presenter, then asks the presenter to restore the saved list. Arguments come from
 * newInstance and must use the same keys.
 */
package app.messages

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import app.backup.model2.RecipientsResolver.RecipientsStruct as RecipientsInfo
import app.backup.model3.ItemId
import app.backups.flow.FilesScenario
import app.pagination.DetailsModel
import app.restore.ItemClickType as ClickType
import app.restore.Titled
import app.restore.ui.AbsBrowseResourcesFragment
import app.ui.list.SpaceItemDecoration
import com.ralrorel.cyberb2c.R

class MessagesFragment : AbsBrowseResourcesFragment<MessagesListFragment, MessagesListView, DetailsModel, MessageItem>(),
    MessagesListView, Titled {

    /**
     * Read lazily from the "some_object" argument written by newInstance. A missing value fails
     * the cast to a non-null type.
     */
    private val recipients: RecipientsInfo by lazy {
        arguments?.getSerializable("some_object") as RecipientsInfo
    }
    /**
     * Lazy, so arguments are read on first use. It throws if the fragment has no arguments.
     */
    private val showDeleted by lazy { arguments!!.getBoolean("show_deleted") }

    /**
     * The base load runs first, then the presenter refreshes its restore state with the same
     * forced flag.
     */
    override fun loadData(forced: Boolean) {
        super.loadData(forced)
        presenter.updateRestoreState(forced)
    }

    override fun hideLoading() {
        finishLoading()
    }

    /**
     * The title is refreshed after each append, since it comes from the presenter.
     */
    override fun appendItems(list: List<MessageItem>) {
        addItems(list, null)
        titleHolder.updateTitle()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_threads_list, container, false)
    }

    override fun showLoading() {
        showLoading(adapter.footer)
    }

    override val title: String?
        get() = presenter.title

    /**
     * Reuses the stored "MessagesListPresenter" unless hasChanges reports different parameters,
     * and otherwise creates and attaches a new one. The scenario is set in both cases.
     */
    override fun initPresenter() {
        var presenter = presentersHolder.findScreen("MessagesListPresenter") as MessagesListFragment?

        if (presenter == null || presenter.hasChanges(
                diId,
                archiveId,
                sliceId,
                arguments!!.getSerializable("rep_object_id") as ItemId,
                recipients,
                showDeleted
            )
        ) {
            presenter = MessagesListFragment.FACTORY.newInstance(
                diId,
                archiveId,
                sliceId,
                arguments!!.getSerializable("rep_object_id") as ItemId,
                recipients,
                showDeleted
            )
            presentersHolder.attachScreen(presenter)
        }

        presenter.setScenario(navigation.getScenario(FilesScenario::class.java, context, fragmentNavigation))
        this.presenter = presenter
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initRecyclerView(LinearLayoutManager(context))
        recyclerView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)

        presenter.runWithDestination {}

        // The presenter serves as the selection holder, the click target and the Glide holder. Its
        // uriString becomes the avatar for incoming rows, and click types other than click and
        // long click are ignored.
        adapter = MessagesAdapter(context, presenter, { clickType, item ->
            when (clickType) {
                ClickType.CLICK -> presenter.onItemClick(item)
                ClickType.LONG_CLICK -> presenter.onItemLongClick(item)
                else -> {
                }
            }
        }, presenter, presenter.uriString)

        // The adapter starts empty before it is attached, and the list is filled by restoreList or
        // later appends.
        adapter.setItems(emptyList())
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(SpaceItemDecoration(context, R.dimen.di_list_space))

        // Runs after the adapter is attached, so restored items have somewhere to go.
        presenter.restoreList(savedInstanceState)
    }

    companion object {

        /**
         * The key names must match what the fragment reads. Note that backupId is stored under
         * "slice_id", and the thread id and recipients are stored as Serializable values.
         */
        fun newInstance(
            destinationId: String,
            archiveId: String,
            backupId: Long,
            messageThreadId: ItemId,
            recipients: RecipientsInfo,
            showDeleted: Boolean
        ): MessagesFragment {
            val fragment = MessagesFragment()
            val args = Bundle()
            args.putString("di_id", destinationId)
            args.putString("archive_id", archiveId)
            args.putLong("slice_id", backupId)
            args.putSerializable("rep_object_id", messageThreadId)
            args.putSerializable("some_object", recipients)
            args.putBoolean("show_deleted", showDeleted)
            fragment.arguments = args
            return fragment
        }
    }
}
