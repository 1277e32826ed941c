/*
 * Builds the one-line text shown when a restore or download finishes, from its item counts.
 */
package app.restore

import android.content.res.Resources
import com.ralrorel.cyberb2c.R

fun buildRestoreSummary(
    resources: Resources,
    isDesktopBrowse: Boolean, itemsRestored: Int, itemsSkipped: Int, itemsFailed: Int
): String {
    val summary = ArrayList<String>()
    // The first phrase is always added, even when no items were restored, and desktop browsing
    // uses the download wording.
    summary.add(
        resources.getQuantityString(
            if (isDesktopBrowse) R.plurals.downloading_complete else R.plurals.restoring_complete,
            itemsRestored, itemsRestored
        )
    )
    // The skipped and failed phrases are added only for positive counts.
    if (itemsSkipped > 0) {
        summary.add(
            resources.getQuantityString(
                R.plurals.restoring_complete_items_skipped,
                itemsSkipped, itemsSkipped
            )
        )
    }
    if (itemsFailed > 0) {
        summary.add(
            resources.getQuantityString(
                R.plurals.restoring_complete_items_failed,
                itemsFailed, itemsFailed
            )
        )
    }
    // The phrases are joined with ", ". For example, 5 restored, 2 skipped and 0 failed yields two
    // phrases.
    return summary.joinToString()
}
