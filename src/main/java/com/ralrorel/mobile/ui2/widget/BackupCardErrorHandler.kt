/*
 * Handles errors from progress publishing by logging them with the card's account id. It does
 * nothing else.
 */
package com.ralrorel.mobile.ui2.widget

import logging.Logger

private class BackupCardErrorHandler(private val card: BackupCardView) : (Throwable) -> Unit {

    override fun invoke(error: Throwable) {
        logError(error)
    }

    private fun logError(error: Throwable) {
        Logger.error("${card.accountId}, " + "ProgressPublish $error")
    }
}
