package analysis

/**
 * Progress of an analysis.
 * @property resourcesToAnalyze Resources that are going to be analyzed.
 * @property analyzedResources Resources that are already analyzed.
 */
class AnalysisProgress(private val resourcesToAnalyze: Set<ResourceType>, private val analyzedResources: Set<ResourceType>) {

    /**
     * Two progresses are equal when both their pending and their analyzed resource type sets are
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AnalysisProgress) return false

        if (resourcesToAnalyze != other.resourcesToAnalyze) return false
        if (analyzedResources != other.analyzedResources) return false

        return true
    }

    /**
     * Combines the same two sets as equals, so equal progresses hash alike.
     */
    override fun hashCode(): Int {
        var result = resourcesToAnalyze.hashCode()
        result = 31 * result + analyzedResources.hashCode()
        return result
    }

    override fun toString(): String {
        return "AnalysisProgress(resourcesToAnalyze=$resourcesToAnalyze, analyzedResources=$analyzedResources)"
    }
}
