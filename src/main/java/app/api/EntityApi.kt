/*
 * Declares the Retrofit endpoints the app uses to read, delete and update backups, devices,
 * storage, archives and paged resource lists on the server. Every method takes its full address
 * through the Url parameter, so callers build the path themselves. Each method returns a Retrofit
 * Call that the caller must execute or enqueue. List endpoints are typed as a SimplePage of an
 * entity, and most of them add a show_deleted query flag.
 */
package app.api

import app.network.Timeout
import app.sync.SimplePage
import com.ralrorel.mobile.domain.entity.EncryptionReq
import com.ralrorel.mobile.domain.wrm.entity.BackupEntity
import com.ralrorel.mobile.domain.wrm.entity.BareResourceEntity
import com.ralrorel.mobile.domain.wrm.entity.BareTaggedResourceEntity
import com.ralrorel.mobile.domain.wrm.entity.CalendarEntity
import com.ralrorel.mobile.domain.wrm.entity.ContactEntity
import com.ralrorel.mobile.domain.wrm.entity.ContactGroupEntity
import com.ralrorel.mobile.domain.wrm.entity.DeviceEntity
import com.ralrorel.mobile.domain.wrm.entity.EventEntity
import com.ralrorel.mobile.domain.wrm.entity.MediaEntity
import com.ralrorel.mobile.domain.wrm.entity.MessageEntity
import com.ralrorel.mobile.domain.wrm.entity.MessageThreadEntity
import com.ralrorel.mobile.domain.wrm.entity.MobileArchiveEntity
import com.ralrorel.mobile.domain.wrm.entity.RemoteResourceEntity
import com.ralrorel.mobile.domain.wrm.entity.StorageContentsEntity

import retrofit2.http.GET as f_2
import retrofit2.http.PUT as p_2
import retrofit2.http.Query as t_2
import retrofit2.http.Streaming as w_2
import retrofit2.http.Url as y_2

import okhttp3.ResponseBody as e0_2

interface EntityApi {

    /**
     * The Void result means any response body is discarded, so success is judged only by the HTTP
     * status.
     */
    @retrofit2.http.DELETE
    fun deleteBackup(
        @y_2 url: String
    ): retrofit2.Call<Void>

    @f_2
    fun getBackup(
        @y_2 url: String
    ): retrofit2.Call<BackupEntity>

    @f_2
    fun getBackups(
        @y_2 url: String
    ): retrofit2.Call<SimplePage<BackupEntity>>

    @f_2
    fun getDevice(
        @y_2 url: String
    ): retrofit2.Call<DeviceEntity>

    @retrofit2.http.DELETE
    fun deleteDevice(
        @y_2 url: String
    ): retrofit2.Call<Void>

    /**
     * show_deleted is a non-null Boolean, so it is always sent as true or false.
     */
    @f_2
    fun getContacts(
        @y_2 url: String,
        @t_2("show_deleted") showDeleted: Boolean
    ): retrofit2.Call<SimplePage<ContactEntity>>

    @f_2
    fun getMedia(
        @y_2 url: String,
        @t_2("show_deleted") showDeleted: Boolean
    ): retrofit2.Call<SimplePage<MediaEntity>>

    @f_2
    fun getCalendars(
        @y_2 url: String,
        @t_2("show_deleted") showDeleted: Boolean
    ): retrofit2.Call<SimplePage<CalendarEntity>>

    @f_2
    fun getContactGroups(
        @y_2 url: String,
        @t_2("show_deleted") showDeleted: Boolean
    ): retrofit2.Call<SimplePage<ContactGroupEntity>>

    @f_2
    fun getEvents(
        @y_2 url: String,
        @t_2("show_deleted") showDeleted: Boolean
    ): retrofit2.Call<SimplePage<EventEntity>>

    @f_2
    fun getMessageThreads(
        @y_2 url: String,
        @t_2("show_deleted") showDeleted: Boolean
    ): retrofit2.Call<SimplePage<MessageThreadEntity>>

    @f_2
    fun getMessages(
        @y_2 url: String,
        @t_2("show_deleted") showDeleted: Boolean
    ): retrofit2.Call<SimplePage<MessageEntity>>

    @f_2
    fun getBareResources(
        @y_2 url: String,
        @t_2("show_deleted") showDeleted: Boolean
    ): retrofit2.Call<SimplePage<BareResourceEntity>>

    @f_2
    fun getRemoteResources(
        @y_2 url: String,
        @t_2("show_deleted") showDeleted: Boolean
    ): retrofit2.Call<SimplePage<RemoteResourceEntity>>

    @f_2
    fun getStorageContents(
        @y_2 url: String
    ): retrofit2.Call<StorageContentsEntity>

    /**
     * Retrofit leaves out a null query value, so passing null for embed sends no embed parameter
     * at all.
     */
    @f_2
    fun getMobileArchives(
        @y_2 url: String,
        @t_2("mobile") mobile: Boolean,
        @t_2("embed") embed: String?
    ): retrofit2.Call<SimplePage<MobileArchiveEntity>>

    /**
     * This is the only method here carrying the app's Timeout annotation, with the value 30000.
     * All three query values are optional and are dropped from the address when null.
     */
    @Timeout(30000)
    @f_2
    fun getMobileArchivesWithTimeout(
        @y_2 url: String,
        @t_2("incomplete") incomplete: String?,
        @t_2("name") name: String?,
        @t_2("embed") embed: String?
    ): retrofit2.Call<SimplePage<MobileArchiveEntity>>

    @f_2
    fun getTaggedResources(
        @y_2 url: String,
        @t_2("show_deleted") showDeleted: Boolean
    ): retrofit2.Call<SimplePage<BareTaggedResourceEntity>>

    @retrofit2.http.DELETE
    fun deleteStorage(
        @y_2 url: String
    ): retrofit2.Call<Void>

    /**
     * Sends encryptionReq as the PUT body, serialized by whichever converter the Retrofit instance
     * has.
     */
    @p_2
    fun setEncryption(
        @y_2 url: String,
        @retrofit2.http.Body encryptionReq: EncryptionReq
    ): retrofit2.Call<Void>

    /**
     * This runs the same query as the typed list calls, but hands back the body as a String
     * instead of mapping it to an entity.
     */
    @f_2
    fun getRawResponse(
        @y_2 url: String,
        @t_2("show_deleted") showDeleted: Boolean
    ): retrofit2.Call<String>

    /**
     * Streaming stops Retrofit from buffering the whole body in memory, so the caller reads it as
     * it arrives and must close the ResponseBody.
     */
    @f_2
    @w_2
    fun getResponseBody(
        @y_2 url: String
    ): retrofit2.Call<e0_2>
}
