/*
 * One report in progress: attach files to it, then commit it.
 */
package app.feedback

import com.ralrorel.mobile.domain.wrm.entity.ReportEntity

interface ReportUpload {
    val attachmentAdder: AttachmentAdder
    fun commit(): ReportEntity
}
