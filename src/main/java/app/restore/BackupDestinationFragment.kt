/*
 * A fragment base that reads its launch arguments from the arguments Bundle, mostly lazily and
 * then cached, and gets its collaborators injected at construction. Presenters and subclasses read
 * these values as properties or getters. getSignOutCompletable chains three steps for one
 * destination: cancel the continuous backup, reset restore state, then unlink. isDifferentBackup
 * compares a given destination item, archive and backup against this screen's arguments.
 */
package app.restore

import android.content.Context
import androidx.fragment.app.Fragment
import app.archive.BackupRepository
import app.archive2.ArchiveBackupManager
import app.archive2.ArchiveDeviceLoader
import app.archive2.BackupController
import app.archive2.DestinationDiscovery
import app.archive2.DestinationSettingsState
import app.archive2.RestoreScheduler
import app.backup.model2.logCompletableAction
import app.backup.works.BackupWorksFacade
import app.destination.DestinationUnlinker
import app.di.DestinationRepository
import app.model.BackupKind
import app.model.DeviceClass
import archive.ArchiveRemover
import com.ralrorel.mobile.App
import app.backup.model3.ItemId as RepositoryObjectId
import javax.inject.Inject
import io.reactivex.Completable as b_2

open class BackupDestinationFragment : Fragment() {
    init {
        // Injection runs in the constructor, before any lifecycle callback, so App.component()
        // must be ready whenever an instance is created, including when the system recreates the
        // fragment.
        App.component().inject(this)
    }

    @Inject lateinit var settingsInteractor: DestinationSettingsState
    @Inject lateinit var backupStateWatcher: BackupRepository
    @Inject lateinit var newDestinationInteractor: DestinationDiscovery
    @Inject lateinit var archiveInteractor: ArchiveRemover
    @Inject lateinit var backupPlanInteractor: ArchiveBackupManager
    @Inject lateinit var lastBackupInteractor: ArchiveDeviceLoader
    @Inject lateinit var restoreInteractor: RestoreScheduler
    @Inject lateinit var deviceRegistry: BackupController
    @Inject lateinit var continuousBackupEngine: BackupWorksFacade
    @Inject lateinit var destinationManager: DestinationRepository
    @Inject lateinit var unlinkInteractor: DestinationUnlinker

    private val deviceType: DeviceClass? by lazy {
        // Read once on first access and cached. requireArguments throws if no Bundle was set, and
        // a missing key yields null here.
        requireArguments().getSerializable("device_type") as DeviceClass?
    }

    private val archiveType: BackupKind? by lazy {
        requireArguments().getSerializable("archive_type") as BackupKind?
    }

    val destinationItemsIds: Array<String> by lazy {
        // The double bang throws on first access, not at creation, when the key is absent.
        requireArguments().getStringArray("di_ids")!!
    }

    val archiveId: String by lazy {
        requireArguments().getString("archive_id")!!
    }

    val migrationArchiveId: String by lazy {
        requireArguments().getString("migration_archive_id")!!
    }

    val sourceId: String? by lazy {
        // Unlike the other string arguments this one may be absent, which gives null.
        requireArguments().getString("source_id")
    }

    val name: String by lazy {
        requireArguments().getString("name")!!
    }

    val archiveName: String by lazy {
        requireArguments().getString("archive_name")!!
    }

    val migrationArchiveName: String by lazy {
        requireArguments().getString("migration_archive_name")!!
    }

    fun getDiId (): String {
        // Not cached: the Bundle is read on every call, and a missing key throws.
        return requireArguments().getString("di_id")!!
    }

    fun getSliceId (): Long {
        // A missing slice_id gives -1, so it differs from any non-negative backup id passed to
        // isDifferentBackup.
        return requireArguments().getLong("slice_id", -1)
    }

    /** The same arguments as properties, the form presenters read them in. */
    val diId: String @JvmName("diId") get() = getDiId()
    val sliceId: Long @JvmName("sliceId") get() = getSliceId()
    val repObjectId: RepositoryObjectId @JvmName("repObjectId") get() = getRepObjectId()
    val repObjectIds: List<RepositoryObjectId> @JvmName("repObjectIds") get() = getRepObjectIds()

    fun getItemId(): String? {
        return requireArguments().getString("item_id")
    }

    fun getRepObjectId(): RepositoryObjectId {
        // A missing key gives null, and casting it to the non-null type throws.
        return requireArguments().getSerializable(REP_OBJECT_ID) as RepositoryObjectId
    }

    fun getRepObjectIds(): List<RepositoryObjectId> {
        // The cast is unchecked, so element types are not checked until the elements are used.
        return requireArguments().getSerializable(REP_OBJECT_IDS) as List<RepositoryObjectId>
    }

    override fun getContext(): Context? {
        return super.getContext()
    }

    /**
     * Nothing runs until subscribed. Each andThen starts only after the previous step completes,
     * so a failed cancel skips the reset and the unlink.
     */
    fun getSignOutCompletable(destinationId: String, force: Boolean = false): b_2 {
        return continuousBackupEngine
            .cancelBackup(destinationId)
            .andThen(b_2.fromCallable {
                restoreInteractor.clearPendingRestores()
                restoreInteractor.resetRestoreState()
            })
            .andThen(unlinkInteractor.unlinkDestination(destinationId, force))
            .logCompletableAction("signing out from $destinationId")
    }

    /**
     * True if any one of the three differs. For example, with slice_id absent (-1), a matching
     * diId and archiveId with backupId 5 still gives true.
     */
    fun isDifferentBackup(destinationItemId: String, archiveId: String, backupId: Long): Boolean =
            getDiId() != destinationItemId || this.archiveId != archiveId ||getSliceId() != backupId

    companion object {
        /**
         * Bundle keys read with getSerializable by getRepObjectId and getRepObjectIds.
         */
        internal const val REP_OBJECT_ID = "rep_object_id"
        internal const val REP_OBJECT_IDS = "rep_object_ids"
    }
}
