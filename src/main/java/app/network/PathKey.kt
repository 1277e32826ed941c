package app.network

/**
 * Masks values in a JSON body. Each path lists the object keys from the root to the value, e.g.
 * listOf("encryption", "password"); arrays on the way are entered element by element.
 */
class PathKey(val paths: Set<List<String>>) : RequestBodyMasking()
