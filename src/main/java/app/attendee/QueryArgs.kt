/*
 * Pairs a selection string with its argument array; either may be null.
 */
package app.attendee

class QueryArgs(val selection: String?, val args: Array<String>?)
