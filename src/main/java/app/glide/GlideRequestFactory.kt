/*
 * Builds a Glide RequestManager whose URL image loads run through one destination's OkHttp client,
 * with automatic disk caching as the default request option.
 */
package app.glide

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.request.RequestOptions
import app.di.Destination
import java.io.InputStream
import com.bumptech.glide.load.engine.DiskCacheStrategy as CacheStrategy
import com.bumptech.glide.load.model.GlideUrl as ImageUrl

class GlideRequestFactory() {
    fun createRequestManager(context: Context, destinationItem: Destination): RequestManager {
        // Loads URL models through an OkHttp loader built from the destination's client
        val registry = Glide.get(context).apply {
            // The replace acts on the registry of the process-wide Glide instance, so every later
            // URL load in the app uses this destination's client until another call swaps the
            // loader again.
            getRegistry().replace(
                    ImageUrl::class.java,
                    InputStream::class.java,
                    OkHttpUrlLoader.Factory(destinationItem.httpClient)
            )
        }
        val glide = registry.requestManagerRetriever
        val requestManager = glide.get(context);
        val options = RequestOptions().diskCacheStrategy(CacheStrategy.AUTOMATIC)
        return requestManager.applyDefaultRequestOptions(options);

    }
}
