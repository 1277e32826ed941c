/*
 * A Gson-mapped link record; of its four fields, only displayName is readable outside the class.
 */
package app.pagination

import com.google.gson.annotations.SerializedName as c_2

class LinkItem(
    @field:c_2("displayName") val displayName: String,
    @field:c_2("id") private val id: String,
    @field:c_2("link") private val link: String,
    @field:c_2("links") private val links: Any?
)
