/*
 * Tracks WorkSpecs that require the battery not to be low; when BatteryNotLowTracker reports
 * false, isValueConstrained returns true and the matching WorkSpecs are reported as not met.
 */
package constraints

import androidx.work.impl.model.WorkSpec
import androidx.work.impl.constraints.trackers.BatteryNotLowTracker

/**
 * ConstraintController for the battery level on the device.
 */
class BatteryNotLowController(tracker: BatteryNotLowTracker) : ConstraintController<Boolean>(tracker = tracker) {
    override fun hasConstraint(workSpec: WorkSpec): Boolean {
        return workSpec.constraints.requiresBatteryNotLow()
    }

    override fun isValueConstrained(value: Boolean): Boolean {
        return !value
    }
}
