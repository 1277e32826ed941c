/*
 * Retrofit interface that registers, updates and deletes a device at caller-supplied URLs, with
 * each request carrying a Shard header.
 */
package cloud.ellazo

import com.ralrorel.mobile.domain.cloudinfrastructure.api.DeviceLinks
import com.ralrorel.mobile.domain.cloudinfrastructure.api.DeviceStatus
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Url

interface DeviceStatusApi {

    @POST
    fun postDeviceStatus(@Url url: String, @Body body: DeviceStatus, @Header("Shard") shard: String): Call<DeviceLinks>

    /**
     * With Call<Void?>, no response body is converted, so the caller judges success only from the
     * response status.
     */
    @PUT
    fun updateDeviceStatus(@Url url: String, @Body body: DeviceStatus, @Header("Shard") shard: String): Call<Void?>

    @DELETE
    fun deleteDevice(@Url url: String, @Header("Shard") shard: String): Call<Void?>
}
