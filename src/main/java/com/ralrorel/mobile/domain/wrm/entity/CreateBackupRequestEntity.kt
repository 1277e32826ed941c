/*
 * Holds a required type and an inherit value that defaults to 1.
 */
package com.ralrorel.mobile.domain.wrm.entity

import androidx.annotation.Keep

@Keep
class CreateBackupRequestEntity(val inherit: Int = 1, val type: String) {
}
