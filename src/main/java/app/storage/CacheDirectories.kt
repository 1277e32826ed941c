package app.storage

import android.content.Context
import android.os.Environment
import androidx.core.content.ContextCompat
import app.media2.listRoots
import java.io.File

object CacheDirectories {

    /**
     * Looks for secondary (non-primary) storage roots on the device and returns the directory
     * of the first one found.
     * @return
     * - File of the first secondary storage root.
     * - null, if there are no secondary storages available on the device.
     */
    fun getAvailableCacheDir(context: Context): File? {
        // Roots are taken in the order StorageRoots.listRoots returns them, so "first" depends on
        // that order.
        return listRoots(context)
            .filter { !it.isPrimary }
            .map { it.directory }
            .firstOrNull()
    }

    /**
     * @return
     * - first secondary storage found on the device and package cache dir path on this storage
     * - null if there is no external cache dir or there are no secondary storages
     */
    fun getPackageCacheDir(context: Context): File? {
        val packageName = context.packageName

        // Get a primary storage root path
        val primaryRoot = Environment.getExternalStorageDirectory()

        // Get the app-specific external cache dir
        val defaultPrimaryCacheDir = ContextCompat.getExternalCacheDirs(context).firstOrNull()

        // Without an app-specific external cache dir no relative path can be derived, so the
        // result is null.
        val rootAbsolutePath = defaultPrimaryCacheDir?.absolutePath ?: return null
        // Example: cache dir "/storage/emulated/0/Android/data/<pkg>/cache" under root
        // "/storage/emulated/0" gives prefix "/Android/data/" and suffix "/cache". The path must
        // contain the package name and start with the primary root path.
        val packageDirIndex = rootAbsolutePath.indexOf(packageName)
        val suffix = rootAbsolutePath.substring(packageName.length + packageDirIndex)
        val prefix = rootAbsolutePath.substring(primaryRoot.absolutePath.length, packageDirIndex)

        return listRoots(context)
            .filter { !it.isPrimary }
            .firstOrNull { it.path != primaryRoot }
            ?.let {
            // This return leaves getPackageCacheDir itself, giving the secondary root joined with
            // the same relative path.
            return File(it.path, String.format("%s%s%s", prefix, packageName, suffix))
        }
    }
}
