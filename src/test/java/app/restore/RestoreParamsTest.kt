package app.restore

import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class)
class RestoreParamsTest {
    /** The restore mode answers must survive the trip through a dialog's arguments. */
    @Test
    fun parcelKeepsEveryFlagInItsPlace() {
        val params = RestoreParams(
            restoreAll = true, ignoreSelectPathForAnotherBackup = true, skipDuplicates = false,
            skipDeleted = true, restoreToOriginal = false, overwrite = true, fullRestore = true
        )
        val parcel = Parcel.obtain()
        params.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        assertEquals(params, RestoreParams.CREATOR.createFromParcel(parcel))
        parcel.recycle()
    }
}
