/*
 * Pairs one Application with the list of its Components.
 */
package com.ralrorel.mobile.domain.entity

import androidx.annotation.Keep

@Keep
data class Versions(
    val application: Application,
    val components: List<Component>
)
