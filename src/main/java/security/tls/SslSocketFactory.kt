/*
 * Wraps this trust manager in a TLS SSLContext with provider-default key managers and randomness,
 * and returns that context's socket factory.
 */
package security.tls

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager

fun TrustManager.createSocketFactory(): SSLSocketFactory {
    val sslContext = SSLContext.getInstance("TLS")
    sslContext.init(null, arrayOf(this), null)
    return sslContext.socketFactory
}
