package com.ralrorel.mobile.ui2.util

import android.content.Context
import com.bumptech.glide.d_2
import com.bumptech.glide.request.g_2
import w6.a_2

class CustomGlideModule : a_2() {
    override fun b(context: Context, builder: d_2) {
        super.b(context, builder)

        // The argument is the current time in milliseconds truncated to its low 16 bits.
        g_2().k(k6.a_2.a).o0(a7.d_2(System.currentTimeMillis().toShort()))
    }
}
