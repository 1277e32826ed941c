/*
 * Shows a contact's detail rows and a photo, and animates the photo between a small and a
 * full-frame layout. The fragment is its own Glide listener. setupViews fills pendingUris from the
 * arguments, and loadNextImage loads one link at a time. onLoadFailed moves on to the next link
 * after a delay, and a round initials drawable is used once the queue runs out. onResourceReady
 * shows the bitmap as a circle and releases the postponed enter transition. showEmpty switches
 * between two ConstraintSet snapshots of the frame, and the transition listener flips expanded
 * only when the animation ends. That flag is saved in instance state and reapplied through
 * pendingExpand once a photo arrives.
 */
package app.contactdetails

import androidx.transition.ChangeBounds as c_2
import androidx.transition.Transition as l_2
import androidx.transition.TransitionManager as n_2
import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.transition.TransitionInflater
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnticipateOvershootInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet as d_2
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory as e_2
import androidx.core.view.ViewCompat as h0_2
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrorel.cyberb2c.R
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener as f_2
import com.bumptech.glide.request.RequestOptions as g_2
import app.contacts.ContactItem
import app.contacts.ContactUtils
import app.ui.list.DividerItemDecoration
import app.backups.flow.FilesScenario
import app.restore.ui.RestoreFragmentBase
import java.net.URI
import java.util.LinkedList
import logging.Logger2
import app.glide.GlideHolder
import app.backup.model3.ItemId
import app.restore.ListLayoutMode
import app.restore.MenuHandler
import app.restore.Titled
import app.util.ViewUtils as ThemeUtils
import com.bumptech.glide.request.target.Target as i_2
import com.bumptech.glide.load.DataSource
import com.amulyakhare.textdrawable.TextDrawable

/**
 * Implementing f_2<Bitmap> lets loadNextImage pass this fragment as the Glide request listener.
 */
