/*
 * Shows the resource kinds found in one archive as a list and forwards taps, long taps and
 * restore-button presses to a ProvidersListPresenter. initPresenter reuses a presenter kept in the
 * shared holder unless the destination arguments differ, then hands it a FilesScenario.
 * onViewCreated builds the list, adapter and button, and only then lets the presenter restore its
 * state. Progress callbacks toggle an overlay and the restore button, and each item update
 * recomputes whether the button container is visible.
 */
package app.providers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import app.backup.model2.BackupInfoMessage.ErrorAction
import app.backups.flow.FilesScenario
import app.ui.list.DividerItemDecoration as ListDividerDecoration
import logging.Logger2
import app.pagination.DetailsModel
import app.restore.ItemClickType
import app.restore.ListLayoutMode
import app.restore.PresenterHost as PresentersHolder
import app.restore.Titled
import app.restore.ui.AbsBrowseResourcesFragment
import app.selection.SelectableItem
import app.ui.updateVisibilityWithAnimation
import app.ui.SlideDirection
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.domain.exception.NoArchiveFoundException
import com.ralrorel.mobile.ui.FragmentNavigation

class ProvidersListFragment :
	AbsBrowseResourcesFragment<ProvidersListPresenter, ProvidersView, DetailsModel, ResourceItem>(),
	ProvidersView, Titled {

	private lateinit var recoverAllButtonContainer: View
	private lateinit var recoverAllButton: View
	private lateinit var background: View
	private lateinit var progress: ProgressBar

	/**
	 * Switches to HIDDEN while the presenter is in selection mode and uses FLAT otherwise.
	 */
	override val displayMode: ListLayoutMode
		get() = if (presenter.isSelectionMode()) ListLayoutMode.HIDDEN else ListLayoutMode.FLAT

	override fun loadData(updateList: Boolean) {
		Logger2.debug("updateList:%s", updateList)
		super.loadData(updateList)
		// Runs after the base load so the presenter refreshes restore state with the same
		// updateList flag.
		presenter.updateRestoreState(updateList)
	}

	override fun updateItems(selectableItems: List<SelectableItem>) {
		super.updateItems(selectableItems)

		// "Recover all" is offered only while no item is selected or in progress
		val noneSelected = selectableItems.none { it.isSelected || it.isDownloading }
		// The button needs all three conditions. With two items where one is downloading,
		// noneSelected is false and the container slides away.
		val shouldShow: Boolean =
			noneSelected && !presenter.isSelectionMode() && presenter.hasSelectableItems()
		recoverAllButtonContainer.updateVisibilityWithAnimation(shouldShow, SlideDirection.UP)
	}

	override fun onProgressStart() {
		recoverAllButton.setEnabled(true)
		background.setVisibility(View.GONE)
		progress.setVisibility(View.GONE)
	}

	/**
	 * Casts the host activity to FragmentNavigation, so a host of any other type throws
	 * ClassCastException here.
	 */
	override fun showNoResourceTypes() {
		(activity as FragmentNavigation).setTitle(getString(R.string.fragment_providers_unsupported_item_notification))
	}

	override fun showError(throwable: Throwable, resolver: ErrorAction?) {
		// A missing archive is handled here rather than by the base class. When this fragment is
		// not on top, the error is dropped without any message.
		if (throwable is NoArchiveFoundException) {
			if (isTopFragment) {
				showErrorMessage(getString(R.string.fragment_providers_no_archive_error_message))
			}
			return
		}
		super.showError(throwable, resolver)
	}

	override val title: String?
		get() = presenter.title

	override fun initPresenter() {
		val holder: PresentersHolder = presentersHolder
		// The holder keeps one presenter under TAG. It is reused so that its state survives the
		// fragment being recreated.
		var presenter: ProvidersListPresenter? =
			holder.findScreen(ProvidersListPresenter.TAG) as? ProvidersListPresenter
		// A new presenter is built when none is cached or when the cached one reports a change in
		// destination, archive or slice. Otherwise the old one would show another archive's data.
		if (presenter == null ||
			presenter.isDestinationChanged(
				diId,
				name,
				archiveId,
				archiveName,
				sliceId
			)
		) {
			presenter = ProvidersListPresenter.newInstance(
				diId,
				name,
				archiveId,
				archiveName,
				sliceId
			)
			holder.attachScreen(presenter)
		}
		// Runs on every call, so even a reused presenter gets a scenario bound to the current
		// context and navigation.
		presenter.setScenario(
			navigation.getScenario(
				FilesScenario::class.java,
				requireContext(),
				fragmentNavigation
			)
		)
		this.presenter = presenter
	}

	override fun onProgressEnd() {
		recoverAllButton.setEnabled(false)
		background.setVisibility(View.VISIBLE)
		progress.setVisibility(View.VISIBLE)
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.fragment_providers_list_2, container, false)
	}

	/**
	 * The lateinit views must be assigned before the presenter restores state. updateItems and the
	 * progress callbacks read them, and reading them earlier throws
	 * UninitializedPropertyAccessException.
	 */
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		val layoutManager = LinearLayoutManager(requireContext())
		setLayoutManager(layoutManager)
		background = view.findViewById(R.id.progress_background)
		progress = view.findViewById(R.id.progress)
		setAdapter2(
			ResourceListAdapter(
				requireContext(),
				presenter,
				{ type: ItemClickType, item: ResourceItem ->
					when (type) {
						ItemClickType.CLICK -> {
							presenter.onItemClick(item)
						}

						ItemClickType.LONG_CLICK -> {
							presenter.onItemLongClick(item)
						}

						else -> {}
					}
				})
		)
		recyclerView.setAdapter(adapter)
		recyclerView.addItemDecoration(
			ListDividerDecoration(
				requireContext(),
				R.dimen.di_list_space,
				R.attr.themedDividerColor,
				R.dimen.divider_height,
				-1,
				-1,
				R.dimen.items_divider_offset,
				0
			)
		)
		// Stops the list from taking part in nested scrolling with its parent.
		ViewCompat.setNestedScrollingEnabled(recyclerView, false)
		recoverAllButtonContainer = view.findViewById(R.id.providers_recover_all_btn_container)
		recoverAllButton = view.findViewById(R.id.providers_recover_all_btn)
		recoverAllButton.setOnClickListener(View.OnClickListener { showRestoreModeDialog() })
		// Comes last so that every view and the adapter already exist when restored state triggers
		// callbacks.
		presenter.onStateRestored(savedInstanceState)
	}

	override fun showProgress() {
		Logger2.debug("onStartGet")
		// Loading calls onProgressEnd, which disables the restore button and shows the overlay.
		// hideProgress calls onProgressStart, which reverses both.
		onProgressEnd()
		showLoading(adapter.footer)
	}

	override fun hideProgress() {
		Logger2.debug("onFinishGet")
		onProgressStart()
		hideLoading()
	}

	override fun showItems(providersListItems: List<ResourceItem>) {
		Logger2.debug("onNextItems: $providersListItems")
		addItems(providersListItems, null)
		// Refreshes the title after items are added, because title is read from the presenter.
		titleHolder.updateTitle()
	}

	companion object {
		/**
		 * When backupId is null, no "slice_id" key is written. For example, newInstance("d", "n",
		 * "a", "an", null) stores only four strings.
		 */
		fun newInstance(
			destinationId: String, destinationName: String, archiveId: String,
			archiveName: String, backupId: Long?
		): ProvidersListFragment {
			val fragment = ProvidersListFragment()
			val arguments = Bundle()
			if (backupId != null) {
				arguments.putLong("slice_id", backupId)
			}
			arguments.putString("archive_id", archiveId)
			arguments.putString("archive_name", archiveName)
			arguments.putString("di_id", destinationId)
			arguments.putString("name", destinationName)
			fragment.arguments = arguments
			return fragment
		}
	}
}
