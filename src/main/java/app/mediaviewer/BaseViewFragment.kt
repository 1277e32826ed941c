package app.mediaviewer

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import app.backup.model3.MediaKind
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.exoplayer2.ui.PlayerView
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui.BaseFragment

/**
 * One page of the media viewer's pager: shows the item's preview (arguments EXTRA_THUMBNAIL,
 * EXTRA_CONTENT, EXTRA_MEDIA_TYPE and EXTRA_POSITION, as the pages' newInstance puts them) and
 * lets a subclass play its content. P is the page's retained presenter, made by initPresenter
 * when the page is attached.
 */
abstract class BaseViewFragment<P : Any, X> : BaseFragment(), RequestListener<Bitmap> {

    lateinit var presenter: P

    lateinit var photoView: ImageView
    lateinit var playButton: ImageView
    lateinit var backgroundImage: PlayerView
    lateinit var progressBar: ProgressBar

    private var pageActive = false
    private var selectable = false

    val position: Int
        get() = requireArguments().getInt("EXTRA_POSITION")

    /** The address the page's media is read from; empty when the item has none. */
    val contentUri: String
        get() = requireArguments().getString("EXTRA_CONTENT") ?: ""

    val thumbnail: String?
        get() = requireArguments().getString("EXTRA_THUMBNAIL")

    val mediaKind: MediaKind?
        get() = requireArguments().getSerializable("EXTRA_MEDIA_TYPE") as MediaKind?

    abstract fun initPresenter()

    /** Called with true when the page's media starts loading, false when it is shown. */
    open fun onFilesLoad(startLoading: Boolean) {}

    open fun onFilesShow() {}

    /** Stops what the page plays; true when something was playing. */
    open fun stopPlayback(): Boolean = false

    open fun onPageHidden() {}

    open fun onMediaTap() {}

    override fun onAttach(context: Context) {
        super.onAttach(context)
        initPresenter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_media_page, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        photoView = view.findViewById(R.id.photo_view)
        playButton = view.findViewById(R.id.play_button)
        backgroundImage = view.findViewById(R.id.background_image)
        progressBar = view.findViewById(R.id.progress_bar)
        photoView.setOnClickListener { onMediaTap() }
        loadPreview()
    }

    private fun loadPreview() {
        showProgress()
        onFilesLoad(true)
        Glide.with(this).asBitmap().load(thumbnail).listener(this).into(photoView)
    }

    fun refresh() {
        if (view != null) loadPreview()
    }

    fun isPageActive(): Boolean = pageActive

    fun setActive(active: Boolean) {
        val wasActive = pageActive
        pageActive = active
        if (wasActive && !active) onPageHidden()
    }

    fun stop() {
        stopPlayback()
    }

    fun isSelectable(): Boolean = selectable

    fun updateSelectable(selectable: Boolean) {
        this.selectable = selectable
    }

    fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    /** The page's media can be played: the load progress goes away. */
    fun onAvailable() {
        progressBar.visibility = View.GONE
    }

    fun setMediaVisible(visible: Boolean) {
        photoView.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /** A tap on the page's media lets the host show the media full screen. */
    fun onFilesItemClicked() {
        (activity as? FullScreenHolder)?.enterFullScreen()
    }

    /** Shows the preview over the player. */
    fun onPhotoClick() {
        photoView.visibility = View.VISIBLE
    }

    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
        progressBar.visibility = View.GONE
        return false
    }

    override fun onResourceReady(resource: Bitmap, model: Any, target: Target<Bitmap>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        progressBar.visibility = View.GONE
        onFilesLoad(false)
        onFilesShow()
        return false
    }
}
