package app.backup.model

import java.util.LinkedHashMap
import metadata.Params

/** Holds the string id of the entity together with its two stores of data. */
data class MapsEntity(
    val id: String,
) {
  /**
   * Declared in the body, so equals, hashCode and copy ignore both stores.
   */
  var primaryStore: Params = Params(LinkedHashMap())
  var secondaryStore: Params = Params(LinkedHashMap())

  companion object
}