internal class ContactDetailsFragment : RestoreFragmentBase<ContactDetailsPresenter, ContactDetailsView, ContactItem>(), ContactDetailsView, MenuHandler,
	Titled,
	f_2<Bitmap> {

	private lateinit var frame: ConstraintLayout
	private lateinit var image: ImageView
	private lateinit var recyclerView: RecyclerView
	private lateinit var progress: ProgressBar
	private lateinit var adapter: ContactDetailsAdapter
	/**
	 * Both sets are filled in onViewCreated: collapsedConstraints keeps the inflated layout, and
	 * expandedConstraints adds edge pins.
	 */
	private val collapsedConstraints = d_2()
	private val expandedConstraints = d_2()
	/**
	 * One transition serves both directions of showEmpty: 1200 ms with an overshoot interpolator.
	 */
	private val imageTransition: l_2 = c_2().apply {
		setInterpolator(AnticipateOvershootInterpolator(1.0F))
		setDuration(1200L)
	}.addListener(object : l_2.TransitionListener {
		override fun onTransitionCancel(transition: l_2) {

		}

		override fun onTransitionPause(transition: l_2) {

		}

		override fun onTransitionEnd(transition: l_2) {
			// expanded still holds the state being left, so a collapse that just ended makes the
			// photo circular again.
			if (expanded) {
				if (image.drawable is RoundedBitmapDrawable) {
					(image.drawable as RoundedBitmapDrawable).setCircular(true)
				}
			}
			// The flag changes only here, so while the animation runs it still describes the old
			// layout.
			expanded = !expanded
			// After a collapse the list reappears; showEmpty hid it before expanding.
			if (!expanded) {
				recyclerView.visibility = View.VISIBLE
			}
		}

		override fun onTransitionResume(transition: l_2) {

		}

		override fun onTransitionStart(transition: l_2) {
			// When an expansion starts, the circle mask is dropped so the bitmap is drawn
			// unclipped.
			if (!expanded) {
				if (image.drawable is RoundedBitmapDrawable) {
					(image.drawable as RoundedBitmapDrawable).setCircular(false)
				}
			}
		}

	})
	/**
	 * The link being loaded; onResourceReady writes it back into the arguments as the only link.
	 */
	private var currentUri: URI? = null
	/**
	 * Restored from instance state; re-expansion is deferred until a photo has loaded.
	 */
	private var pendingExpand: Boolean = false
	private var expanded: Boolean = false
	/**
	 * Set to false by any load failure, which makes showEmpty return early; only a later
	 * successful load sets it back.
	 */
	private var transitionReady: Boolean = true
	/**
	 * Makes failures call startPostponedEnterTransition just once.
	 */
	private var loadFailed: Boolean = false
	private val pendingUris = LinkedList<URI>()
	private var menu: Menu? = null
	override val displayMode: ListLayoutMode
		get() = ListLayoutMode.HIDDEN

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_contact_details, container, false)
	}

	/**
	 * Reuses the cached presenter unless it is absent or hasDataChanged reports different inputs;
	 * the scenario is set again even on reuse.
	 */
	override fun initPresenter() {
		var presenter = presentersHolder.findScreen(
			"ContactDetailsPresenter"
		) as ContactDetailsPresenter?
		if (presenter == null || presenter.hasDataChanged(diId, archiveId, sliceId, repObjectIds, showDeleted)) {
			presenter = ContactDetailsPresenter.newInstance(diId, archiveId, sliceId, repObjectIds, showDeleted)
			presentersHolder.attachScreen(presenter)
		}
		presenter.setScenario(navigation.getScenario(FilesScenario::class.java, requireContext(), fragmentNavigation))
		this.presenter = presenter
	}

	val menuResource: Int
		get() = R.menu.contact_detail_menu

	override fun onMenuItemSelected(item: MenuItem): Boolean {
		// Reports the share item as handled and does nothing else here; every other item returns
		// false.
		return item.itemId == R.id.action_share
	}

	override fun hideLoading() {
		progress.visibility = View.GONE
	}

	override fun showLoading() {
		// Clears old rows so they are not visible under the spinner.
		adapter.clearItems()
		progress.visibility = View.VISIBLE
	}

	private val photoLinks: List<URI> by lazy {
		// Lazy, so it keeps the list read on first access; the later rewrite of some_object in
		// onResourceReady affects only a recreated fragment.
		arguments?.getSerializable("some_object") as List<URI>
	}

	private val showDeleted: Boolean by lazy {
		// The !! makes this throw if the fragment has no arguments.
		arguments!!.getBoolean("show_deleted")
	}

	override val title: String
		get() = arguments?.getString("rep_object_name") ?: ""

	companion object Builder {

		/**
		 * photoLink and repositoryObjectIds are cast to ArrayList for putSerializable, so any
		 * other List implementation throws ClassCastException.
		 */
		fun newInstance(destinationId: String,
						archiveId: String,
						backupId: Long, displayName: String?, photoLink: List<URI>, repositoryObjectIds: List<ItemId>, transitionName: String?, showDeleted: Boolean): ContactDetailsFragment {

			val fragment = ContactDetailsFragment()
			val arguments = Bundle()
			arguments.putString("di_id", destinationId)
			arguments.putString("archive_id", archiveId)
			arguments.putLong("slice_id", backupId)
			arguments.putString("rep_object_name", displayName)
			arguments.putSerializable("some_object", photoLink as ArrayList<URI>)
			arguments.putSerializable("rep_object_ids", repositoryObjectIds as ArrayList<ItemId>)
			arguments.putString("transition_name", transitionName)
			arguments.putBoolean("show_deleted", showDeleted)
			fragment.arguments = arguments
			return fragment
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		frame = view.findViewById<View>(R.id.frame) as ConstraintLayout
		image = view.findViewById<View>(R.id.image) as ImageView
		recyclerView = view.findViewById<View>(R.id.res_list) as RecyclerView
		progress = view.findViewById<View>(R.id.progress) as ProgressBar
		adapter = ContactDetailsAdapter(requireContext(), null)
		recyclerView.layoutManager = LinearLayoutManager(requireContext())
		recyclerView.adapter = adapter
		recyclerView.addItemDecoration(
			DividerItemDecoration(
				requireContext(),
				R.dimen.di_list_space,
				R.attr.themedDividerColor,
				R.dimen.divider_height,
				R.id.texts_frame,
				R.id.texts_frame
			)
		)
		// Matches the shared-element transition set up in onCreate.
		h0_2.setTransitionName(image, arguments?.getSerializable("transition_name") as? String)
		image.setOnClickListener { onImageClicked(it) }
		// Only a stored true restores expansion; a missing bundle or key gives false.
		pendingExpand = savedInstanceState?.get("ARG_EXPANDED") == true
		// Both sets clone the inflated frame, so they are identical until the pins below are
		// added.
		collapsedConstraints.clone(frame)
		expandedConstraints.clone(frame)
		// Pin the image to all four sides of the frame for the expanded state
		expandedConstraints.connect(R.id.image, 6, R.id.frame, 6)
		expandedConstraints.connect(R.id.image, 7, R.id.frame, 7)
		expandedConstraints.connect(R.id.image, 3, R.id.frame, 3)
		expandedConstraints.connect(R.id.image, 4, R.id.frame, 4)
		presenter.ensureDestinationLoaded {
		}
		presenter.onInit(savedInstanceState)
	}

	private fun onImageClicked(view: View?) {
		presenter.showEmptyMessage()
	}

	/**
	 * Saves the finished state, because expanded flips only at the end of a transition.
	 */
	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		outState.putBoolean("ARG_EXPANDED", expanded)
	}

	override fun setupViews() {
		Logger2.log("loadContactsImages")

		// Starts again from the full list of links and drops any leftovers.
		pendingUris.clear()
		pendingUris.addAll(photoLinks)
		loadNextImage()
	}

	override fun showEmpty() {
		// After a load failure the photo cannot be expanded or collapsed.
		if (!transitionReady) {
			return
		}
		// Called before the layout and constraint changes so that imageTransition animates them.
		n_2.beginDelayedTransition(frame, imageTransition)
		if (expanded) {
			// This cast requires the frame's parent to be a LinearLayout.
			val lp = frame.layoutParams as LinearLayout.LayoutParams
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
			frame.layoutParams = lp
			frame.invalidate()
			collapsedConstraints.applyTo(frame)
			fragmentNavigation.setToolbarVisible(true)
		} else {
			val lp = frame.layoutParams as LinearLayout.LayoutParams
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT
			frame.layoutParams = lp
			frame.invalidate()
			// Hidden before expanding; the transition listener shows it again only when a collapse
			// ends.
			recyclerView.visibility = View.GONE
			expandedConstraints.applyTo(frame)
			fragmentNavigation.setToolbarVisible(false)
		}
	}

	override fun showContactItems(listItems: List<ContactDetailsItem>) {
		adapter.setItems(listItems)
	}

	override fun createMenu(menu: Menu, inflater: MenuInflater): Boolean {
		this.menu = menu
		inflater.inflate(menuResource, menu)
		return true
	}

	override fun prepareMenu(menu: Menu): Boolean {
		val colorInt = ThemeUtils.getThemeColor(
			requireContext(),
			R.attr.themedActionBarIconTintColor,
			Color.BLACK
		)
		// Tints every menu icon with the theme color, or black if the attribute is missing.
		for (i in 0 until menu.size()) {
			val item = menu.getItem(i)
			item?.icon?.setTint(colorInt)
		}
		return true
	}

	override fun onLoadFailed(
		e: GlideException?,
		model: Any?,
		target: i_2<Bitmap>,
		isFirstResource: Boolean
	): Boolean {
		// The first failure alone calls startPostponedEnterTransition. Every failure blocks expansion and tries the next link
		// after 100 ms.
		Logger2.log("onLoadFailed")
		if (!loadFailed) {
			startPostponedEnterTransition()
			loadFailed = true
		}
		transitionReady = false
		// The next attempt runs from a posted runnable rather than inside this Glide callback.
		image.postDelayed({ showTextDrawable() }, 100)
		// Returning true tells Glide the failure is handled, so the request's error drawable is
		// not applied to the target.
		return true
	}

	private fun showTextDrawable() {
		// With two links that both fail: the first failure loads the second link, and the second
		// failure finds the queue empty and sets the initials drawable.
		if (!loadNextImage()) {
			image.setImageDrawable(textDrawable)
		}
	}

	private fun clearPendingUris() {
		pendingUris.clear()
	}

	override fun onResourceReady(
		resource: Bitmap,
		model: Any,
		target: i_2<Bitmap>,
		dataSource: DataSource,
		isFirstResource: Boolean
	): Boolean {
		// Wraps the bitmap in a RoundedBitmapDrawable so it can switch between circular and square
		// during the transitions.
		val roundedBitmapDrawable = e_2.create(
			requireContext().resources,
			resource
		)
		roundedBitmapDrawable.setCircular(true)
		roundedBitmapDrawable.setGravity(Gravity.CENTER)
		roundedBitmapDrawable.setAntiAlias(true)
		image.setImageDrawable(roundedBitmapDrawable)
		// Also runs after an earlier failure, since a later link may still load.
		startPostponedEnterTransition()
		transitionReady = true
		// Applies the expansion restored from instance state now that showEmpty is no longer
		// blocked.
		if (pendingExpand) {
			pendingExpand = false
			showEmpty()
		}
		// Keeps only the link that worked, so a recreated fragment loads just that link.
		clearPendingUris()
		arguments!!.putSerializable("some_object", arrayListOf(currentUri))
		// Returning true stops Glide from setting the raw bitmap, so the rounded drawable set
		// above stays.
		return true
	}

	/**
	 * Returns true when a load was started and false when the queue is empty. Failures come back
	 * through onLoadFailed, which continues the chain.
	 */
	private fun loadNextImage(): Boolean {
		if (pendingUris.isNotEmpty()) {
			// Links are tried in the order given.
			currentUri = pendingUris.removeFirst()
			(presenter as GlideHolder).glide.asBitmap()
				.load(currentUri.toString())
				.apply(
					g_2()
						.placeholder(textDrawable)
						.error(textDrawable)
				)
				.listener(this)
				.into(image)
			return true
		}
		return false
	}

	/**
	 * Lazy, so it keeps the colors and size set in onCreate and must not be read before onCreate runs. A
	 * missing name gives empty initials.
	 */
	private val textDrawable: TextDrawable by lazy {
		val name = arguments?.getString("rep_object_name") ?: ""
		// A missing name becomes an empty string before the initials are taken.
		val letter = ContactUtils.initials(name)
		TextDrawable.builder()
			.beginConfig()
			.textColor(primaryColor)
			.fontSize(textSize)
			.bold()
			.endConfig()
			.buildRound(letter, secondaryColor)
	}


	/**
	 * These three fields are filled in onCreate and read by textDrawable.
	 */
	private var primaryColor: Int = 0
	private var secondaryColor: Int = 0
	private var textSize: Int = 0

	@SuppressLint("Recycle")
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Missing colors fall back to 0, and a missing size falls back to text_size_56.
		val themedAttr = requireContext().obtainStyledAttributes(R.styleable.TextedAvatar)
		primaryColor = themedAttr.getColor(1, 0)
		secondaryColor = themedAttr.getColor(0, 0)
		textSize = themedAttr.getDimensionPixelSize(2, requireContext().resources.getDimensionPixelSize(R.dimen.text_size_56))
		themedAttr.recycle()
		// Entry waits until a photo loads or the first load fails.
		postponeEnterTransition()
		// The same move_icon transition is used for both entering and returning.
		setSharedElementEnterTransition(TransitionInflater.from(requireContext()).inflateTransition(R.transition.move_icon))
		setSharedElementReturnTransition(TransitionInflater.from(requireContext()).inflateTransition(R.transition.move_icon))
	}
}
