/*
 * Runs on each backup dashboard update and forces a full card refresh without progress. It does
 * not read the dashboard state.
 */
package com.ralrorel.mobile.ui2.widget

import app.backup.dashboard.BackupDashboard

private class BackupCardChangeHandler(private val card: BackupCardView) : (BackupDashboard) -> Unit {

    override fun invoke(state: BackupDashboard) {
        onCardStateChanged(state)
    }

    private fun onCardStateChanged(state: BackupDashboard?) {
        card.updateCardState(updateProgress = false, forceUpdate = true)
    }
}
