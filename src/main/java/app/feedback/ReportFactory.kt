/*
 * Contract for turning a ReportEntity into a ReportUpload handle.
 */
package app.feedback

import com.ralrorel.mobile.domain.wrm.entity.ReportEntity

interface ReportFactory {

    fun createReport(reportEntity: ReportEntity): ReportUpload
}
