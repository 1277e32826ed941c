/*
 * Enumerates two layout choices, GRID and LINEAR.
 */
package app.media

enum class LayoutMode {
    GRID, LINEAR
}
