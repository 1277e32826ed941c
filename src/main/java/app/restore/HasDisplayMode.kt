/*
 * A contract for screens that expose a list layout mode.
 */
package app.restore

interface HasDisplayMode {
    val displayMode: ListLayoutMode
}
