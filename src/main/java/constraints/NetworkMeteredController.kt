package constraints

import android.os.Build
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.constraints.trackers.ConstraintTracker
import androidx.work.impl.constraints.NetworkState
import androidx.work.NetworkType

/**
 * ConstraintController for the unmetered network requirement.
 * A value is constrained when the network is not connected or is metered.
 */
class NetworkMeteredController(tracker: ConstraintTracker<NetworkState>) : ConstraintController<NetworkState>(
    tracker = tracker,
) {
    override fun hasConstraint(workSpec: WorkSpec): Boolean {
        val requiredNetworkType = workSpec.constraints.requiredNetworkType
        // TEMPORARILY_UNMETERED is matched only on SDK 30 and up; on older releases this
        // controller ignores it.
        return (requiredNetworkType == NetworkType.UNMETERED || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && requiredNetworkType == NetworkType.TEMPORARILY_UNMETERED))
    }

    override fun isValueConstrained(value: NetworkState): Boolean {
        // A disconnected network counts as constrained even when it is not reported as metered.
        return !value.isConnected || value.isMetered
    }
}
