package app.glide

import com.bumptech.glide.RequestManager

/** Owns the Glide request manager that a list's rows load their pictures with. */
interface GlideHolder {
    val glide: RequestManager
}
