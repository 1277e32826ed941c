package app.backup.model2

import android.Manifest
import android.app.Application
import app.model.ResourceKind
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PermissionHelperTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun mediaKindsNeedTheirMediaPermissionAndTheLocationOne() {
        assertEquals(
            listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.ACCESS_MEDIA_LOCATION),
            PermissionHelper.getRequiredPermissions(ResourceKind.Photos).toList()
        )
        assertEquals(setOf<String>(), PermissionHelper.getRequiredPermissions(ResourceKind.Reminders))
        assertEquals(setOf<String>(), PermissionHelper.getKindPermissions(ResourceKind.Reminders))
        assertEquals(
            setOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS),
            PermissionHelper.getKindPermissions(ResourceKind.Contacts)
        )
    }

    @Test
    fun aKindIsMissingWhenAnyOfItsPermissionsIsDenied() {
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_MEDIA_IMAGES)
        val plan = setOf(ResourceKind.Contacts, ResourceKind.Photos, ResourceKind.Messages)

        // Photos have READ_MEDIA_IMAGES but not ACCESS_MEDIA_LOCATION: missing and granted at once.
        assertEquals(setOf(ResourceKind.Photos, ResourceKind.Messages), PermissionHelper.getMissingKinds(context, plan))
        assertEquals(setOf(ResourceKind.Contacts, ResourceKind.Photos), PermissionHelper.getGrantedKinds(context, plan))
    }
}
