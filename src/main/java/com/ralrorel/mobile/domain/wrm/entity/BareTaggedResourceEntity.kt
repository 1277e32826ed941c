/*
 * Adds an optional modification tag and kind to a BareResourceEntity built with all its defaults.
 */
package com.ralrorel.mobile.domain.wrm.entity

import androidx.annotation.Keep

@Keep
class BareTaggedResourceEntity(val modificationTag: String? = null, val kind: Int? = null): BareResourceEntity() {
}
