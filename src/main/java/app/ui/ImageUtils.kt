/*
 * Helpers for images and animated visibility. One pair of functions walks a drawable's layer tree
 * to start or stop each animated vector inside it, another renders any drawable to a bitmap, and
 * updateVisibilityWithAnimation fades and slides a view in or out. The visibility animations share
 * the file-level animators map, keyed by view id, so a later call for the same id can find and
 * reverse a running animation; entries are removed when an animation finishes.
 */
package app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.widget.ImageView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat as c_2
import app.restore.BackupFlowProgress
import com.ralrorel.cyberb2c.R
import java.util.HashMap

// Running visibility animators keyed by view id
private val animators = HashMap<Int, ViewPropertyAnimator>()

/**
 * Only whether progress is null matters: null leaves the margin unchanged, otherwise the top
 * margin becomes the items_margin_normal_x2 dimension. The cast requires the view's layout params
 * to be margin params.
 */
fun applyCaptionMargin(progress: BackupFlowProgress?, captionView: View) {
    if (progress == null)
        return

    val margin = captionView.layoutParams as ViewGroup.MarginLayoutParams
    margin.topMargin = captionView.context.resources.getDimensionPixelOffset(R.dimen.items_margin_normal_x2)
    // Assigning the params back makes the view request a new layout with the changed margin.
    captionView.layoutParams = margin
}

fun Drawable.startDrawableAnimations() {
    when (this) {
        is LayerDrawable -> {
            // Layers are visited from top to bottom and nested LayerDrawables recurse; drawables
            // of other types are left untouched.
            for (i in this.numberOfLayers - 1 downTo 0) {
                val childDrawable = this.getDrawable(i)
                childDrawable.startDrawableAnimations()
            }
        }

        is AnimatedVectorDrawable ->
            if (!this.isRunning)
                // Only drawables not already running are started, so repeated calls leave running
                // animations alone; the stop variant likewise stops only running ones.
                this.start()

        is c_2 ->
            if (!this.isRunning)
                this.start()
    }
}

fun ImageView.startImageAnimations() {
    drawable.startDrawableAnimations()
}

fun Drawable.stopDrawableAnimations() {
    when (this) {
        is LayerDrawable -> {
            for (i in this.numberOfLayers - 1 downTo 0) {
                val childDrawable = this.getDrawable(i)
                childDrawable.stopDrawableAnimations()
            }
        }

        is AnimatedVectorDrawable ->
            if (this.isRunning)
                this.stop()

        is c_2 ->
            if (this.isRunning)
                this.stop()
    }
}

fun ImageView.stopImageAnimations() {
    drawable.stopDrawableAnimations()
}

fun isTablet(context: Context): Boolean {
    val config = context.resources.configuration
    val metrics = context.resources.displayMetrics
    // Example: a 1920x1080 screen with smallest width 360dp is wider than tall and below 600dp, so
    // the result is false; the same device in portrait has w < h and gives true.
    val w = metrics.widthPixels
    val h = metrics.heightPixels

    // False only for a landscape screen whose smallest width is below 600dp
    return !((w != h) && (config.smallestScreenWidthDp < 600)) || (w < h)
}

fun Drawable.toBitmap(defaultSize: Int): Bitmap {
    // A BitmapDrawable yields its existing bitmap without drawing a new one.
    if (this is BitmapDrawable)
        return this.bitmap

    // Non-positive sizes fall back to defaultSize, e.g. a drawable with empty bounds and no
    // intrinsic size (-1) becomes defaultSize by defaultSize.
    fun nonZero(size: Int) = if (size <= 0) defaultSize else size

    val width = if (bounds.isEmpty) this.intrinsicWidth else bounds.width()
    val height = if (bounds.isEmpty) this.intrinsicHeight else bounds.height()
    val bitmap = Bitmap.createBitmap(nonZero(width), nonZero(height), Bitmap.Config.ARGB_8888)

    val canvas = Canvas(bitmap)

    // The drawable's bounds are reset to the bitmap's full area so it draws from the origin, and
    // it keeps these bounds after the call.
    setBounds(0, 0, canvas.width, canvas.height)
    draw(canvas)

    return bitmap
}

fun View.updateVisibilityWithAnimation(visible: Boolean, appearingAnimationDirection: SlideDirection) {
    val id = this.id

    val animating = animators[id] != null

    // Nothing to do when the view is already in the requested state and no animation is running
    // for its id.
    if (visible && visibility == View.VISIBLE && !animating)
        return

    if (!visible && visibility == View.GONE && !animating)
        return

    // Cancelling does not run the pending end action, so an interrupted hide never sets GONE, and
    // its map entry is replaced below.
    animators[id]?.cancel()

    // UP parks the hidden view one height below its place so it slides up when shown; for a 200px
    // view UP gives 200 and DOWN gives -200.
    val hidingTranslationY = when (appearingAnimationDirection) {
        SlideDirection.UP -> height.toFloat()
        SlideDirection.DOWN -> -height.toFloat()
    }

    val duration = resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()

    fun removeAnimator() {
        animators.remove(id)
    }

    fun hideAfterAnimation() {
        visibility = View.GONE
        animators.remove(id)
    }

    if (visible) {
        visibility = View.VISIBLE

        // The start state is reset only when idle; while an earlier animation runs, the new one
        // continues from the current alpha and offset, so a reversal does not jump.
        if (!animating) {
            alpha = 0f
            translationY = hidingTranslationY
        }

        // The end action drops the map entry only after a normal finish.
        animate().alpha(1f).translationY(0f).withEndAction { removeAnimator() }.setDuration(duration).apply {
            animators[id] = this
            start()
        }
    } else {
        if (!animating) {
            alpha = 1f
            translationY = 0f
        }

        // The view becomes GONE only once the hide animation completes.
        animate().alpha(0f).translationY(hidingTranslationY).withEndAction { hideAfterAnimation() }.setDuration(duration).apply {
            animators[id] = this
            start()
        }
    }
}
