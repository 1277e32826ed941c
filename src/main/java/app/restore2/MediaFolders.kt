/*
 * Decides whether a media item lies under one of Android's standard public directories, or under
 * Audiobooks or Recordings, judging only by the first directory below the item's root.
 */
package app.restore2

import android.os.Environment
import app.media2.MediaStoreItem

class MediaFolders {
    companion object MediaFolderFilter {
        private val standardFolders =
                listOf(
                        Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_PODCASTS,
                        Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_ALARMS, Environment.DIRECTORY_NOTIFICATIONS,
                        Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_DOWNLOADS,
                        Environment.DIRECTORY_DCIM, Environment.DIRECTORY_DOCUMENTS,
                        "Audiobooks", "Recordings"
                )
        fun isInStandardFolder(media: MediaStoreItem): Boolean {
            val rootPath = media.root.directory.path // path of the media root
            val fileName = media.path.substringAfterLast("/") // last part of media path
            // Example: root /storage/emulated/0 and path /storage/emulated/0/Music/a.mp3 leave
            // /Music/, which splits to "", Music, "", so index 1 matches. A file directly in the
            // root gives an empty name and no match. The match is case-sensitive and assumes the
            // root path has no trailing slash.
            val isInStandardFolder = media.path.removePrefix(rootPath)
                    .removeSuffix(fileName)
                    .split("/")
                    .let { directories ->
                        val typeDir = directories.getOrNull(1) // first directory below the root
                        standardFolders.contains(typeDir)
                    }
            return isInStandardFolder
        }
    }
}
