package com.ralrorel.mobile.ui

/** A screen that handles the back key itself; true when it did. */
interface BackHandler {
    fun onBackPressed(): Boolean
}
