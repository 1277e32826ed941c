package app.backup.model2

/** The object's identity hash in hex, as the screens' logs print it ("1b6d3586"). */
fun Any.hexHashCode(): String = Integer.toHexString(hashCode())
