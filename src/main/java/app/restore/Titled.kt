/*
 * Exposes a nullable title; HasTitle is just another name for the same interface.
 */
package app.restore

interface Titled {
    val title: String?
}

typealias HasTitle = Titled
