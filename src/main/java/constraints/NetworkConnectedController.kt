package constraints

import androidx.work.impl.model.WorkSpec
import androidx.work.impl.constraints.trackers.ConstraintTracker
import androidx.work.impl.constraints.NetworkState
import androidx.work.NetworkType

/**
 * ConstraintController for connected networks.
 * A value is constrained unless the network is connected and validated.
 */
class NetworkConnectedController(tracker: ConstraintTracker<NetworkState>) :
    ConstraintController<NetworkState>(
        tracker = tracker,
    ) {
    override fun hasConstraint(workSpec: WorkSpec): Boolean {
        // Matches only CONNECTED; other network types belong to other controllers.
        return workSpec.constraints.requiredNetworkType == NetworkType.CONNECTED
    }

    override fun isValueConstrained(value: NetworkState): Boolean {
        // Both flags must be true to be met, so an unvalidated connection still holds work back.
        return !value.isConnected || !value.isValidated
    }
}
