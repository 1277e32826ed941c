/*
 * Pins server TLS certificates to one Base64-encoded MD5 digest and wraps the platform's default
 * X509 trust manager. Factory.create builds the delegate and decodes the pin. checkServerTrusted
 * defers to the delegate when there is no pin; otherwise it scans the chain for a match and checks
 * signatures from the leaf up to that match. Client checks and accepted issuers always go to the
 * delegate.
 */
package security.tls

import android.util.Base64
import java.security.KeyStore
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Arrays
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class FingerprintTrustManager private constructor(fingerprint: String?, private val delegate: X509TrustManager) : X509TrustManager {
    private val fingerprint: ByteArray?

    private fun matchesFingerprint(certificate: Certificate): Boolean {
        if (fingerprint == null) {
            return true
        }
        // This digests the DER encoding. Arrays.equals compares contents, so the pin must decode
        // to the same 16 bytes.
        val certFingerprint = MessageDigest.getInstance("MD5").digest(certificate.encoded)
        return Arrays.equals(fingerprint, certFingerprint)
    }

    @Throws(CertificateException::class)
    private fun verifyChainUpTo(chain: Array<X509Certificate>, index: Int) {
        try {
            // Each certificate is verified against the public key of the one above it, and for
            // index 0 the loop is empty. Example: in a three-certificate chain pinned at index 2,
            // certificate 0 is checked with 1's key, then 1 with 2's key.
            for (j in 0 until index) {
                chain[j].verify(chain[j + 1].publicKey)
            }
        } catch (e: GeneralSecurityException) {
            throw CertificateException("Certificate chain signature is invalid", e)
        }
    }

    @Throws(CertificateException::class)
    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        return delegate.checkClientTrusted(chain, authType)
    }

    @Throws(CertificateException::class)
    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        if (fingerprint == null) {
            // No pinned fingerprint: rely on the platform's chain validation
            delegate.checkServerTrusted(chain, authType)
            return
        }
        // Any certificate in the chain may match, whether leaf or issuer. The first match accepts
        // the chain once each certificate below it is verified against the next one's key.
        for (i in chain.indices) {
            if (matchesFingerprint(chain[i])) {
                verifyChainUpTo(chain, i)
                return
            }
        }
        throw CertificateException("Certificate fingerprint is different than expected")
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return delegate.acceptedIssuers
    }

    companion object Factory {
        fun create(fingerprint: String?): FingerprintTrustManager {
            val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the factory load the system's default trust anchors.
            trustManagerFactory.init(null as KeyStore?)
            val trustManagers = trustManagerFactory.trustManagers
            // first() throws NoSuchElementException if the default factory yields no X509 trust
            // manager.
            val x509 = trustManagers
                .filterIsInstance<X509TrustManager>()
                .first()
            return FingerprintTrustManager(fingerprint, x509)
        }
    }

    init {
        // Base64.decode throws IllegalArgumentException on malformed input, so a bad pin fails at
        // creation rather than during a handshake.
        this.fingerprint = fingerprint?.let { Base64.decode(it, Base64.DEFAULT) }
    }
}
