/*
 * Holds one destination row: its id, its type, an optional name, size and date, and an offline
 * flag.
 */
package app.destinations

import app.di.DestinationType

class DestinationsListItem(
        val id: String,
        val type: DestinationType,
        val name: String?,
        val size: Long?,
        val date: String?,
        val offline: Boolean
)
