/*
 * Loads the contacts named by the stored object ids from a destination on an io thread, turns them
 * into detail rows for the view and selects one item that groups them. Arguments written by
 * newInstance feed the base-class getters. The LOAD_ITEM_TAG disposable marks a running load, so a
 * second loadContactData call returns early; onInit must come first so the views exist.
 */
package app.contactdetails

import restore.RestorableItem
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import android.os.Bundle
import app.backup.model2.PermissionHelper
import app.backup.model3.Contact
import app.backup.model3.ItemId
import app.contacts.ContactItem
import app.di.Destination
import app.glide.DestinationItemHolder
import app.glide.GlideHolder
import logging.Logger2
import app.model.ResourceKind
import app.restore.ui.RestorePresenterBase
import app.selection.SelectableItem
import app.util.areListsEqual
import com.ralrorel.mobile.App
import com.bumptech.glide.RequestManager as l_2
import io.reactivex.Single as t_2
import okhttp3.OkHttpClient as z_2
import java.util.EnumSet
import java.util.LinkedList
import javax.inject.Inject

class ContactDetailsPresenter : RestorePresenterBase<ContactDetailsView, ContactItem>(
	EnumSet.of(
		ResourceKind.Contacts
	)
), GlideHolder{
	@Inject
	override lateinit var glide: l_2
	/**
	 * Set only by ensureDestinationLoaded; because it is lateinit, reading it earlier, as
	 * displayTitle does, throws.
	 */
	lateinit var destinationItem: Destination


	override fun updateRestoreState(forceRefresh: Boolean) {
		Logger2.debug("updateList")
	}

	override fun selectItem(item: ContactItem) {
		Logger2.debug("onClickImpl")
	}

	public fun onInit(bundle: Bundle?) {
		viewState.setupViews()
		loadContactData()
	}

	/**
	 * Read from the "show_deleted" argument on first use; Bundle.getBoolean returns false when the
	 * key is absent.
	 */
	private val showDeleted: Boolean by lazy { requireArguments().getBoolean("show_deleted") }

	init {
		screenName = "ContactDetailsPresenter"
	}

	public val displayTitle: z_2?
        get() {
			return destinationItem.httpClient
		}


	private fun notifyItem(item: SelectableItem) {
		viewState.updateItem(item)
	}

	private fun loadContactData() {
		Logger2.debug("loadContactData")
		// Loading is shown before the tag check, so a repeated call still shows it and the running
		// load hides it.
		viewState.showLoading()
		if (hasTag(LOAD_ITEM_TAG)) {
			Logger2.info("Ignore 'loadContactData' process because has active one")
			return
		}
		Logger2.debug("loadContactData")
		// doFinally clears the tag after success, error or disposal, which lets the next call load
		// again.
		val disposable = t_2.fromCallable<List<Contact>> {
			val diId = getDiId()
			val destinations = destinationManager.getDestinationById(diId)
			val persistentObjectIds = repObjectIds
			val contacts: ArrayList<Contact> = ArrayList<Contact>(10)
			// If getComputer returns null or the item is not a Contact, the cast throws and the
			// error callback below runs instead.
			for (objectId in persistentObjectIds) {
				val items = destinations.certificates.getComputer(archiveId, false)
					?.getItem(objectId, false) as Contact
				contacts.add(items)
			}
			contacts
		}
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.doFinally { clearTag(LOAD_ITEM_TAG) }
			.subscribe({ contacts ->
				val detailsTypes = LinkedList<ContactDetailsItem>()

				// The name row uses the first contact's display name, or an empty string when there
				// is no contact or that name is null.
				detailsTypes.add(ContactDetailsItem(NameDetails(contacts.firstOrNull()?.displayName ?: "")))
				// Order is the name row, then for each contact an account row and one PhoneDetails
				// row per email: two contacts with one and two emails give 1 + 2 + 3 = 6 rows.
				for (contact in contacts) {
					detailsTypes.add(ContactDetailsItem(AccountDetails(DetailsAccountInfo(contact.title, contact.phone))))
					for (email in contact.emails) {
						detailsTypes.add(ContactDetailsItem(PhoneDetails(email)))
					}
				}

				viewState.showContactItems(detailsTypes)
				viewState.hideLoading()
				// The first contact becomes the root and the others its inner items; with no
				// contacts nothing is selected.
				var rootItem: ContactItem? = null
				for (contact in contacts) {
					val subItem = ContactItem(contact)
					if (rootItem == null) {
						rootItem = subItem
					} else rootItem.addInnerItem(subItem)
				}
				if (rootItem != null) {
					selectSingleItem(rootItem)
					notifyItem(rootItem)
				}
			}, { throwable ->
				viewState.hideLoading()
				viewState.showError(throwable)
			})

		addDisposable(LOAD_ITEM_TAG, disposable)
	}

	fun ensureDestinationLoaded(func: () -> Unit) {
		// Reloads and reinjects only when the destination is unset or its id differs from the
		// argument, so glide is injected before func runs.
		if (!this::destinationItem.isInitialized || destinationItem.id != getDiId()) {
			destinationItem = destinationManager.getDestinationById(getDiId())
			App.component().plus(DestinationItemHolder(destinationItem)).inject(this)
		}
		func()
	}

	/** SelectedItemsHolder's question, answered by the base's selection. */
	override fun hasSelection(): Boolean = hasSelection

	public override fun filterItems(list: List<ContactItem>): List<ContactItem> {
		return list
	}

	/**
	 * The items are ignored; the set depends only on the Contacts kind.
	 */
	public override fun buildPermissionsSet(itemsToRestore: Collection<Pair<String, RestorableItem>>): Set<String> {
		return PermissionHelper.getKindPermissions(ResourceKind.Contacts)
	}

	fun hasDataChanged(
		destinationItemId: String,
		archiveId: String,
		backupId: Long,
		repositoryObjectIds: List<ItemId>,
		showDeleted: Boolean
	): Boolean {
		// The backup check runs first and short-circuits; the id lists and the show-deleted flags
		// are compared only after it.
		return (super.isDifferentBackup(destinationItemId, archiveId, backupId)
				|| !repObjectIds.areListsEqual<ItemId>(repositoryObjectIds)
				|| this.showDeleted != showDeleted)
	}

	override fun destroyView(retainInstance: Boolean) {
		// A retained instance keeps its load running; the base is told about the view in either
		// case.
		if (!retainInstance) {
			clearTag(LOAD_ITEM_TAG)
			destroy()
		}

		super.destroyView(retainInstance)
	}

	fun showEmptyMessage() {
		viewState.showEmpty()
	}


	companion object {
		private const val LOAD_ITEM_TAG = "LOAD_ITEM_TAG"

		fun newInstance(
			destinationId: String,
			archiveId: String,
			backupId: Long,
			repositoryObjectIds: List<ItemId>,
			showDeleted: Boolean
		): ContactDetailsPresenter {
			val presenter = ContactDetailsPresenter()
			val args = Bundle()
			args.putString("di_id", destinationId)
			args.putString("archive_id", archiveId)
			args.putLong("slice_id", backupId)
			// The cast requires the caller to pass an ArrayList; any other list throws
			// ClassCastException.
			args.putSerializable("rep_object_ids", repositoryObjectIds as ArrayList<*>)
			args.putBoolean("show_deleted", showDeleted)
			presenter.setArguments(args)
			return presenter
		}
	}
}
