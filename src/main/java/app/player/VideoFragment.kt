/*
 * Plays one video with ExoPlayer over a preview image, cross-fading between the still photo view
 * with its play button and the player surface. A PhotoFragment presenter, made in initPresenter,
 * resolves the destination item whose HTTP client and user agent feed the OkHttp data source that
 * streams contentUri. The player is built by initializePlayer or a play click and torn down by
 * releasePlayer, which records play-when-ready, window and position so a later player or a saved
 * bundle can resume there. Stopping, hiding the page, reaching the end and playback errors all
 * release the player and snap back to the still view with a zero-duration showAnimator.
 */
package app.player

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.core.view.ViewCompat

import com.bumptech.glide.load.engine.GlideException
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player as u1_2
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory as c_2
import com.google.android.exoplayer2.MediaItem as w0_2
import com.google.android.exoplayer2.SimpleExoPlayer as z1_2

import app.mediaviewer.BaseViewFragment
import app.mediaviewer.MediaDetailFragment
import app.mediaviewer.ControllerType
import app.mediaviewer.MediaViewer

import app.backups.flow.FilesScenario

import com.ralrorel.cyberb2c.R
import app.glide.GlideHolder

import com.bumptech.glide.request.target.Target as i_2

import com.google.android.exoplayer2.source.ProgressiveMediaSource as e0_2
import com.google.android.exoplayer2.source.MediaSource as r_2

import kotlin.math.max

/**
 * Display video player with video preview as background.
 */
class VideoFragment : BaseViewFragment<PhotoFragment, Any>() {

    /**
     * Null whenever no player is live; releasePlayer sets it back to null, and initializePlayer
     * builds a new one only while it is null.
     */
    private var player: z1_2? = null
    /**
     * Play-when-ready flag applied to the next player; refreshed from the live player on release
     * and restored from saved state.
     */
    private var shouldAutoPlay = false
    /**
     * Cleared when a new player is built and set by the player's error callback through
     * setHasError.
     */
    private var hasError = false
    /**
     * One DefaultBandwidthMeter, built on first use, shared by the player builder, the default
     * data source factory and the OkHttp factory.
     */
    private val imageLoader by lazy { com.google.android.exoplayer2.upstream.DefaultBandwidthMeter.Builder(requireContext()).build() }

    fun setHasError(hasError: Boolean) {
        this.hasError = hasError
    }

