/*
 * Tracks the analysis of a fixed set of resource types for one destination. Each analyzed type
 * adds to a shared set and pushes a progress snapshot. Lifecycle events go to the destination's
 * encryptionKey. The finished flag blocks later updates once an error or cancel has ended the run.
 */
package analysis

import app.backup.dashboard.BackupProgress
import app.backup.dashboard.Statistic
import app.di.DestinationWithStats
import logging.Logger2
import com.ralrorel.mobile.domain.exception.CancelException
import java.util.Collections
import java.util.EnumSet
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject

/**
 * Records analysis state
 */
internal class ResourceAnalysis(val item: DestinationWithStats, resourcesToAnalyze: Set<ResourceType>) {
    /**
     * Volatile so a cancel or error on one thread is seen by updates running on others.
     */
    @Volatile
    @Suppress("ObjectPropertyName")
    internal var finished: Boolean = false
        private set

    fun cancel() {
        finishWithError(CancelException())
    }

    /**
     * toSet makes a copy, so later changes to the caller's set have no effect here.
     */
    val resourcesToAnalyze = resourcesToAnalyze.toSet()
    val analyzedResources: MutableSet<ResourceType> = Collections.synchronizedSet(EnumSet.noneOf(ResourceType::class.java))
    /**
     * Starts with nothing analyzed, so a subscriber gets the current snapshot at once;
     * toSerialized stops calls from different threads from overlapping.
     */
    val progressSubject: Subject<AnalysisProgress> = BehaviorSubject.createDefault(AnalysisProgress(this.resourcesToAnalyze, emptySet())).toSerialized()
    private val analyzeJob: BackupProgress = item.encryptionKey.newProgress(BackupProgress.OperationType.ANALYZE)

    val allResources: Set<ResourceType>
        get() = resourcesToAnalyze + analyzedResources

    fun isFinished() = finished

    /**
     * Only this sets finished, so the first error or cancel wins and later ones do nothing.
     */
    private fun finishWithError(e: Exception) {
        if (finished) return
        progressSubject.onError(e)
        item.encryptionKey.onError(e)
        finished = true
    }

    fun fail(ex: Exception) {
        Logger2.error(ex, "Analysis for $item failed")
        finishWithError(ex)
    }

    /**
     * Set equality compares contents: for {A, B}, marking A then B makes them equal, which
     * triggers onFinish and onComplete.
     */
    val isComplete: Boolean
        get() = (resourcesToAnalyze == analyzedResources || finished)

    fun markResourceAnalyzed(resourceType: ResourceType, ex: Exception? = null) {
        if (finished) return
        ex?.let { item.encryptionKey.onFailure(ex) }
        analyzedResources.add(resourceType)
        Logger2.debug("dispatchCurrentProgress:%s %s", resourcesToAnalyze, analyzedResources)
        progressSubject.onNext(AnalysisProgress(EnumSet.copyOf(resourcesToAnalyze), EnumSet.copyOf(analyzedResources)))

        if (isComplete) {
            Logger2.debug("Analysis for %s is done.", item)
            item.encryptionKey.onFinish()
            progressSubject.onComplete()
        }
    }

    fun finishIfEmpty() {
        if (analyzedResources.isEmpty() && !finished) {
            item.encryptionKey.onStart2()
        }
    }

    /**
     * The statistic is created zeroed the first time a resourceKind is seen; updateFn changes it,
     * then the whole job goes to destinationItem, not item.
     */
    fun transferTo(destinationItem: DestinationWithStats, resourceType: ResourceType, updateFn: (BackupProgress, Statistic) -> Unit) {
        if (finished) return

        val statistic = analyzeJob.getOrCreateStatistic(resourceType.resourceKind) {
            Statistic(resourceType.resourceKind, analyzeJob).apply {
                itemsDone = 0
                itemsTotal = 0
                maxSize = 0
                maxItems = 0
            }
        }
        updateFn(analyzeJob, statistic)
        statistic.notifyProgress()
        destinationItem.encryptionKey.onProgress2(analyzeJob)
    }
}
