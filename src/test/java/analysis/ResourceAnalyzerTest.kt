package analysis

import android.app.Application
import app.backup.dashboard.BackupDashboard.ProcessState
import app.backup.dashboard.BackupDashboard.ProcessType
import app.model.ResourceKind
import com.ralrorel.mobile.domain.storage.openDatabase
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.EngineDestination
import standin.PhoneContent

/**
 * The analysis before a backup (job B2): what is on the phone is compared with what the last
 * backup holds, and what is new, changed or removed is stored for the upload, with the progress on
 * the destination's dashboard.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourceAnalyzerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val db = openDatabase(context)
    private val phone = PhoneContent(context)
    private val engine = EngineDestination(db)
    private val store = DestinationResourceStore(db)

    @Suppress("UNCHECKED_CAST")
    private val ResourceType.ids get() = idClass as KClass<Any>

    @Test
    fun newChangedAndRemovedResourcesOfEveryKindAreFound() {
        phone.contact("Ann"); phone.contact("Bob", "+1 555 0199")
        phone.calendar().let { phone.event(it, "Dentist"); phone.event(it, "Lunch") }
        phone.sms("+15550100", "Hi"); phone.sms("+15550100", "See you")
        phone.photo("a.jpg"); phone.photo("b.jpg"); phone.video("v.mp4")

        // The last backup has the first resource of each type as it is now, the others in an older
        // version, and one resource that the phone no longer has.
        val onPhone = ResourceType.values().associateWith { phone.resources(it) }
        val gone = mapOf<KClass<*>, Any>(Long::class to 9999L, String::class to "/storage/emulated/0/DCIM/gone.jpg")
        store.putBackedUpResources(engine.id, "backup-1", onPhone.mapValues { (type, resources) ->
            resources.mapIndexed { i, (id, version) -> ResourceItem(id, if (i == 0) version else version + 1, "items/$id/") } +
                ResourceItem(gone.getValue(type.idClass), 1, "items/gone/")
        })

        val analysis = ResourceAnalyzer(context, store).analyze(setOf(engine.destination), ResourceType.values().toSet())
        assertTrue(analysis.getValue(engine.id).ignoreElements().blockingAwait(60, TimeUnit.SECONDS))

        val statistics = StatisticsDataSource(engine.id, db)
        for (type in ResourceType.values()) {
            val changed = onPhone.getValue(type).drop(1).map { it.first }.toSet()
            assertEquals("$type", changed, statistics.getAnalyzedItems(type.ids, type).map { it.id }.toSet())
            assertEquals("$type", listOf(gone.getValue(type.idClass)), statistics.getDeletedItems(type.ids, type).map { it.id })
        }
        val bob = statistics.getAnalyzedItems(Long::class, ResourceType.CONTACT).single()
        assertTrue(bob.resourceData, bob.resourceData.contains("555 0199"))
        assertTrue(statistics.hasPendingResources())

        // The dashboard showed the analysis start, its progress over every kind, and its end.
        val analyze = engine.dashboard.processes.filter { it.processType == ProcessType.ANALYZE }
        assertEquals(listOf(ProcessState.START, ProcessState.PROGRESS, ProcessState.FINISH), analyze.map { it.processState })
        val progress = analyze[1].lastProgress!!
        for ((kind, count) in mapOf(ResourceKind.Contacts to 2L, ResourceKind.Calendars to 3L, ResourceKind.Messages to 3L, ResourceKind.Photos to 2L, ResourceKind.Videos to 1L)) {
            val statistic = progress.getStatistic(kind)!!
            assertEquals("$kind", count to count, statistic.itemsDone to statistic.itemsTotal)
        }
    }
}
