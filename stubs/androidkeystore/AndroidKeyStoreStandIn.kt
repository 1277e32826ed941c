// Stand-in for the Android keystore's security provider ("AndroidKeyStore"), which a plain JVM
// (Robolectric) lacks: keeps secret keys in memory under their alias and generates AES keys for a
// KeyGenParameterSpec; the cipher work itself is left to the JDK's own providers, which take the
// plain AES keys it hands out. install() adds it only where no "AndroidKeyStore" provider exists,
// so on a device it does nothing.
package androidkeystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"

    private val keys = ConcurrentHashMap<String, Pair<Key, Date>>()

    /** Registers the stand-in unless the host already has an "AndroidKeyStore" provider. */
    @JvmStatic
    fun install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(StandInProvider())
        }
    }

    class StandInProvider : Provider(NAME, "1.0", "In-memory stand-in for the Android keystore") {
        init {
            put("KeyStore.$NAME", KeyStoreImpl::class.java.name)
            put("KeyGenerator.AES", AesKeyGenerator::class.java.name)
        }
    }

    class KeyStoreImpl : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.first
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.second
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key to Date()
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            throw KeyStoreException("Encoded keys are not supported")
        }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
            throw KeyStoreException("Certificates are not supported")
        }
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class AesKeyGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var sizeBits = 256
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            if (spec.keySize > 0) sizeBits = spec.keySize
            if (random != null) this.random = random
        }

        override fun engineInit(random: SecureRandom?) {
            throw IllegalStateException("A KeyGenParameterSpec naming the alias is required")
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) {
            throw IllegalStateException("A KeyGenParameterSpec naming the alias is required")
        }

        override fun engineGenerateKey(): SecretKey {
            val bytes = ByteArray(sizeBits / 8).also { random.nextBytes(it) }
            val key = SecretKeySpec(bytes, "AES")
            keys[alias!!] = key to Date()
            return key
        }
    }
}
