package app.contactdetails

import a1.c_2
import a1.l_2
import a1.n_2
import android.annotation.SuppressLint
import android.graphics.Bitmap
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
import androidx.constraintlayout.widget.d_2
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.graphics.drawable.e_2
import androidx.core.view.h0_2
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrorel.cyberb2c.R
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.f_2
import com.bumptech.glide.request.g_2
import app.contacts.ContactItem
import app.contacts.ContactUtils
import app.ui.list.DividerItemDecoration
import app.backups.flow.FilesScenario
import app.restore.ui.RestoreFragmentBase
import java.net.URI
import java.util.LinkedList
import logging.Logger2
import media.GlideHolder
import app.backup.model3.ItemId
import app.restore.ListLayoutMode
import app.restore.MenuHandler
import app.restore.Titled
import theme.ThemeUtils
import y6.i_2

class ContactDetailsFragment : RestoreFragmentBase<ContactDetailsPresenter, ContactDetailsView, ContactItem>(), ContactDetailsView, MenuHandler,
	Titled,
	f_2<Bitmap> {

	private lateinit var frame: ConstraintLayout
	private lateinit var image: ImageView
	private lateinit var recyclerView: RecyclerView
	private lateinit var progress: ProgressBar
	private lateinit var adapter: ContactDetailsAdapter
	private val collapsedConstraints = d_2()
	private val expandedConstraints = d_2()
	/**
	 * Image expand and collapse animation: 1200 ms with an overshoot interpolator of tension 1.0.
	 */
	private val imageTransition: l_2 = c_2().apply {
		k0(AnticipateOvershootInterpolator(1.0F))
		i0(1200L)
	}.a(object : l_2.f_2 {
		override fun a(transition: l_2) {

		}

		override fun b(transition: l_2) {

		}

		// The expanded flag flips only here, when the transition ends. showEmpty therefore picks
		// its direction from the state before the animation. After a collapse, the list hidden for
		// the expansion is shown again.
		override fun c(transition: l_2) {
			if (expanded) {
				if (image.drawable is RoundedBitmapDrawable) {
					(image.drawable as RoundedBitmapDrawable).f(true)
				}
			}
			expanded = !expanded
			if (!expanded) {
				recyclerView.visibility = View.VISIBLE
			}
		}

		override fun d(transition: l_2) {

		}

		// Acts only while the flag still reads collapsed, that is, before an expansion has flipped
		// it.
		override fun e(transition: l_2) {
			if (!expanded) {
				if (image.drawable is RoundedBitmapDrawable) {
					(image.drawable as RoundedBitmapDrawable).f(false)
				}
			}
		}

	})
	private var currentUri: URI? = null
	/**
	 * Set from saved state and applied only once a photo has loaded, so the restored expansion has
	 * an image to show.
	 */
	private var pendingExpand: Boolean = false
	private var expanded: Boolean = false
	/**
	 * False after a load failure and true again after a success. While false, showEmpty does
	 * nothing.
	 */
	private var transitionReady: Boolean = true
	private var loadFailed: Boolean = false
	/**
	 * Candidate photo links, tried in order until one loads.
	 */
	private val pendingUris = LinkedList<URI>()
	private var menu: Menu? = null
	override val displayState: ListLayoutMode
		get() = ListLayoutMode.HIDDEN

	override fun b5(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_contact_details, container, false)
	}

	override fun initPresenter() {
		var presenter = presentersHolder.find(
			"ContactDetailsPresenter"
		) as ContactDetailsPresenter?
		if (presenter == null || presenter.argumentsChanged(destinationId, archiveId, backupId, repositoryObjectIds, showDeleted)) {
			presenter = ContactDetailsPresenter.newInstance(destinationId, archiveId, backupId, repositoryObjectIds, showDeleted)
			presentersHolder.add(presenter)
		}
		// Also set on a reused presenter, so it navigates through this fragment instance.
		presenter.setScenario(navigation.createScenario(FilesScenario::class.java, W3(), fragmentNavigation))
		setPresenter(presenter)
	}

	val menuResource: Int
		get() = R.menu.contact_detail_menu

	override fun onMenuItemSelected(item: MenuItem): Boolean {
		return item.itemId == R.id.action_share
	}

	override fun getHint() {
		progress.visibility = View.GONE
	}

	override fun getCounter() {
		adapter.clearItems()
		progress.visibility = View.VISIBLE
	}

	/**
	 * After a successful load this argument holds only the loaded URI. A recreated fragment then
	 * starts with that link instead of retrying earlier ones.
	 */
	private val photoLinks: List<URI> by lazy {
		U3()?.getSerializable("some_object") as List<URI>
	}

	private val showDeleted: Boolean by lazy {
		U3()!!.getBoolean("show_deleted")
	}

	override val title: String
		get() = U3()?.getString("rep_object_name") ?: ""

	companion object Builder {

		fun newInstance(destinationId: String,
						archiveId: String,
						backupId: Long, displayName: String?, photoLink: List<URI>, repositoryObjectIds: List<ItemId>, transitionName: String?, showDeleted: Boolean): ContactDetailsFragment {

			val fragment = ContactDetailsFragment()
			val arguments = Bundle()
			arguments.putString("di_id", destinationId)
			arguments.putString("archive_id", archiveId)
			arguments.putLong("slice_id", backupId)
			arguments.putString("rep_object_name", displayName)
			// Callers must pass ArrayList instances. Any other List type fails these casts.
			arguments.putSerializable("some_object", photoLink as ArrayList<URI>)
			arguments.putSerializable("rep_object_ids", repositoryObjectIds as ArrayList<ItemId>)
			arguments.putString("transition_name", transitionName)
			arguments.putBoolean("show_deleted", showDeleted)
			fragment.i6(arguments)
			return fragment
		}
	}

	override fun w5(view: View, savedInstanceState: Bundle?) {
		super.w5(view, savedInstanceState)
		frame = view.findViewById<View>(R.id.frame) as ConstraintLayout
		image = view.findViewById<View>(R.id.image) as ImageView
		recyclerView = view.findViewById<View>(R.id.res_list) as RecyclerView
		progress = view.findViewById<View>(R.id.progress) as ProgressBar
		adapter = ContactDetailsAdapter(W3(), null)
		recyclerView.layoutManager = LinearLayoutManager(W3())
		recyclerView.adapter = adapter
		recyclerView.k(
			DividerItemDecoration(
				W3(),
				R.dimen.di_list_space,
				R.attr.themedDividerColor,
				R.dimen.divider_height,
				R.id.texts_frame,
				R.id.texts_frame
			)
		)
		h0_2.G0(image, U3()?.getSerializable("transition_name") as? String)
		image.setOnClickListener { onImageClicked(it) }
		pendingExpand = savedInstanceState?.get("ARG_EXPANDED") == true
		collapsedConstraints.g(frame)
		expandedConstraints.g(frame)
		// Pin the image to all four sides of the frame for the expanded state
		expandedConstraints.i(R.id.image, 6, R.id.frame, 6)
		expandedConstraints.i(R.id.image, 7, R.id.frame, 7)
		expandedConstraints.i(R.id.image, 3, R.id.frame, 3)
		expandedConstraints.i(R.id.image, 4, R.id.frame, 4)
		presenter.ensureDestinationLoaded {
		}
		presenter.onInit(savedInstanceState)
	}

	private fun onImageClicked(view: View?) {
		presenter.showEmptyMessage()
	}

	override fun t5(outState: Bundle) {
		super.t5(outState)
		outState.putBoolean("ARG_EXPANDED", expanded)
	}

	/**
	 * Restarts the queue from every photo link. Each failed load moves on to the next link.
	 */
	override fun setupViews() {
		Logger2.log("loadContactsImages")

		pendingUris.clear()
		pendingUris.addAll(photoLinks)
		loadNextImage()
	}

	override fun showEmpty() {
		if (!transitionReady) {
			return
		}
		n_2.b(frame, imageTransition)
		// Collapse: wrap the frame and restore the toolbar. Expand: fill the parent and hide the
		// list and the toolbar.
		if (expanded) {
			val lp = frame.layoutParams as LinearLayout.LayoutParams
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
			frame.layoutParams = lp
			frame.invalidate()
			collapsedConstraints.c(frame)
			restoreToolbar()
		} else {
			val lp = frame.layoutParams as LinearLayout.LayoutParams
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT
			frame.layoutParams = lp
			frame.invalidate()
			recyclerView.visibility = View.GONE
			expandedConstraints.c(frame)
			toolbarHost.setToolbarVisible(false)
		}
	}

	override fun showContactItems(listItems: List<ContactDetailsItem>) {
		adapter.setItems(listItems)
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater): Boolean {
		this.menu = menu
		inflater.inflate(menuResource, menu)
		return true
	}

	override fun onPrepareOptionsMenu(menu: Menu): Boolean {
		val colorInt = ThemeUtils.getThemeColor(
			W3(),
			R.attr.themedActionBarIconTintColor,
			-0x1000000
		)
		// Tints every menu icon with the themed color, falling back to opaque black.
		for (i in 0 until menu.size()) {
			val item = menu.getItem(i)
			item?.icon?.setTint(colorInt)
		}
		return true
	}

	override fun z2(
		e: GlideException?,
		model: Any?,
		target: i_2<Bitmap>,
		isFirstResource: Boolean
	): Boolean {
		// The first failure alone calls C6. Every failure blocks expansion and tries the next link
		// after 100 ms.
		Logger2.log("onLoadFailed")
		if (!loadFailed) {
			C6()
			loadFailed = true
		}
		transitionReady = false
		image.postDelayed({ showTextDrawable() }, 100)
		return true
	}

	/**
	 * The initials drawable is set only when no links remain to try.
	 */
	private fun showTextDrawable() {
		if (!loadNextImage()) {
			image.setImageDrawable(textDrawable)
		}
	}

	private fun clearPendingUris() {
		pendingUris.clear()
	}

	override fun V0(
		resource: Bitmap?,
		model: Any?,
		target: i_2<Bitmap>?,
		dataSource: i6.a_2?,
		isFirstResource: Boolean
	): Boolean {
		val roundedBitmapDrawable = e_2.a(
			W3().resources,
			resource
		)
		roundedBitmapDrawable.f(true)
		roundedBitmapDrawable.h(Gravity.CENTER)
		roundedBitmapDrawable.e(true)
		image.setImageDrawable(roundedBitmapDrawable)
		C6()
		transitionReady = true
		if (pendingExpand) {
			pendingExpand = false
			showEmpty()
		}
		// Remaining candidates are dropped so no later load replaces the photo shown.
		clearPendingUris()
		U3()!!.putSerializable("some_object", arrayListOf(currentUri))
		return true
	}

	/**
	 * Returns true when a load was started and false when the queue is empty. Failures come back
	 * through z2, which continues the chain.
	 */
	private fun loadNextImage(): Boolean {
		if (pendingUris.isNotEmpty()) {
			currentUri = pendingUris.removeFirst()
			(presenter as GlideHolder).glide.n()
				.O0(currentUri.toString())
				.a(
					g_2()
						.h0(textDrawable)
						.o(textDrawable)
				)
				.L0(this)
				.J0(image)
			return true
		}
		return false
	}

	/**
	 * Lazy, so it keeps the colors and size set in X4 and must not be read before X4 runs. A
	 * missing name gives empty initials.
	 */
	private val textDrawable: e6.a_2 by lazy {
		val name = U3()?.getString("rep_object_name") ?: ""
		val letter = ContactUtils.initials(name)
		e6.a_2.a()
			.e()
			.f(primaryColor)
			.d(textSize)
			.c()
			.a()
			.b(letter, secondaryColor)
	}


	private var primaryColor: Int = 0
	private var secondaryColor: Int = 0
	private var textSize: Int = 0

	@SuppressLint("Recycle")
	override fun X4(savedInstanceState: Bundle?) {
		super.X4(savedInstanceState)
		val themedAttr = W3().obtainStyledAttributes(R.styleable.TextedAvatar)
		primaryColor = themedAttr.getColor(1, 0)
		secondaryColor = themedAttr.getColor(0, 0)
		// Without a themed size this falls back to text_size_56. Missing colors default to 0.
		textSize = themedAttr.getDimensionPixelSize(2, W3().resources.getDimensionPixelSize(R.dimen.text_size_56))
		themedAttr.recycle()
		W5()
		t6(TransitionInflater.from(W3()).inflateTransition(R.transition.move_icon))
		v6(TransitionInflater.from(W3()).inflateTransition(R.transition.move_icon))
	}
}
