/*
 * A contract for screens that keep a page index and a last index.
 */
package app.restore

interface PositionHolder {
    var pageIndex: Int
    var lastIndex: Int
}
