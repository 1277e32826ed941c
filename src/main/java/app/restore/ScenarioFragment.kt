package app.restore

import app.backups.flow.BaseNavigator

open class ScenarioFragment<S: BaseNavigator> : BackupDestinationFragment() {
    /**
     * lateinit: reading this before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var elScenario: S
}
