/*
 * Retrofit interface for backup-permission calls. Every endpoint takes its full URL at call time
 * through @Url, and each method returns an unexecuted Call that the caller must execute or
 * enqueue.
 */
package cloud.ellazo

import com.ralrorel.mobile.domain.cloudinfrastructure.api.DeviceLinks
import com.ralrorel.mobile.domain.entity.api.BackupPermissionGet
import com.ralrorel.mobile.domain.entity.api.BackupPermissionSet
import com.ralrorel.mobile.domain.wrm.entity.IdEntity
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Url

interface BackupPermissionApi {

    /**
     * Shard is sent as a request header, and the Retrofit converter serialises the IdEntity body.
     */
    @POST
    fun postDeviceLinks(@Url url: String, @Body body: IdEntity, @Header("Shard") shard: String): Call<DeviceLinks>

    @GET
    fun getBackupPermission(@Url url: String?): Call<BackupPermissionGet>

    @PUT
    fun updateBackupPermission(@Url url: String?, @Body body: BackupPermissionSet): Call<BackupPermissionGet>
}
