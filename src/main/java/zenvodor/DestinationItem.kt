/*
 * Plain holder for one listed destination, with its date already formatted as text.
 */
package zenvodor

import app.di.DestinationType

class DestinationItem(
    val id: String,
    val type: DestinationType,
    val name: String?,
    val date: String
)
