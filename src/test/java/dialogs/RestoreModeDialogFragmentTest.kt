package dialogs

import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.widget.CheckBox
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.dialogs.AlertDialogFragment
import app.restore.RestoreParams
import com.ralrorel.cyberb2c.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import restoremode.UiRestoreParams
import java.io.Serializable

/** Job F6: before a restore the user picks how it is done; the answer goes back with the restore's params. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class)
class RestoreModeDialogFragmentTest {

    class Host : AppCompatActivity(), AlertDialogFragment.Listener<Host.Ids> {
        enum class Ids { MODE }

        val answers = mutableListOf<Triple<AlertDialogFragment.Listener.ButtonType, Any?, Serializable?>>()

        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(R.style.AppTheme)
            super.onCreate(savedInstanceState)
        }

        override fun onAlertDialogEvent(dialogId: Ids, dialog: DialogInterface, which: AlertDialogFragment.Listener.ButtonType, extra: Any?, passenger: Serializable?) {
            answers += Triple(which, extra, passenger)
        }
    }

    private fun show(canBeCategory: Boolean, canBeItem: Boolean, params: RestoreParams): Pair<Host, AlertDialog> {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val dialogParams = AlertDialogFragment.DialogParams(Host.Ids.MODE).apply { passenger = params }
        val fragment = RestoreModeDialogFragment.newInstance(dialogParams, canBeCategory, canBeItem)
        fragment.show(host.supportFragmentManager, "mode")
        shadowOf(Looper.getMainLooper()).idle()
        return host to fragment.dialog as AlertDialog
    }

    @Test
    fun theChosenModeComesBackWithTheRestoreParams() {
        val params = RestoreParams(true)
        val (host, dialog) = show(canBeCategory = true, canBeItem = true, params = params)
        assertTrue(dialog.findViewById<RadioButton>(R.id.restore_mode_original)!!.isChecked)
        dialog.findViewById<CheckBox>(R.id.restore_mode_overwrite)!!.performClick()

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val positive = host.answers.first { it.first == AlertDialogFragment.Listener.ButtonType.BUTTON_POSITIVE }
        assertEquals(UiRestoreParams(overwrite = true, restoreToOriginal = true), positive.second)
        assertSame(params, positive.third)
    }

    @Test
    fun aScreenThatCannotRestoreWholeCategoriesOffersFilesOnly() {
        val (host, dialog) = show(canBeCategory = false, canBeItem = true, params = RestoreParams(false))
        assertFalse(dialog.findViewById<RadioButton>(R.id.restore_mode_original)!!.isEnabled)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(UiRestoreParams(overwrite = false, restoreToOriginal = false), host.answers.first().second)
    }

    @Test
    fun cancellingCarriesNoChoice() {
        val (host, dialog) = show(canBeCategory = true, canBeItem = true, params = RestoreParams(true))
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(host.answers.all { it.second == null })
        assertEquals(AlertDialogFragment.Listener.ButtonType.BUTTON_NEGATIVE, host.answers.first().first)
    }
}
