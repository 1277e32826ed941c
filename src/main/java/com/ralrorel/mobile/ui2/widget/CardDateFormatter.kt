/*
 * Formats a millisecond timestamp with the card's dateFormat, which is looked up on each call
 * rather than captured once.
 */
package com.ralrorel.mobile.ui2.widget

import java.util.Date

internal class CardDateFormatter(private val card: BackupCardView) : (Long) -> String {
    override fun invoke(date: Long): String {
        return card.dateFormat.format(Date(date))
    }
}
