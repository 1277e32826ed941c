/*
 * Holds one destination row: a null type marks it as fake, toString then prints "Fake", and the
 * mutable fields hold the row's check, link and selection state.
 */
package com.ralrorel.mobile.ui2.backups.choose

import app.di.DestinationType

class ChooseDestinationItem(
    val id: String,
    val type: DestinationType? = null,
    val infoResId: Int = 0,
    val info: String? = null,
    val thirdTextRes: Int = 0
) {
    val isFake: Boolean
        get() = type == null

    var isChecked = false
    var deviceName: String? = null
    var linkState = LinkState.NEW
    var isSelectable = false
    var isActionEnabled = false

    override fun toString(): String {
        return String.format("%s", type?.name ?: "Fake")
    }

    enum class LinkState { LINKED, NEW, CLOUD, LOCAL }
}
