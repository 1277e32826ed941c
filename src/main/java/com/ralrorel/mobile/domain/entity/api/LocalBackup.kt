/*
 * Carries two integer-coded local backup settings, each of which stays null when its key is
 * absent.
 */
package com.ralrorel.mobile.domain.entity.api

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName as c_2

@Keep
class LocalBackup(
	@c_2("permitted")
	val permitted: Int? = null,

	@c_2("visible")
	val visible: Int? = null
)
