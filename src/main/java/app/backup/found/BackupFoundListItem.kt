/*
 * Holds one choice row: its resolve type plus its title, info and icon resources.
 */
package app.backup.found

class BackupFoundListItem(
    val resolveType: ResolveType,
    val titleRes: Int,
    val infoRes: Int,
    val iconRes: Int
)
