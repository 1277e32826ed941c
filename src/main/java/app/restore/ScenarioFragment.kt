package app.restore

import app.backups.flow.BaseNavigator

open class ScenarioFragment<S: BaseNavigator> : BackupDestinationFragment() {
    /**
     * lateinit: reading this before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var elScenario: S

    /** The navigator the screen's actions go to; presenters read it as scenario. */
    val scenario: S
        get() = elScenario

    fun setScenario(scenario: S) {
        elScenario = scenario
    }
}
