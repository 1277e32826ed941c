package app.api2

import com.ralrorel.mobile.domain.wrm.entity.LoginData
import com.ralrorel.mobile.domain.wrm.entity.ReportEntity
import com.ralrorel.mobile.domain.wrm.entity.ReportLinksEntity
import retrofit2.Call
import retrofit2.http.Url
import retrofit2.http.HeaderMap
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Body
import okhttp3.RequestBody

/**
 * Most calls take their full URL at call time through @Url rather than a path relative to a
 * base URL.
 */
interface ReportApi {
    /**
     * The answer's body is not read (Retrofit cannot convert a body to a Response).
     */
    @PUT
    fun login(
            @Url url: String,
            @Body loginData: LoginData
    ): Call<Void>

    /**
     * Uses the relative path "." against the base URL; headers are supplied per call as a map.
     */
    @GET(".")
    fun getReportLinks(
            @HeaderMap map: Map<String, String>
    ): Call<ReportLinksEntity>

    @PUT
    fun uploadAttachment(
            @Url attachmentUrl: String,
            @Body file: RequestBody
    ): Call<Void>

    @POST
    fun updateReport(
            @Url reportsUrl: String,
            @Body reportEntity: ReportEntity
    ): Call<ReportEntity>

    @PUT
    fun commitReport(
            @Url commitUrl: String,
            @Body body: String
    ): Call<ReportEntity>
}
