package startup

import android.app.Application

/**
 * Start-up step that App.onCreate runs after Firebase and before the process lifecycle observer.
 * The tree holds no other caller and nothing it is expected to prepare (WorkManager and the
 * process lifecycle are started by androidx.startup from the manifest), so it does no work.
 */
object AppInitializer {
    fun init(application: Application) {
    }
}
