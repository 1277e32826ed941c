package metadata

/**
 * Wrapper around a key-value map that holds a destination's metadata.
 */
class Params(val values: MutableMap<String, String?>)
