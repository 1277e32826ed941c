package app.destination.cloud

import app.api.EntityApi
import app.auth.ArchiveOpener
import app.backup.model3.Computer
import app.network.ArchiveProvider
import app.network.RequestMatcher
import app.remote.ArchiveResource
import com.ralrorel.mobile.domain.entity.EncryptionReq
import li.z_2

class ArchiveEncryptionSetter(
    private val okHttpClient: z_2,
    private val archiveApi: EntityApi
) : ArchiveOpener {

    override fun openArchive(
        archive: Computer,
        password: String
    ): ud.b_2 {
        // Any other Computer type throws IllegalArgumentException before a rule is added.
        require(archive is ArchiveResource) {
            "Archive must be ArchiveResource, but was ${archive::class.java}"
        }
        val uri = archive.sessionLink()
        // Adds the encryption header rule for PUT to this session path on every ArchiveProvider
        // that has a sanitizer, before the request is built.
        okHttpClient.A().filterIsInstance<ArchiveProvider>().forEach {
            it.getSanitizer()?.apply {
                this.addRule(
                    RequestMatcher(uri.rawPath, "PUT"),
                    getEncryptionHeaders()
                )
            }
        }

        return ud.b_2.q {
            archiveApi.setEncryption(uri.toString(), EncryptionReq(password)).executeChecked()
        }
    }


}
