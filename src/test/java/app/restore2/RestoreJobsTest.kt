package app.restore2

import android.provider.ContactsContract
import app.archive2.RestoreScheduler
import app.di.DestinationWithStats
import app.model.ResourceKind
import app.remote.BackupResource
import app.remote.MobileArchiveItem
import app.restore.RestoreParams
import com.ralrorel.mobile.App
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import restore.AnalysisItem
import restore.RestoreReport
import standin.CloudStandIn
import standin.PhoneContent
import standin.logInToCloud
import standin.offMain

/**
 * Restores (jobs F6, F7) as the app starts them: the phone's data backed up by the engine into the
 * cloud stand-in, then the restore asked of the app's RestoreScheduler (as RestoreSelectionPresenter
 * asks it), run by the app's task runner through the destination's RestoreManager/RestoreOperation
 * into the device stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class RestoreJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cloud = CloudStandIn().apply { start(); addAccount(CloudStandIn.Account("ann@example.org", "secret")) }
    private val phone = PhoneContent(app)

    @After
    fun tearDown() = cloud.stop()

    private fun backUp(vararg kinds: ResourceKind): Pair<DestinationWithStats, BackupResource> {
        val destination = logInToCloud(cloud, "ann@example.org", "secret")
        offMain { destination.health.onPinDigits(ResourceKind.toInt(kinds.toSet()), null) }
        val backup = offMain { (destination.certificates.listComputers(true).single() as MobileArchiveItem).listBackups(true).last() }
        return destination to backup
    }

    private fun restoreKinds(destination: DestinationWithStats, backup: BackupResource, vararg kinds: ResourceKind, params: RestoreParams = RestoreParams(false)): RestoreReport {
        val infra = App.getInfrastructureComponent()
        return RestoreScheduler(infra.fileSystem, infra.taskRunner)
            .restoreByTypes(destination.id, kinds.map { AnalysisItem(backup.itemId, it) }.toSet(), params).blockingGet()
    }

    private fun contactNames() = app.contentResolver.query(ContactsContract.Contacts.CONTENT_URI, arrayOf(ContactsContract.Contacts.DISPLAY_NAME), null, null, null)!!
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    @Test
    fun backedUpContactsComeBackToThePhone() {
        phone.contact("Ann", "+1 555 0101")
        phone.contact("Bob", "+1 555 0102")
        val (destination, backup) = backUp(ResourceKind.Contacts)
        app.contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI, null, null)
        assertEquals(emptyList<String>(), contactNames())

        val report = restoreKinds(destination, backup, ResourceKind.Contacts)

        assertEquals(listOf("Ann", "Bob"), contactNames().sorted())
        assertEquals(2, report.restoredCount)
    }
}
