/*
 * Shows, in one ImageView, the first of several candidate avatar URIs that loads. start takes the
 * head of a private copy of the list. Each failure shows the placeholder and, 100 ms later,
 * loadNext tries the next URI. A success sets the drawable, empties the queue through cancel and
 * reports the winning URI. When every URI fails, the placeholder stays; an empty list loads
 * nothing.
 */
package app.contacts

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomViewTarget as d_2
import com.bumptech.glide.request.transition.Transition as b_2
import java.net.URI
import java.util.LinkedList

internal class MultipleImageLoader(
    private val glide: RequestManager,
    private val uris: List<URI>,
    private val imageView: ImageView,
    private val placeholder: Bitmap?,
    private val selectionMode: Boolean,
    private val onSuccessLoad: (URI) -> Unit
) {
    private val pendingUris = LinkedList(uris)

    private class ImageTarget(
        private val loader: MultipleImageLoader,
        private val imageView: ImageView,
        private val placeholder: Bitmap?,
        private val selectionMode: Boolean,
        private val uri: URI
    ) : d_2<ImageView, Drawable>(imageView) {
        companion object {
            /**
             * Shared by all targets: circular crop without animation.
             */
            private val options = RequestOptions()
                .circleCrop()
                .dontAnimate()

            fun getOptions(): RequestOptions {
                return options
            }
        }

        override fun onLoadFailed(errorDrawable: Drawable?) {
            imageView.alpha = 1.0f
            imageView.setImageBitmap(placeholder)
            // The delay defers the next request out of Glide's failure callback.
            imageView.postDelayed({
                loader.loadNext()
            }, 100L)
        }

        override fun onResourceCleared(placeholderDrawable: Drawable?) {
            imageView.setImageBitmap(placeholder)
        }

        override fun onResourceLoading(errorDrawable: Drawable?) {
            super.onResourceLoading(errorDrawable)
            imageView.setImageBitmap(placeholder)
        }

        override fun onResourceReady(resource: Drawable, transition: b_2<in Drawable>?) {
            // Dimmed while in selection mode.
            imageView.alpha = if (selectionMode) 0.6f else 1.0f
            imageView.setImageDrawable(resource)

            // Emptying the queue stops further attempts once one image has shown.
            loader.cancel()

            loader.onSuccessLoad.invoke(uri)
        }
    }

    fun start() {
        loadNext()
    }

    fun loadNext() {
        if (!pendingUris.isEmpty()) {
            val uri = pendingUris.removeFirst()
            glide
                .load(uri.toString())
                .apply(ImageTarget.getOptions())
                .into(ImageTarget(this, imageView, placeholder, selectionMode, uri))
        }
    }

    /**
     * Only drops queued URIs; a request already handed to Glide still completes.
     */
    fun cancel() {
        pendingUris.clear()
    }
}
