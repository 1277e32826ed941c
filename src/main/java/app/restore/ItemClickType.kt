/*
 * The kinds of item interaction passed to adapter callbacks.
 */
package app.restore

enum class ItemClickType {
    CLICK,
    LONG_CLICK,
    CHECK_CLICK,
    ACTION_CLICK
}
