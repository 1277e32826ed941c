/*
 * Sets an encryption password on a remote archive session. It first adds a PUT body mask for the
 * session path to every ArchiveProvider interceptor on the shared OkHttp client, then returns a
 * Completable that sends the password through the entity API. The mask is added as soon as
 * openArchive is called, but the request runs only on subscription.
 */
package app.destination.cloud

import app.api.EntityApi
import app.auth.ArchiveOpener
import app.backup.model3.Computer
import app.network.ArchiveProvider
import app.network.RequestMatcher
import app.remote.MobileArchiveItem as ArchiveResource
import com.ralrorel.mobile.domain.entity.EncryptionReq
import okhttp3.OkHttpClient as z_2

class ArchiveEncryptionSetter(
    private val okHttpClient: z_2,
    private val archiveApi: EntityApi
) : ArchiveOpener {

    override fun openArchive(
        archive: Computer,
        password: String
    ): io.reactivex.Completable {
        // If the check fails, it throws IllegalArgumentException before any interceptor is
        // touched, so no mask is left behind.
        require(archive is ArchiveResource) {
            "Archive must be ArchiveResource, but was ${archive::class.java}"
        }
        val uri = archive.sessionUrl
        // Adds the encryption body mask for PUT to this session path on every ArchiveProvider,
        // before the request is built.
        okHttpClient.interceptors.filterIsInstance<ArchiveProvider>().forEach {
            it.matcher.apply {
                this.addRequestBodyMask(
                    RequestMatcher(uri.rawPath, "PUT"),
                    getEncryptionHeaders()
                )
            }
        }

        // fromCallable waits for a subscriber before calling the API, and any exception thrown
        // inside becomes the Completable's error.
        return io.reactivex.Completable.fromCallable {
            archiveApi.setEncryption(uri.toString(), EncryptionReq(password)).executeChecked()
        }
    }


}
