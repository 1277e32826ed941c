package endpoint

import java.util.Date

/**
 * The time stamped into messages about endpoint responses.
 */
object EndpointClock {

    fun now(): Date = Date()
}
