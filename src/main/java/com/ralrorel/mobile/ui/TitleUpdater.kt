/*
 * Declares a title refresh whose flags default to both bits, 1 or 2.
 */
package com.ralrorel.mobile.ui

interface TitleUpdater {

    fun updateTitle(flags: Int = both)

    companion object {
        val one = 1
        val two = 2

        val both = one or two
    }
}
