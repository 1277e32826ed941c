/*
 * Describes pricing read by Gson: the numeric fields are Int, the three Any? fields keep their raw
 * JSON type, and discounts may contain null entries.
 */
package com.ralrorel.mobile.domain.entity.api

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName as c_2

@Keep
class Pricing(
	@c_2("storage_discount")
	val storageDiscount: Any? = null,

	@c_2("mode_update_date")
	val modeUpdateDate: Any? = null,

	@c_2("rating")
	val rating: Any? = null,

	@c_2("enabled")
	val enabled: Int? = null,

	@c_2("mode")
	val mode: Int? = null,

	@c_2("price")
	val price: Int? = null,

	@c_2("currency")
	val currency: String? = null,

	@c_2("discounts")
	val discounts: List<Discount?>? = null
)
