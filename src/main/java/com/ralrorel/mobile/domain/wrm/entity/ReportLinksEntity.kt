/*
 * Reads the reports and session links by name; each access throws if that key is absent.
 */
package com.ralrorel.mobile.domain.wrm.entity

import androidx.annotation.Keep

@Keep
class ReportLinksEntity: ReportRemoteEntity() {
    val reports: String
        get() {
            return super.get("reports")
        }

    val session: String
        get() {
            return super.get("session")
        }
}
