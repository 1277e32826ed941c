/*
 * Named links of an attachment; bodyLink returns the "body" entry, or null when that key is
 * absent.
 */
package com.ralrorel.mobile.domain.wrm.entity

import androidx.annotation.Keep

@Keep
class BareAttachment(val links :Map<String, String> = emptyMap()) {
    val bodyLink get() = links.get("body")
}
