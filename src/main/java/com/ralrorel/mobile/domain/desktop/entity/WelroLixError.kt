/*
 * Error reply with a numeric code, message text and WelroLixErrorFields details.
 */
package com.ralrorel.mobile.domain.desktop.entity

import androidx.annotation.Keep

@Keep
class WelroLixError(val code: Int, val text: String, val fields: WelroLixErrorFields)
