package app.attendee

/**
 * Selection and its arguments for a content query. Either may be null.
 */
internal class QueryArgs(val selection: String?, val args: Array<String>?)
