/*
 * Shows the contact and link rows for one destination, whose id travels in the "di_id" argument.
 * onViewCreated sets up the list, builds an adapter that forwards plain clicks to the presenter
 * and starts the first load. The presenter then drives the screen through AccountProviderView:
 * showLoading reveals the overlay and spinner, showAccountProviders adds rows and hideLoading ends
 * the load and refreshes the title. initPresenter builds the presenter for the same destination
 * with a SettingsScenario taken from navigation.
 */
package app.accountprovider

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import app.backups.flow.SettingsScenario
import app.pagination.DetailsModel
import app.restore.ItemClickType
import app.restore.Titled
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui.AbsListFragment
import com.ralrorel.mobile.ui.ExpandableList

class AccountProviderFragment : AbsListFragment<AccountProviderPresenter, AccountProviderView, DetailsModel,
        ProviderItem>(null), AccountProviderView, Titled, ExpandableList {

    private lateinit var progress : ProgressBar
    private lateinit var background : View

    /**
     * Backs selectedPosition; nothing in the class assigns it, so it stays 0.
     */
    private var position : Int = 0

    override val isCollapsible: Boolean = true

    override val isSelectable2: Boolean = true

    override val itemCount: Int = 0

    override var isExpanded: Boolean = false

    override val expandMode: ExpandableList.ExpandMode = ExpandableList.ExpandMode.COLLAPSE

    override fun setAllExpanded(expanded: Boolean) {

    }

    override val selectedPosition: Int
        get() = position;

    /**
     * Read from resources on each access; hideLoading asks titleHolder to re-read it.
     */
    override val title: String
        get() = context.getString(R.string.fragment_account_provider_title)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_account_provider, container, false)
    }

    override fun showAccountProviders(accountProviderListItems: MutableList<ProviderItem>) {
        // Passes the adapter's footer, which onViewCreated sets to null.
        addItems(accountProviderListItems, adapter.footer)
    }

    override fun showLoading() {
        background.visibility = View.VISIBLE
        progress.visibility = View.VISIBLE
        // Also hands the footer to the base class's own loading display.
        showLoading(adapter.footer)
    }

    override fun hideLoading() {
        // The base fetch state is closed before the title is updated and the overlay hidden.
        baseFinishGet()
        titleHolder.updateTitle()
        background.visibility = View.GONE
        progress.visibility = View.GONE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setLayoutManager(LinearLayoutManager(context))

        // These lookups must come before presenter.refresh below, because refresh calls
        // showLoading synchronously and touching these lateinit views first would throw.
        background = view.findViewById(R.id.progress_background)
        progress = view.findViewById(R.id.progress)

        // Only ItemClickType.CLICK reaches the presenter; other click types are ignored.
        adapter = AccountProviderAdapter(context) { clickType, item ->
            if (ItemClickType.CLICK == clickType)
                presenter.onItemClick(item)
        }
        adapter.footer = null

        recyclerView.adapter = adapter

        // Starts the first load once views and adapter are in place.
        presenter.refresh()
    }

    override fun loadData(reload: Boolean) {
        // Both reload and plain load requests go through the same refresh path.
        presenter.refresh()
    }

    override fun initPresenter() {
        presenter = AccountProviderPresenter.newInstance(diId).apply {
            setScenario(this@AccountProviderFragment.navigation.getScenario(SettingsScenario::class.java,
                    this@AccountProviderFragment.requireContext(), this@AccountProviderFragment.fragmentNavigation))
        }
    }

    companion object {

        /**
         * The destination id is stored under "di_id", the key AccountProviderPresenter.newInstance
         * also uses.
         */
        fun newInstance(destinationId: String): AccountProviderFragment {
            return AccountProviderFragment().apply {
                arguments = Bundle().apply { putString("di_id", destinationId) }
            }
        }
    }
}
