package app.contacts2

import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.provider.ContactsContract
import app.database.cursor.NamedEntity
import app.database.cursor.hashForKeys
import app.database.cursor.hashGroupedRows
import app.database.cursor.matchesRowsByKeys
import app.database.cursor.sameValuesFor
import app.database.cursor.valuesWithKeys
import logging.Logger2
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A raw contact record together with its data rows. The frequently used raw contact columns are exposed through
 * [ReadWriteProperty] delegates backed by the record's [ContentValues].
 *
 * Equality compares the raw contact's [rawContactSourceIdColumns] and the [comparableData] rows
 * of the compared mime types.
 */
class ContactResource(private val values: ContentValues, private val dataValuesList: List<ContentValues>, val photoSize: Long) : NamedEntity<Long> {

  private val idDelegate = IdDelegate(values, ContactsContract.RawContacts._ID)
  private val hashDelegate = VersionDelegate(values, ContactsContract.RawContacts.VERSION)
  private val accountNameDelegate = AccountNameDelegate(values, ContactsContract.RawContacts.ACCOUNT_NAME)
  private val accountTypeDelegate = AccountTypeDelegate(values, ContactsContract.RawContacts.ACCOUNT_TYPE)
  private val dataSetDelegate = DataSetDelegate(values, ContactsContract.RawContacts.DATA_SET)

  val hashValues: ContentValues = ContentValues(values).let {
    it.keySet().removeAll(metaColumns)
    it
  }

  private val comparableValues = ContentValues(values).let {
    it.keySet().removeAll(metaColumns)
    it.keySet().removeAll(accountColumns)
    it
  }

  /**
   * groupBy keeps the original row order, so firstDataOfType returns the earliest row of a type.
   */
  val dataByMimeType: Map<String, List<ContentValues>> = dataValuesList.groupBy {
    it.getAsString(ContactsContract.Data.MIMETYPE)
  }

  /**
   * Rows are copied before meta columns are removed, so dataValuesList keeps them.
   */
  val comparableData: List<ContentValues> = dataByMimeType.filterKeys {
    it !in excludedMimeTypes
  }.values.flatMap { contentValuesList ->
    contentValuesList.map {
      ContentValues(it).apply {
        keySet().removeAll(dataMetaColumns)
      }
    }
  }

  /**
   * Only mime types listed in mimeTypes take part in equals and hashCode. Other
   * rows are ignored there.
   */
  private val comparableDataMap: Map<String, List<ContentValues>> = comparableData.filter {
    it.getAsString(ContactsContract.Data.MIMETYPE) in mimeTypes
  }.groupBy { it.getAsString(ContactsContract.Data.MIMETYPE) }

  val size: Long = photoSize

  override val version: Long by hashDelegate

  /**
   * The delegate returns 0 when _ID is absent, so id is never null.
   */
  override val id: Long by idDelegate

  override val accountName: String by accountNameDelegate

  override val accountType: String by accountTypeDelegate

  val dataSet: String by dataSetDelegate

  override fun toString(): String = "Contact resource $id (account: $accountType $accountName, hash: $version)"


  /**
   * A missing or non-numeric column reads as 0. A missing string column reads as "" in the
   * delegates below.
   */
  private class IdDelegate(private val values: ContentValues, private val key: String) : ReadWriteProperty<Any, Long> {
    override fun getValue(thisRef: Any, property: KProperty<*>): Long {
      return values.getAsLong(key) ?: 0
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: Long) {
      values.put(key, value)
    }
  }

  private class VersionDelegate(private val values: ContentValues, private val key: String) : ReadWriteProperty<Any, Long> {
    override fun getValue(thisRef: Any, property: KProperty<*>): Long {
      return values.getAsLong(key) ?: 0
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: Long) {
      values.put(key, value)
    }
  }

  private class AccountNameDelegate(private val values: ContentValues, private val key: String) : ReadWriteProperty<Any, String> {
    override fun getValue(thisRef: Any, property: KProperty<*>): String {
      return values.getAsString(key) ?: ""
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: String) {
      values.put(key, value)
    }
  }

  private class AccountTypeDelegate(private val values: ContentValues, private val key: String) : ReadWriteProperty<Any, String> {
    override fun getValue(thisRef: Any, property: KProperty<*>): String {
      return values.getAsString(key) ?: ""
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: String) {
      values.put(key, value)
    }
  }

  private class DataSetDelegate(private val values: ContentValues, private val key: String) : ReadWriteProperty<Any, String> {
    override fun getValue(thisRef: Any, property: KProperty<*>): String {
      return values.getAsString(key) ?: ""
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: String) {
      values.put(key, value)
    }
  }

