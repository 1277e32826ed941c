/*
 * Maps backup ResourceKinds to Android runtime permissions, which vary by SDK level, and splits a
 * plan's kinds into those with missing or with granted permissions. Checks go either through
 * ContextCompat with a Context or through an RxPermissions instance. Both paths iterate
 * getRequiredPermissions, which combines the kind's read permission with ACCESS_MEDIA_LOCATION for
 * media on Q and later. getKindPermissions builds a separate, wider set that includes write
 * permissions, and getPermissionsForKinds unions the required sets.
 */
package app.backup.model2

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Build.VERSION
import androidx.core.content.ContextCompat
import app.model.ResourceKind
import com.tbruyelle.rxpermissions2.RxPermissions

object PermissionHelper {


    /**
     * The SDK level is read once, when the object initialises; from TIRAMISU on, photos and videos
     * use the media-specific permissions, and Reminders have no entry at all.
     */
    private val readPermissions: HashMap<ResourceKind, String> =
        hashMapOf(
        ResourceKind.Contacts to Manifest.permission.READ_CONTACTS,
        ResourceKind.Photos to
            if (VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Manifest.permission.READ_MEDIA_IMAGES
            } else Manifest.permission.READ_EXTERNAL_STORAGE,
        ResourceKind.Videos to
            if (VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Manifest.permission.READ_MEDIA_VIDEO
            } else Manifest.permission.READ_EXTERNAL_STORAGE,
        ResourceKind.Messages to Manifest.permission.READ_SMS,
        ResourceKind.Calendars to Manifest.permission.READ_CALENDAR
    )

    private val writePermissions: HashMap<ResourceKind, String> =
        hashMapOf(
        ResourceKind.Contacts to Manifest.permission.WRITE_CONTACTS,
        ResourceKind.Photos to if (VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                Manifest.permission.READ_EXTERNAL_STORAGE
            } else Manifest.permission.READ_MEDIA_IMAGES,
        ResourceKind.Videos to if (VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Manifest.permission.READ_MEDIA_VIDEO
            } else Manifest.permission.READ_EXTERNAL_STORAGE,
        ResourceKind.Messages to Manifest.permission.READ_SMS,
        ResourceKind.Calendars to Manifest.permission.WRITE_CALENDAR
    )

    private fun getMediaLocationPermission(resourceKind: ResourceKind): String? {

        // Only photos and videos need this extra permission, and only from API level Q.
        return if ((resourceKind == ResourceKind.Photos || resourceKind == ResourceKind.Videos)
            && VERSION.SDK_INT >= Build.VERSION_CODES.Q
        ) {
            Manifest.permission.ACCESS_MEDIA_LOCATION
        } else null
    }

    fun getMissingKinds(context: Context, resourcesFromPlan: Set<ResourceKind>): Set<ResourceKind> {
        // A kind is added once if any one of its permissions is denied; the LinkedHashSet keeps
        // the plan's order, and kinds with no required permissions, such as Reminders, are never
        // added.
        return LinkedHashSet<ResourceKind>().apply {
            for (resourceKind in resourcesFromPlan)
                getRequiredPermissions(resourceKind).forEach { permission ->
                    if (ContextCompat.checkSelfPermission(
                            context,
                            permission
                        ) == PackageManager.PERMISSION_DENIED
                    ) {
                        add(resourceKind)
                    }
                }
        }
    }

    fun getMissingKindsRx(
        rxPermissions: RxPermissions,
        resourcesFromPlan: Set<ResourceKind>
    ): Set<ResourceKind> {
        // Same rule as getMissingKinds, except that grant state comes from RxPermissions.isGranted
        // rather than checkSelfPermission.
        return LinkedHashSet<ResourceKind>().apply {
            for (resourceKind in resourcesFromPlan)
                getRequiredPermissions(resourceKind).forEach { permission ->
                    if (!rxPermissions.isGranted(permission)) {
                        add(resourceKind)
                    }
                }
        }
    }

    fun getGrantedKinds(context: Context, resourcesFromPlan: Set<ResourceKind>): Set<ResourceKind> {
        // A kind counts as granted if any single permission is granted, so Photos with their read
        // permission granted but ACCESS_MEDIA_LOCATION denied appear both here and in
        // getMissingKinds.
        return LinkedHashSet<ResourceKind>().apply {
            for (resourceKind in resourcesFromPlan)
                getRequiredPermissions(resourceKind).forEach { permission ->
                    if (ContextCompat.checkSelfPermission(
                            context,
                            permission
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        add(resourceKind)
                    }
                }
        }
    }

    fun getGrantedKindsRx(
        rxPermissions: RxPermissions,
        resourcesFromPlan: Set<ResourceKind>
    ): Set<ResourceKind> {
        // Mirror of getGrantedKinds that uses RxPermissions instead of a Context.
        return LinkedHashSet<ResourceKind>().apply {
            for (resourceKind in resourcesFromPlan)
                getRequiredPermissions(resourceKind).forEach { permission ->
                    if (rxPermissions.isGranted(permission)) {
                        add(resourceKind)
                    }
                }
        }
    }

    fun getKindPermissions(resourceKind: ResourceKind): Set<String> {
        // Unlike getRequiredPermissions, this set includes write permissions and omits
        // ACCESS_MEDIA_LOCATION; for example, Contacts below TIRAMISU give READ_CONTACTS,
        // WRITE_CONTACTS and WRITE_EXTERNAL_STORAGE, in that order.
        val perms = LinkedHashSet<String>()
        when (resourceKind) {
            ResourceKind.Contacts -> {
                perms.add(Manifest.permission.READ_CONTACTS)
                perms.add(Manifest.permission.WRITE_CONTACTS)
                if (VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            }

            ResourceKind.Calendars -> {
                perms.add(Manifest.permission.READ_CALENDAR)
                perms.add(Manifest.permission.WRITE_CALENDAR)
            }

            ResourceKind.Messages -> {
                perms.add(Manifest.permission.READ_SMS)
            }

            ResourceKind.Photos -> {
                // Photos get exactly one read permission, chosen by SDK level.
                if (VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) perms.add(Manifest.permission.READ_MEDIA_IMAGES)
                else perms.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }

            ResourceKind.Videos -> {
                if (VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) perms.add(Manifest.permission.READ_MEDIA_VIDEO)
                else perms.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }

            ResourceKind.Reminders -> {
                // the exception is only created, Reminders yield an empty set
                IllegalArgumentException("Reminders can't be restored")
            }
        }
        return perms
    }

    fun getPermissionsForKinds(resourceKinds: Set<ResourceKind>): Set<String> {
        // The HashSet merges shared entries and does not keep order; for example, Photos and
        // Videos below TIRAMISU together contribute a single READ_EXTERNAL_STORAGE.
        val perms = HashSet<String>()
        for (kind in resourceKinds) {
            perms.addAll(getRequiredPermissions(kind))
        }
        return perms
    }

    fun getRequiredPermissions(resourceKind: ResourceKind): Set<String> {
        val reqPermissions = LinkedHashSet<String>().apply {
            // Kinds absent from readPermissions, such as Reminders, are left with only the
            // media-location check, which also adds nothing for them.
            readPermissions[resourceKind]?.let { add(it) }
            getMediaLocationPermission(resourceKind)?.let { add(it) }
        }
        return reqPermissions
    }
}
