package app.backup.model

/** Containing the string id of the entity and its server side attributes */
data class ServerEntity(
    val id: String,
) {
  /**
   * Body properties are outside equals and hashCode, which compare only id.
   */
  var title: String? = null
  var sourceUrl: String? = null
  var hash: String? = null
  var mimeType: String? = null
  var byteSize: Int? = null
  var parentId: String = ""
  var checksum: String = ""
  var active: Boolean = true
}
