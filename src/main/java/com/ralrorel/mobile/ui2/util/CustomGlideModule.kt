/*
 * Supplies Glide's default request options through an app module: full disk caching, plus a
 * signature key taken from the clock when the options are applied.
 */
package com.ralrorel.mobile.ui2.util

import android.content.Context
import com.bumptech.glide.GlideBuilder as d_2
import com.bumptech.glide.request.RequestOptions as g_2
import com.bumptech.glide.module.AppGlideModule as a_2

class CustomGlideModule : a_2() {
    override fun applyOptions(context: Context, builder: d_2) {
        super.applyOptions(context, builder)

        // The key is the current millisecond time cut down to a Short.
        builder.setDefaultRequestOptions(g_2().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).signature(com.bumptech.glide.signature.ObjectKey(System.currentTimeMillis().toShort())))
    }
}
