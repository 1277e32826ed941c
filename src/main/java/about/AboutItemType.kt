/*
 * The kinds of About row; each kind's id fixes where its row sorts in the list.
 */
package about

enum class AboutItemType {
    HELP,
    OTHER_APPS,
    LICENSE_AGREEMENT,
    LEGAL_INFORMATION,
    FOLLOW_US;

    /**
     * Because id is the ordinal, reordering these entries changes both the ids and the row order.
     */
    val id: Int = ordinal
}