    /**
     * Window and position the next player seeks to; window -1 means no resume point, and
     * clearResumePosition puts both back to -1.
     */
    private var resumeWindow = -1
    private var resumePosition = -1L

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        shouldAutoPlay = savedInstanceState?.getBoolean(KEY_SHOULD_AUTO_PLAY) ?: false
        // With no saved state the window defaults to 0, not -1, which skips the initializePlayer
        // call below; a restored bundle holding -1 triggers it.
        resumeWindow = savedInstanceState?.getInt(KEY_RESUME_WINDOW) ?: 0
        resumePosition = savedInstanceState?.getLong(KEY_RESUME_POSITION) ?: -1L
        // Runs once the presenter has matched or fetched its destination item; clicks on the
        // player surface forward the item click and re-run onPhotoClick.
        presenter.loadPhoto {
            backgroundImage.setControllerAutoShow(false)
            backgroundImage.setControllerHideOnTouch(false)
            backgroundImage.setOnClickListener {
                onFilesItemClicked()
                onPhotoClick()
            }
            photoView.setVisibility(View.VISIBLE)
            playButton.setVisibility(View.GONE)
            backgroundImage.setVisibility(View.GONE)
        }
        if (resumeWindow == -1) {
            initializePlayer()
        }
        playButton.setOnClickListener(this::onPlayClick)
        onPhotoClick()
        updateSelectable(isSelectable())
    }

    /**
     * Fades the photo and play button in and the player surface out over 550 ms; the transition
     * name moves to photoView at the start, and the end hides the progress bar and makes the
     * player view invisible.
     */
    private val showAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 550L
        addUpdateListener {
            photoView.alpha = it.animatedValue as Float
            playButton.alpha = it.animatedValue as Float
            backgroundImage.alpha = 1 - it.animatedValue as Float
        }
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                progressBar.visibility = View.GONE
                backgroundImage.visibility = View.INVISIBLE
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationStart(animation: Animator) {
                photoView.visibility = View.VISIBLE
                playButton.visibility = View.VISIBLE
                playButton.setImageResource(R.drawable.ic_play_64px)
                ViewCompat.setTransitionName(
                    photoView,
                    getString(R.string.transition_item)
                )
                ViewCompat.setTransitionName(backgroundImage, "")
            }
        })
    }

    /**
     * Mirror of showAnimator: fades the player surface in, hands the transition name to
     * backgroundImage at the start, and leaves photoView invisible and the button gone at the end.
     */
    private val hideAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 550L
        addUpdateListener {
            photoView.alpha = 1 - it.animatedValue as Float
            playButton.alpha = 1 - it.animatedValue as Float
            backgroundImage.alpha = it.animatedValue as Float
        }
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                photoView.visibility = View.INVISIBLE
                playButton.visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationStart(animation: Animator) {
                progressBar.visibility = View.GONE
                backgroundImage.visibility = View.VISIBLE
                ViewCompat.setTransitionName(photoView, "")
                ViewCompat.setTransitionName(
                    backgroundImage,
                    getString(R.string.transition_item)
                )
            }
        })
    }

    /**
     * When loading ends the player is paused and, on the active page, the still view returns
     * instantly; starting a load defers to onPhotoClick.
     */
    override fun onFilesLoad(startLoading: Boolean) {
        if (!startLoading) {
            player?.setPlayWhenReady(false)
            if (isPageActive()) {
                showAnimator.duration = 0L
                showAnimator.start()
            }
        } else onPhotoClick()
    }

    override fun onFilesShow() {
        setMediaVisible(true)
        updateSelectable(isSelectable())
    }

    /**
     * True only when a player existed and was stopped.
     */
    override fun stopPlayback(): Boolean {
        return stopPlaybackIfActive()
    }

    override fun onPageHidden() {
        stopPlaybackIfActive()
        super.onPageHidden()
    }

    private fun stopPlaybackIfActive(): Boolean {
        return if (player != null) {
            stopPlayer(player)
            true
        } else false
    }

    /**
     * The FilesScenario from navigation is attached before the presenter is stored in the field.
     */
    override fun initPresenter() {
        val presenter = PhotoFragment.newInstance(diId)
        presenter.attachScenario(navigation.getScenario(FilesScenario::class.java, context, fragmentNavigation))
        this.presenter = presenter
    }

    /**
     * Taps forward the item click only while the still photo shows and the viewer uses the
     * CONTROLLER type.
     */
    override fun onMediaTap() {
        if (photoView.visibility == View.VISIBLE && MediaViewer.controllerType == ControllerType.CONTROLLER) {
            onFilesItemClicked()
        }
    }

    override fun onStop() {
        super.onStop()
        stopPlayer(player)
    }

    /**
     * saveResumeState runs first so the stored window and position match a live player; auto-play
     * comes from the live player, else from the value kept at the last release.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveResumeState()
        outState.putBoolean(KEY_SHOULD_AUTO_PLAY, player?.getPlayWhenReady() ?: shouldAutoPlay)
        outState.putInt(KEY_RESUME_WINDOW, resumeWindow)
        outState.putLong(KEY_RESUME_POSITION, resumePosition)
    }

    /**
     * Negative positions are stored as 0, e.g. -5 becomes 0; without a player the previous values
     * stay.
     */
    private fun saveResumeState() {
        player?.let {
            resumeWindow = it.getCurrentMediaItemIndex()
            resumePosition = max(0L, it.getCurrentPosition())
        }
    }

    /**
     * The argument is only used for the pause; the release goes through releasePlayer on the
     * field, then the still view returns at once and showProgress runs.
     */
    private fun stopPlayer(player: z1_2?) {
        player?.setPlayWhenReady(false)
        releasePlayer()
        showAnimator.duration = 0L
        showAnimator.start()
        showProgress()
    }

    /**
     * DefaultDataSourceFactory hands HTTP(S) URIs to the OkHttp factory and reads local schemes
     * itself, reporting to the shared bandwidth meter.
     */
    private fun createDataSourceFactory(): com.google.android.exoplayer2.upstream.DataSource.Factory {
        return c_2(
            context,
            imageLoader,
            createHttpDataSourceFactory()
        )
    }

    /**
     * Requests use the destination item's own OkHttp client and the presenter's user agent, so the
     * presenter must hold its destinationItem before a player is built.
     */
    private fun createHttpDataSourceFactory(): HttpDataSource.Factory {
        return com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory(
            presenter.destinationItem.getHttpClient(),
            presenter.getUserAgent(),
            imageLoader
        )
    }

    /**
     * Builds a progressive source with the default extractors for a single URI, such as one MP4
     * file.
     */
    private fun buildMediaSource(uriString: String): r_2 {
        return e0_2.Factory(createDataSourceFactory(), com.google.android.exoplayer2.extractor.DefaultExtractorsFactory())
            .createMediaSource(w0_2.fromUri(Uri.parse(uriString)))
    }

    private fun clearResumePosition() {
        resumeWindow = -1
        resumePosition = -1L
    }

    /**
     * Builds a player only when none exists and contentUri is not empty; otherwise, while the
     * photo shows, it only fades over to the player surface.
     */
    private fun initializePlayer() {
        if (player == null && contentUri.isNotEmpty()) {
            hasError = false
            val trackSelector = com.google.android.exoplayer2.DefaultRenderersFactory(requireContext())
            trackSelector.setExtensionRendererMode(com.google.android.exoplayer2.DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            val newPlayer = z1_2.Builder(requireContext(), trackSelector)
                .setTrackSelector(com.google.android.exoplayer2.trackselection.DefaultTrackSelector(requireContext(), com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory()))
                .setBandwidthMeter(imageLoader)
                .build()
            newPlayer.apply {
                setPlayWhenReady(shouldAutoPlay)
                addListener(PlayerListener())
                // For window 2 and position 15000 the player seeks to window 2 at 15000 ms and
                // prepare keeps that position; with -1 prepare resets to the default position.
                val haveResumePosition = resumeWindow != -1
                if (haveResumePosition) {
                    seekTo(resumeWindow, resumePosition)
                }
                prepare(buildMediaSource(contentUri), !haveResumePosition, false)
                // Attaching the player to backgroundImage makes that view render it.
                backgroundImage.player = this
            }
            player = newPlayer
        } else if (photoView.visibility == View.VISIBLE) {
            hideAnimator.start()
        }
    }

    /**
     * With an empty contentUri no player is built and the final play-when-ready call does nothing.
     */
    private fun onPlayClick(view: View) {
        if (player == null) {
            initializePlayer()
        } else if (photoView.visibility == View.VISIBLE) {
            hideAnimator.start()
        }
        player?.setPlayWhenReady(true)
    }

    /**
     * Play-when-ready and the resume point are recorded before release so the next
     * initializePlayer continues where this one stopped.
     */
    private fun releasePlayer() {
        player?.apply {
            shouldAutoPlay = getPlayWhenReady()
            saveResumeState()
            release()
        }
        player = null
    }

    /**
     * A failed preview load hides the play button; returning false lets Glide still notify the
     * target.
     */
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: i_2<Bitmap>,
        isFirstResource: Boolean
    ): Boolean {
        super.onLoadFailed(e, model, target, isFirstResource)
        playButton.visibility = View.GONE
        return false
    }

    /**
     * The play button appears only once a preview bitmap is ready; false lets Glide still deliver
     * it to the target.
     */
    override fun onResourceReady(
        resource: Bitmap,
        model: Any,
        target: i_2<Bitmap>?,
        dataSource: com.bumptech.glide.load.DataSource,
        isFirstResource: Boolean
    ): Boolean {
        super.onResourceReady(resource, model, target, dataSource, isFirstResource)
        playButton.visibility = View.VISIBLE
        return false
    }

    /**
     * Ready hides the spinner and fades to the player surface unless it already shows; buffering
     * shows the spinner; idle resets the button icon.
     */
    inner class PlayerListener : u1_2.Listener {

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                // ready
                3 -> {
                    onAvailable()
                    progressBar.visibility = View.GONE
                    if (backgroundImage.visibility != View.VISIBLE) {
                        hideAnimator.start()
                    }
                }
                // buffering
                2 -> {
                    progressBar.visibility = View.VISIBLE
                    playButton.setImageResource(R.drawable.exo_controls_play)
                }
                // ended
                4 -> {
                    stopPlayer(player)
                    // Cleared after stopPlayer because its release has just recorded the end
                    // position, which would otherwise make the next play resume at the end.
                    clearResumePosition()
                }
                // idle
                1 -> {
                    playButton.setImageResource(R.drawable.ic_play_64px)
                }
            }
        }

        /**
         * Marks the error, releases the player keeping its resume point, and restores the still
         * view instantly before passing a cause to showError.
         */
        override fun onPlayerError(error: PlaybackException) {
            super.onPlayerError(error)
            setHasError(true)
            releasePlayer()
            showAnimator.duration = 0L
            showAnimator.start()
            error?.run {
                // For HTTP failures report the underlying cause instead of the wrapper
                val cause = this.cause?.run {
                    val innerCause = cause
                    // An HttpDataSourceException wrapping an IOException reports the IOException;
                    // a cause without an inner cause is reported itself, and no cause reports the
                    // PlaybackException.
                    if (innerCause != null && this is HttpDataSource.HttpDataSourceException) {
                        innerCause
                    } else this
                } ?: this
                this@VideoFragment.showError(cause)
            }
        }
    }

    companion object {

        /**
         * Bundle keys written in onSaveInstanceState and read back in onViewCreated.
         */
        private val KEY_SHOULD_AUTO_PLAY = "shouldAutoPlay"
        private val KEY_RESUME_WINDOW = "resumeWindow"
        private val KEY_RESUME_POSITION = "resumePosition"

        /**
         * Stores the destination id plus the values dataHolder returns for position, so the
         * fragment can be rebuilt from its arguments alone.
         */
        fun newInstance(destinationId: String, position: Int, dataHolder: MediaDetailFragment.MediaItemsSource): VideoFragment {
            return VideoFragment().apply {
                arguments = Bundle().apply {
                    putString("di_id", destinationId)
                    putString("EXTRA_THUMBNAIL", dataHolder.getTitleAt(position))
                    putString("EXTRA_CONTENT", dataHolder.getContentAt(position))
                    putSerializable("EXTRA_MEDIA_TYPE", dataHolder.getTypeAt(position))
                    putInt("EXTRA_POSITION", position)
                }
            }
        }
    }
}
