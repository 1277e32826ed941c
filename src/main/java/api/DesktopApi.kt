/*
 * Retrofit interface for a desktop backup service. It lists locations, lists the backups of an
 * archive, browses and streams files inside a backup, posts an archive password and fetches a
 * single archive. Each method returns an unexecuted Call, which the caller must execute or
 * enqueue. Paged endpoints take nullable limit and offset, and Retrofit leaves null query values
 * out of the URL. Path values are marked encoded, so they are inserted without percent-encoding
 * and callers must escape them first.
 */
package api

import com.ralrorel.mobile.domain.desktop.entity.DesktopArchiveEntity
import com.ralrorel.mobile.domain.desktop.entity.DesktopBackupEntity
import com.ralrorel.mobile.domain.desktop.entity.DesktopFileEntity
import com.ralrorel.mobile.domain.desktop.entity.DesktopResourceCollection
import com.ralrorel.mobile.domain.desktop.entity.Location
import com.ralrorel.mobile.domain.entity.EncryptionReq
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

internal interface DesktopApi {
    @GET("locations")
    fun getLocations(@Query("embed") embed: String, @Query("limit") limit: Int?, @Query("offset") offset: Int?): Call<DesktopResourceCollection<Location>>

    @GET("archives/{archiveId}/backups")
    fun getArchiveBackups(@Path(value = "archiveId", encoded = true) archiveId: String,
                          @Query("machineId") machineId: String?,
                          @Query("limit") limit: Int?,
                          @Query("offset") offset: Int?): Call<DesktopResourceCollection<DesktopBackupEntity>>


    /**
     * The path placeholder follows "files" with no slash between them, so backupId "b1" and path
     * "/docs" produce backups/b1/data/files/docs/children.
     */
    @GET("backups/{backupId}/data/files{path}/children")
    fun getFileChildren(@Path(value = "backupId", encoded = true) backupId: String,
                        @Path(value = "path", encoded = true) path: String,
                        @Query("limit") limit: Int?,
                        @Query("offset") offset: Int?): Call<DesktopResourceCollection<DesktopFileEntity>>

    /**
     * With Streaming, the body is not buffered in memory, so the caller must read and close the
     * ResponseBody.
     */
    @Streaming
    @GET("backups/{backupId}/data/files{path}/content")
    fun downloadFileContent(@Path(value = "backupId", encoded = true) backupId: String,
                            @Path(value = "path", encoded = true) path: String): Call<ResponseBody>

    /**
     * The Void result means only the status code matters; any response body is ignored.
     */
    @POST("archives/{archiveId}/password")
    fun updateZalvaLix(@Path(value = "archiveId", encoded = true) archiveId: String,
                              @Body password: EncryptionReq.Password): Call<Void?>

    @GET("archives/{archiveId}")
    fun getArchive(@Path(value = "archiveId", encoded = true) archiveId: String): Call<DesktopArchiveEntity>
}
