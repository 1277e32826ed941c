/*
 * Tracks WorkSpecs that require charging; a tracker value of false (not charging) counts as
 * constrained, so ConstraintController reports those WorkSpecs as not met.
 */
package constraints

import androidx.work.impl.model.WorkSpec
import androidx.work.impl.constraints.trackers.ConstraintTracker

/**
 * ConstraintController for battery charging state.
 */
class BatteryChargingController(tracker: ConstraintTracker<Boolean>) : ConstraintController<Boolean>(tracker = tracker) {
    override fun hasConstraint(workSpec: WorkSpec): Boolean {
        return workSpec.constraints.requiresCharging()
    }

    override fun isValueConstrained(value: Boolean): Boolean {
        return !value
    }
}
