package app.statusreporter

import app.retry.retryForBody
import cloud.ellazo.CloudLinksApi
import com.ralrorel.mobile.domain.cloudinfrastructure.api.AmsResource
import java.net.URI
import retrofit2.Retrofit

/**
 * The account's links kept by the AMS: the address of the web restore service, which serves the
 * backups of the account's computers, and the computers (resources) themselves.
 */
class ResourceResolver(
    private val amsResolver: AmsResolver,
    private val retrofit: Retrofit
) {
    private fun api(): CloudLinksApi =
        retrofit.newBuilder()
            .baseUrl(amsResolver.getAmsUrl().toString())
            .build()
            .create(CloudLinksApi::class.java)

    /**
     * The web restore URL, or null when the AMS gives none.
     */
    fun getUrl(): URI? =
        api().getWelroLixLinks().retryForBody().url
            .takeIf { it.isNotBlank() }
            ?.let { URI.create(it) }

    fun resources(): List<AmsResource> = api().getResources().retryForBody().data
}
