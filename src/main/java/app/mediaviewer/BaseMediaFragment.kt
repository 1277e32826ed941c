package app.mediaviewer

import app.di.Destination
import app.restore.BackupDestinationFragment

/**
 * The retained, view-less presenter of a media page: reads its arguments like the other
 * presenters, holds the scenario it was attached to and the destination whose item it shows.
 * X is the page's view type, S the scenario.
 */
abstract class BaseMediaFragment<X, S> : BackupDestinationFragment() {

    var scenario: S? = null
        private set

    lateinit var destinationItem: Destination

    fun attachScenario(scenario: S) {
        this.scenario = scenario
    }

    fun hasDestinationItem(): Boolean = ::destinationItem.isInitialized
}
