/*
 * Shares one PathKey whose single path is encryption, then password.
 */
package app.destination.cloud

import app.network.PathKey

private val encryptionHeaders = PathKey(setOf(listOf("encryption", "password")))


fun getEncryptionHeaders() = encryptionHeaders
