/*
 * Stores one user's credentials as strings encrypted with the keystore key "tokens", inside the
 * secondaryStore map of that user's MapsEntity, which is loaded and saved through
 * database.policyDao. Every write goes through updateSession: it loads or creates the entity, lets
 * a consumer change the map and saves the entity back. storeValue encrypts the value and also
 * caches its plaintext bytes. Reads check that cache first and only fall back to decrypting the
 * stored value, caching the result on success.
 */
package app.archive

import android.content.Context
import app.backup.model.MapsEntity
import app.backup.model2.KeyStoreUtils
import com.ralrorel.mobile.domain.storage.Database
import logging.Logger
import io.reactivex.functions.Consumer as d_2

open class EncryptedCredentialStore(
    id: String,
    database: Database,
    context: Context
) : CredentialStore {

    private val userId: String = id
    private val database: Database = database
    private val context: Context = context
    private val keyAlias = "tokens"
    /**
     * Keyed by (userId, name) and holds UTF-8 plaintext; a null entry, left by storing null,
     * counts as a miss in getValue.
     */
    private val cache: MutableMap<Pair<String, String>, ByteArray?> = mutableMapOf()

    /**
     * A failure to create the key is only logged, so construction does not fail here, and later
     * encrypt or decrypt calls meet the problem instead.
     */
    init {
        try {
            KeyStoreUtils.instance.createNewKeys(context, "tokens")
        } catch (e: Exception) {
            Logger.d(e, "KeyStoreUtils#createNewKeys Exception")
        }
    }

    override fun saveTokens(jwt: String, refreshToken: String) {
        setJwtToken(jwt)
        setRefreshToken(refreshToken)
    }

    /**
     * Both this method and isPasswordMethod return false when no method has been stored.
     */
    override fun isOauth()
            : Boolean {
        return getValue("method") == "oauth"
    }

    override fun setJwtToken(token: String) {
        putValue("jwt_token", token)
    }

    override fun getJwtToken(): String? {
        return getValue("jwt_token")
    }

    override fun getRefreshToken(): String? {
        return getValue("refresh")
    }

    override fun setRefreshToken(token: String) {
        putValue("refresh", token)
    }

    /**
     * Очистить все поддерживаемые параметры
     */
    override fun clear() {
        // Empties the whole stored map, tokens and method included, together with the cache, in
        // one load-and-save of the entity.
        updateSession { mapsEntity ->
            clearSessionData(this, mapsEntity)
        }
    }

    /**
     * Nulls only the login and the password; the tokens and the method stay.
     */
    override fun clearCredentials() {
        setLogin(null)
        setPassword(null)
    }

    override fun setLogin(login: String?) {
        putValue("login", login)
    }

    override fun getLogin(): String? {
        return getValue("login")
    }

    override fun setPassword(password: CharArray?) {
        putValue("password", if (password != null) String(password) else null)
    }

    override fun getPassword(): CharArray? {
        val password = getValue("password")
        return password?.toCharArray()
    }

    override fun setPasswordMethod() {
        putValue("method", "password")
    }

    override fun setOauthMethod() {
        putValue("method", "oauth")
    }

    override fun isPasswordMethod(): Boolean {
        return getValue("method") == "password"
    }

    /**
     * For example, after setLogin("a") the cache answers without touching the database, while a
     * new instance decrypts the stored value on its first call and caches it. If decryption
     * throws, the key is reset and null is returned, and the stored ciphertext is left in place.
     */
    fun getValue(name: String): String? {
        val cacheKey = Pair(userId, name)
        val cachedData: ByteArray? = cache[cacheKey]
        if (cachedData != null) {
            return String(cachedData, Charsets.UTF_8)
        }
        var decrypted: String? = null
        val mapsEntity = database.policyDao.get(userId)
        if (mapsEntity != null) {
            val secondaryStore = mapsEntity.secondaryStore
            if (secondaryStore != null) {
                val data = secondaryStore.values
                if (data != null) {
                    val encrypted = data[name]
                    if (encrypted != null) {
                        try {
                            decrypted = KeyStoreUtils.instance.decrypt(keyAlias, encrypted)
                            cache[cacheKey] = decrypted.toByteArray(Charsets.UTF_8)
                        } catch (e: Exception) {
                            Logger.d(e, "DecryptString error. Cleaning corrupted data. Exception message: " + e.message)
                            KeyStoreUtils.instance.resetKey(context, keyAlias)
                        }
                    }
                }
            }
        }

        return decrypted
    }

    fun putValue(name: String, value: String?) {
        updateSession { entity ->
            storeValue(name, this, value, entity)
        }
    }

    private fun storeValue(
        name: String,
        store: EncryptedCredentialStore,
        value: String?,
        entity: MapsEntity
    ) {
        val data = entity.secondaryStore.values
        var encrypted: String? = null

        // The cache is updated before encryption, so if encrypt throws, the cache still holds the
        // new plaintext while null goes into the map.
        try {
            val cacheKey = Pair(store.userId, name)
            val rawData = value?.toByteArray(Charsets.UTF_8)
            store.cache[cacheKey] = rawData

            if (value != null) {
                encrypted = KeyStoreUtils.instance.encrypt(store.keyAlias, value)
            }
        } catch (e: Exception) {
            Logger.d(e, "EncryptString error. Clear corrupted data")
            KeyStoreUtils.instance.resetKey(store.context, store.keyAlias)
        }
        // A null value or a failed encryption stores null under the name instead of removing the
        // entry.
        data.put(name, encrypted)
    }

    private fun clearSessionData(store: EncryptedCredentialStore, entity: MapsEntity) {
        entity.secondaryStore.values.clear()
        store.cache.clear()
    }

    private fun updateSession(consumer: d_2<MapsEntity>) : MapsEntity {
        var sessionEntity: MapsEntity
        val entityExist: Boolean
        var session = database.policyDao.get(userId)
        if (session == null) {
            sessionEntity = MapsEntity(userId)
            entityExist = false
        } else {
            sessionEntity = session
            entityExist = true
        }

        // The consumer changes the entity in place before the save; both branches save it the same
        // way, whether it was just created or loaded.
        consumer.accept(sessionEntity)
        if (!entityExist) {
            database.policyDao.save(sessionEntity)
        } else {
            database.policyDao.save(sessionEntity)
        }

        return sessionEntity
    }
}
