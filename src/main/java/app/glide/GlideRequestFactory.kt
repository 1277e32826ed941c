package app.glide

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.request.RequestOptions
import app.di.Destination
import java.io.InputStream
import k6.CacheStrategy
import o6.ImageUrl

class GlideRequestFactory() {
    /**
     * Glide.get returns the process-wide instance, so the registry touched here is shared by every
     * caller, not only the returned manager.
     */
    fun createRequestManager(context: Context, destinationItem: Destination): RequestManager {
        // Loads URL models through an OkHttp loader built from the destination's client
        val registry = Glide.get(context).apply {
            getRegistry().r(
                    ImageUrl::class.java,
                    InputStream::class.java,
                    OkHttpUrlLoader.Factory(destinationItem.httpClient)
            )
        }
        val glide = registry.requestManagerRetriever
        // The manager is obtained for this context, so its lifecycle follows that context.
        val requestManager = glide.get(context);
        val options = RequestOptions().k(CacheStrategy.AUTOMATIC)
        return requestManager.l(options);

    }
}