  fun withGroupIds(ids: List<Any?>): ContactResource {
    // The raw contact values are copied so the new resource's delegates never write into this
    // one's map.
    return ContactResource(ContentValues(values), dataValuesList + ids.map {
      ContentValues(2).apply {
        put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
        // Non-numeric ids still add a membership row, but without GROUP_ROW_ID.
        if(it is Number) {
          put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, it.toLong())
        }
      }
    }, photoSize)
  }

  /**
   * A copy whose group membership rows point at the ids [groupIdMap] gives for their groups (a
   * backed-up group's id to the id it got on the phone), or null when no row changes.
   */
  fun withGroupIdReplacements(groupIdMap: Map<Long, Long>): ContactResource? {
    var changed = false
    val rows = dataValuesList.map { row ->
      val oldId = row.getAsLong(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID)
      val newId = if (row.getAsString(ContactsContract.Data.MIMETYPE) == ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE && oldId != null) groupIdMap[oldId] else null
      if (newId == null) row else ContentValues(row).apply {
        put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, newId)
        changed = true
      }
    }
    return if (changed) ContactResource(ContentValues(values), rows, photoSize) else null
  }

  /** What equals compares (the source id columns and the compared data rows), for the log. */
  fun describeComparison(): String =
    "source ids: ${values.valuesWithKeys(rawContactSourceIdColumns)}, data: $comparableDataMap"

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ContactResource) return false

    // Account and meta columns play no part in equality. Only the source id columns and the
    // compared mime-type rows do.
    val comp1 = values.sameValuesFor(other.values, rawContactSourceIdColumns)
    val comp2 = comparableDataMap.matchesRowsByKeys(
      other.comparableDataMap, mimeTypeColumns
    )
    Logger2.debug("Contacts-Equality EQUALS() COMP1: [$comp1] and COMP2: [$comp2]")
    return comp1 && comp2
  }

  /**
   * Uses the same keys and rows as equals, so equal resources get equal hash codes.
   */
  override fun hashCode(): Int {
    return values.hashForKeys(rawContactSourceIdColumns) * 31 + comparableDataMap.hashGroupedRows(
      mimeTypeColumns
    )
  }

  val groupIds: List<Any?> get() {
    // An entry is null for a membership row without GROUP_ROW_ID.
    return dataByMimeType[ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE]?.map {
      it.getAsLong(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID)
    } ?: emptyList()
  }

  // Photo row id hash in the upper 32 bits, combined with the photo's data version.
  val photoKey: Long? get() {
    // Example: _ID 5 hashes to 5, shifted 32 bits left gives 21474836480, and DATA_VERSION 3 ORed
    // in gives 21474836483. toLong() sign-extends the Int hash, so a negative hash sets every
    // upper bit, and a version wider than 32 bits overlaps the hash bits.
    return firstDataOfType(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)?.let {
      it.getAsLong(ContactsContract.CommonDataKinds.Photo._ID).hashCode().toLong().shl(32) or it.getAsLong(
        ContactsContract.CommonDataKinds.Photo.DATA_VERSION
      )
    }
  }

  val phoneNumbers: List<String> get() {
    return dataByMimeType[ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE]?.map {
      it.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER)
    } ?: emptyList()
  }

  val photoUri: Uri?
    get() {
      // Only the first photo row is used. The result is null when there is no photo row or it has
      // no PHOTO_FILE_ID.
      val photoValues = firstDataOfType(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
      if (photoValues != null) {
        val fileId = photoValues.getAsLong(ContactsContract.CommonDataKinds.Photo.PHOTO_FILE_ID)
        if (fileId != null) {
          return ContentUris.withAppendedId(ContactsContract.DisplayPhoto.CONTENT_URI, fileId)
        }
      }
      return null
    }

  val dataWithoutIdentity: Map<String, List<Map<String, Any?>>> get() {
    // Identity rows are left out, and each remaining row keeps only dataColumns.
    return dataByMimeType.filterKeys { it != ContactsContract.CommonDataKinds.Identity.CONTENT_ITEM_TYPE }.mapValues {
      it.value.map { values ->
        values.valuesWithKeys(dataColumns)
      }
    }
  }

  val valuesMap get() = values.valuesWithKeys(rawContactColumns)
  val nameData get() = firstDataOfType(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)

  val vcard get() = firstDataOfType("vnd.android.cursor.item/vcard")?.getAsString(
    ContactsContract.Data.DATA1
  )

  private fun firstDataOfType(type: String): ContentValues? {
    return dataByMimeType[type]?.firstOrNull()
  }

  fun withGroupIdReplacements(groupIdReplacementMap: Map<Long, Long>): ContactResource {
    // Without any membership rows there is nothing to replace, so the same instance is returned.
    return if(dataByMimeType.keys.contains(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)) {
      // mapNotNull drops any membership row whose GROUP_ROW_ID is null or has no entry in the map.
      // All other rows are kept as copies, so this resource's rows are never modified.
      val resourceDataWithNewGroupIds = dataValuesList.mapNotNull { values ->
        val cValues = ContentValues(values)
        if (cValues.getAsString(ContactsContract.Data.MIMETYPE) == ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE) {
          cValues.getAsLong(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID)?.run {
            groupIdReplacementMap[this]?.let {
              cValues.apply {
                put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, it)
              }
            }
          }
        } else cValues
      }
      ContactResource(ContentValues(values), resourceDataWithNewGroupIds, photoSize)
    } else this

  }

  fun describeComparison(): String = "COMP1 = ${describeContentValues()}" + "\n" + "COMP2 =  ${describeComparableData()}"

  private fun describeComparableData(): String {
    val lines = mutableListOf<String>()
    lines.add("COMPARABLE DATA MAP:    ")
    comparableDataMap.forEach { (mime, dataList) ->
      mimeTypeColumns[mime]?.let { keys ->
        dataList.forEach {
          val mapLabel = describeValues("CONTENT VALUES FROM MAP:", it, keys)
          lines.add(mapLabel)
        }
      } ?: lines.add("Missing keys for mime: [$mime]")
    }
    return lines.joinToString(separator = "\n")
  }

  private fun describeContentValues(): String {
    return describeValues("CONTENT VALUES: ", values, rawContactSourceIdColumns)
  }

  private fun describeValues(label: String, target: ContentValues, keys: Iterable<String>): String {
    return mutableListOf<String>().apply {
      add(label)

      keys.forEach {
        add("key-value: [$it]-[${target.getAsString(it)}]")
      }

    }.joinToString(separator = "\n---")
  }


}
