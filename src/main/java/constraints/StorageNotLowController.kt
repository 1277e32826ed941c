/*
 * Tracks WorkSpecs that require storage not to be low; a false tracker value counts as
 * constrained, so ConstraintController calls onConstraintNotMet for the matching WorkSpecs.
 */
package constraints

import androidx.work.impl.model.WorkSpec
import androidx.work.impl.constraints.trackers.ConstraintTracker

/**
 * ConstraintController for the storage-not-low requirement of a WorkSpec.
 */
class StorageNotLowController(tracker: ConstraintTracker<Boolean>) : ConstraintController<Boolean>(tracker = tracker) {
    override fun hasConstraint(workSpec: WorkSpec): Boolean {
        return workSpec.constraints.requiresStorageNotLow()
    }

    override fun isValueConstrained(value: Boolean): Boolean {
        return !value
    }
}
