package constraints

import androidx.work.impl.model.WorkSpec
import androidx.work.impl.constraints.trackers.ConstraintTracker
import androidx.work.impl.constraints.ConstraintListener as ConstraintCallback

/**
 * ConstraintController is a generic class to monitor restrictions on units of work to be
 * run. All controller classes extend this generic type.
 *
 */
abstract class ConstraintController<T> internal constructor(
    /**
     * @return Monitors state and notifies listeners.
     */
    private val tracker: ConstraintTracker<T>,
) : ConstraintCallback<T> {
    /**
     * Stays null until the tracker first reports; notifyListener treats null as not met.
     */
    private var lastValue: T? = null

    /**
     * @return A Listener to notify about changes to the matching WorkSpecs for this controller.
     */
    private var listener: ConstraintListener? = null
    private val matchingWorkSpecs = mutableListOf<WorkSpec>()
    /**
     * Rebuilt with matchingWorkSpecs in replaceWorkSpecs and holds their ids in the same order.
     */
    private val matchingWorkSpecIds = mutableListOf<String>()

    /**
     * Returns `true` if the WorkSpec has the desired combination for constraint tracking.
     *
     * @param workSpec The WorkSpec in question
     * @return `true` if WorkSpec should be tracked
     */
    abstract fun hasConstraint(workSpec: WorkSpec): Boolean

    /**
     * @return True if the value is restricted given the value of the current constraint.
     */
    abstract fun isValueConstrained(value: T & Any): Boolean
    private fun notifyListener(callback: ConstraintListener?, currentValue: T?) {
        // With no tracked WorkSpecs or no listener there is nothing to report.
        if (matchingWorkSpecs.isEmpty() || callback == null) {
            return
        }

        // An unknown value is reported as not met, the same as a constrained one.
        if (!(currentValue == null || isValueConstrained(currentValue))) {
            callback.onConstraintMet(matchingWorkSpecs)
        } else {
            callback.onConstraintNotMet(matchingWorkSpecs)
        }
    }

    override fun onConstraintChanged(newValue: T) {
        lastValue = newValue
        notifyListener(listener, newValue)
    }

    /**
     * @param workSpecId The WorkSpec id
     * @return `true` if the WorkSpec is part of the WorkSpecs being tracked and is
     * constrained
     */
    fun isWorkSpecConstrained(workSpecId: String): Boolean {
        val value = lastValue
        // False before the first reading and for ids this controller does not track.
        return (value != null && isValueConstrained(value) && matchingWorkSpecIds.contains(workSpecId))
    }

    /**
     * Accepts a new Iterable of WorkSpecs to track and replaces the existing WorkSpecs internally.
     *
     * @param workSpecs All the [WorkSpec] instances to track for this particular
     * controller
     */
    fun replaceWorkSpecs(workSpecs: Iterable<WorkSpec>) {
        matchingWorkSpecs.clear()
        matchingWorkSpecIds.clear()
        for (workSpec in workSpecs) {
            if (hasConstraint(workSpec)) {
                matchingWorkSpecs.add(workSpec)
            }
        }
        for (workSpec in matchingWorkSpecs) {
            matchingWorkSpecIds.add(workSpec.id)
        }
        // Stay registered with the tracker only while some WorkSpec needs this constraint.
        if (matchingWorkSpecs.isEmpty()) {
            tracker.removeListener(this)
        } else {
            tracker.addListener(this)
        }
        // Report the current state for the new set at once instead of waiting for the next change.
        notifyListener(listener, lastValue)
    }

    fun reset() {
        // Unregisters only if something was being tracked.
        if (matchingWorkSpecs.isNotEmpty()) {
            matchingWorkSpecs.clear()
            matchingWorkSpecIds.clear()
            tracker.removeListener(this)
        }
    }

    /**
     * Sets an optional [ConstraintListener] for a listener to be notified about WorkSpecs
     * affected by this controller.
     *
     * @param value The listener to trigger callbacks on
     */
    fun setListener(value: ConstraintListener?) {
        // Only a different listener gets an immediate report; setting the same one again sends
        // nothing.
        if (listener != value) {
            listener = value
            notifyListener(value, lastValue)
        }
    }

    /**
     * [ConstraintListener] is a listener interface to receive callbacks when the
     * constraints states change.
     */
    interface ConstraintListener {
        /**
         * Called when a Constraint's conditions are met for [WorkSpec].
         *
         * @param workSpecs Affected WorkSpec
         */
        fun onConstraintMet(workSpecs: List<WorkSpec>)

        /**
         * Called when a Constraint's conditions are no longer met for [WorkSpec].
         *
         * @param workSpecs Affected WorkSpec
         */
        fun onConstraintNotMet(workSpecs: List<WorkSpec>)
    }
}
