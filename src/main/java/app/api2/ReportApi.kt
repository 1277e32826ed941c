package app.api2

import com.ralrorel.mobile.domain.wrm.entity.LoginData
import com.ralrorel.mobile.domain.wrm.entity.ReportEntity
import com.ralrorel.mobile.domain.wrm.entity.ReportLinksEntity
import retrofit2.Call as ApiCall
import retrofit2.Response as ApiResponse
import retrofit2.http.Url as DynamicUrl
import retrofit2.http.HeaderMap as HeaderValues
import retrofit2.http.GET as HttpGet
import retrofit2.http.POST as HttpPost
import retrofit2.http.PUT as HttpPut
import retrofit2.http.Body as RequestPayload
import okhttp3.RequestBody as ResourceType

/**
 * Most calls take their full URL at call time through DynamicUrl rather than a path relative to a
 * base URL.
 */
interface ReportApi {
    @HttpPut
    fun login(
            @DynamicUrl url: String,
            @RequestPayload loginData: LoginData
    ): ApiCall<ApiResponse<Any>>

    /**
     * Uses the relative path "." against the base URL; headers are supplied per call as a map.
     */
    @HttpGet(".")
    fun getReportLinks(
            @HeaderValues map: Map<String, String>
    ): ApiCall<ReportLinksEntity>

    @HttpPut
    fun uploadAttachment(
            @DynamicUrl attachmentUrl: String,
            @RequestPayload file: ResourceType
    ): ApiCall<Void>

    @HttpPost
    fun updateReport(
            @DynamicUrl reportsUrl: String,
            @RequestPayload reportEntity: ReportEntity
    ): ApiCall<ReportEntity>

    @HttpPut
    fun commitReport(
            @DynamicUrl commitUrl: String,
            @RequestPayload body: String
    ): ApiCall<ReportEntity>
}
