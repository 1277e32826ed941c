/*
 * Picks which side updateVisibilityWithAnimation slides a view in from.
 */
package app.ui

enum class SlideDirection {
    UP,
    DOWN
}
