/*
 * Generic page of items with its url and total count; data may be null.
 */
package com.ralrorel.mobile.domain.desktop.entity

import androidx.annotation.Keep

@Keep
class DesktopResourceCollection<T>(val url: String, val data: List<T>?, val total: Int)
