/*
 * Paired callbacks marking when a progress operation starts and ends.
 */
package app.restore

interface ProgressCallbacks {
    fun onProgressStart()

    fun onProgressEnd()
}
