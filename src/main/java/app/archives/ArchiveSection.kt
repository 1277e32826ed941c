/*
 * Lists the archive list's sections: declaration order sets section order in the adapter's
 * comparator, and headerText is the header's string resource.
 */
package app.archives

import com.ralrorel.cyberb2c.R

enum class ArchiveSection(val headerText: Int) {
    MOBILE(R.string.fragment_files_item_header_mobile),
    DESKTOP(R.string.fragment_files_item_header_desktop),
    DESKTOP_BACKUPS(R.string.fragment_files_item_header_desktop_backups),
    DESKTOP_ARCHIVES(R.string.fragment_files_item_header_desktop_archives),
    DESKTOP_SYNC(R.string.fragment_files_item_header_desktop_sync)
}
