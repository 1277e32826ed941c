/*
 * Retrofit interface of four GET calls for group, brand, data-storage and backup-console
 * resources. Each is fetched from a full URL the caller supplies, and nothing runs until the
 * returned Call is executed or enqueued.
 */
package cloud.ellazo

import com.ralrorel.mobile.domain.cloudinfrastructure.api.BackupConsole
import com.ralrorel.mobile.domain.cloudinfrastructure.api.DataStorageCollection
import com.ralrorel.mobile.domain.entity.api.GroupsSelf
import com.ralrorel.mobile.domain.entity.api.GroupsSelfBrand
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

interface GroupsApi {

    @GET
    fun getGroupsSelfBrand(@Url url: String): Call<GroupsSelfBrand>

    @GET
    fun getGroupsSelf(@Url url: String): Call<GroupsSelf>

    @GET
    fun getDataStorages(@Url url: String): Call<DataStorageCollection>

    @GET
    fun getBackupConsole(@Url url: String): Call<BackupConsole>
}
