/*
 * Declares Retrofit calls in which each method takes the full request URL as its @Url argument and
 * sends its payload as the request body. POST methods create archives, resources and backups, or
 * run actions; PUT methods update devices and streams. Every method returns a retrofit2 Call, so
 * the caller chooses synchronous execute or asynchronous enqueue. Methods typed Void discard the
 * response body.
 */
package app.wrm.api

import app.network.converter.RawResponse
import com.ralrorel.mobile.domain.wrm.entity.BackupEntity
import com.ralrorel.mobile.domain.wrm.entity.BareResourceEntity
import com.ralrorel.mobile.domain.wrm.entity.CreateBackupRequestEntity
import com.ralrorel.mobile.domain.wrm.entity.DeviceEntity
import com.ralrorel.mobile.domain.wrm.entity.MobileArchiveEntity
import com.ralrorel.mobile.domain.wrm.entity.ResourceId
import com.google.gson.JsonObject as l_2
import retrofit2.Call as b_2
import retrofit2.http.Body as a_2
import retrofit2.http.POST as o_2
import retrofit2.http.PUT as p_2
import retrofit2.http.Query as t_2
import retrofit2.http.Url as y_2
import okhttp3.RequestBody as c0_2

interface ResourceApi {

    @o_2
    fun createArchive(
        @y_2 url: String,
        @a_2 mobileArchive: MobileArchiveEntity
    ): b_2<BareResourceEntity>

    @p_2
    fun updateDevice(
        @y_2 url: String,
        @a_2 device: DeviceEntity
    ): b_2<BareResourceEntity>

    @o_2
    @RawResponse
    fun createEmptyResource(@y_2 url: String, @a_2 emptyObject: l_2): b_2<BareResourceEntity>

    /**
     * action is added to the URL as an action query parameter, and the ids are serialized as the
     * body.
     */
    @o_2
    fun performAction(@y_2 url: String, @t_2("action") action: String, @a_2 ids: Collection<ResourceId>): b_2<Void>

    @o_2
    fun fetchResources(@y_2 url: String, @a_2 resourceDataArray: String): b_2<Collection<BareResourceEntity>>

    @o_2
    @RawResponse
    fun createResource(@y_2 url: String, @a_2 resourceData: String): b_2<BareResourceEntity>

    @o_2
    fun sendBody(@y_2 url: String, @a_2 body: String): b_2<Void>

    @p_2
    fun updateStream(@y_2 url: String, @a_2 streamData: String): b_2<Void>

    @o_2
    fun createBackup(@y_2 url: String, @a_2 backupRequestEntity: CreateBackupRequestEntity): b_2<BackupEntity>


    /**
     * Takes an OkHttp RequestBody, so its bytes and content type are sent as given instead of
     * going through a converter.
     */
    @p_2
    fun uploadStream(@y_2 url: String, @a_2 streamData: c0_2): b_2<Void>
}
