package app.backups

import android.Manifest
import android.app.Application
import android.content.Context
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import org.robolectric.RuntimeEnvironment
import app.backups.permissions.PermissionsCheckInteractor
import app.model.ResourceKind
import app.obberio.EncryptBackupFragment
import com.google.android.material.textfield.TextInputLayout
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.domain.storage.addDestination
import com.ralrorel.mobile.domain.storage.openDatabase
import com.ralrorel.mobile.ui.TheMainActivity
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Jobs of the Backups tab that run on the screens of app/backups, app/backup and app/obberio,
 * in the running app (TheMainActivity with the manifest's App).
 */
@RunWith(RobolectricTestRunner::class)
class BackupsTabJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val activity = run {
        // A finished onboarding and one destination: the start opens the Backups tab.
        app.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean("showOnboarding", false).commit()
        openDatabase(app).apply { addDestination("d1") }.close()
        Robolectric.buildActivity(TheMainActivity::class.java).setup().get()
    }

    private fun push(fragment: Fragment): View {
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        ShadowLooper.idleMainLooper()
        return fragment.requireView()
    }

    /** U5: the plan's permissions are asked for; granted ones resolve, a denial without rationale blocks its kind. */
    @Test
    fun backupPlanPermissionsResolveWhenGrantedAndBlockWhenDenied() {
        val results = mutableListOf<String>()
        val listener = object : PermissionsCheckInteractor.PermissionsCheckListener {
            override fun onPermissionsResolved(rxPermissions: RxPermissions, showSettings: Boolean) {
                results += "resolved:$showSettings"
            }

            override fun onPermissionsBlocked(resourceKinds: Set<ResourceKind>, code: Int) {
                results += "blocked:$resourceKinds:$code"
            }
        }
        val plan = ResourceKind.toInt(setOf(ResourceKind.Contacts))
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        val interactor = PermissionsCheckInteractor(app)

        interactor.checkPermissions(plan, RxPermissions(activity), listener)
        ShadowLooper.idleMainLooper()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        interactor.checkPermissions(plan, RxPermissions(activity), listener)
        ShadowLooper.idleMainLooper()

        RxJavaPlugins.reset()
        assertEquals(listOf("blocked:[Contacts]:1", "resolved:false"), results)
    }

    /** U11: encryption needs the password twice, equal; a mismatch is shown and nothing is sent. */
    @Test
    fun encryptRefusesAMismatchedRepeat() {
        val view = push(EncryptBackupFragment.newInstance("d1"))
        view.findViewById<EditText>(R.id.password).setText("pass-1")
        view.findViewById<EditText>(R.id.password_copy).setText("pass-2")
        val encrypt = view.findViewById<View>(R.id.button_encrypt)
        assertTrue(encrypt.isEnabled)

        encrypt.performClick()

        assertNotNull(view.findViewById<TextInputLayout>(R.id.password_copy_layout).error)
        assertTrue(encrypt.isEnabled)
    }

    /** U16: on start the app asks for the notification permission. */
    @Test
    fun notificationPermissionIsAskedOnStart() {
        val asked = shadowOf(activity).lastRequestedPermission
        assertNotNull(asked)
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
    }
}
