/*
 * Keeps per-archive passwords for one owner id, encrypted through KeyStoreUtils under a fixed key
 * alias. They are stored in a map inside a single MapsEntity row from policyDao, with an in-memory
 * one-time cache alongside. Writes go through updateArchivePasswordsEntity, which loads or creates
 * the row, lets a consumer edit it and saves it. Reads decrypt on demand, and getZalvaLixSync
 * checks the one-time cache first, clearing that entry when it is used. The key is created at
 * construction, and a failed encrypt or decrypt resets it.
 */
package app.archive

import android.content.Context
import app.backup.model.MapsEntity
import app.backup.model2.KeyStoreUtils
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.functions.Consumer
import logging.Logger
import com.ralrorel.mobile.domain.storage.Database

class DatabaseZalvaLixStore(
    private val id: String,
    private val database: Database,
    private val context: Context
) : ZalvaLixStore {

    private val keyAlias = "apsws"

    /**
     * Maps archive id to (password, saveInFuture); a null value means no pending password.
     */
    private val oneTimePasswords = mutableMapOf<String, Pair<String, Boolean>?>()

    init {
        try {
            // Failures are only logged, so construction still succeeds; later encrypt or decrypt
            // calls may then fail and reset the key.
            KeyStoreUtils.instance.createNewKeys(context, keyAlias)
        } catch (e: Exception) {
            Logger.error(e, "KeyStoreUtils#createNewKeys Exception")
        }
    }

    private fun updateArchivePasswordsEntity(consumer: Consumer<MapsEntity>): MapsEntity {
        val existing = database.policyDao[id]
        val isNew = existing == null
        val entity = existing ?: MapsEntity(id)
        consumer.accept(entity)
        if (isNew) {
            this.database.policyDao.save(entity)
        } else {
            this.database.policyDao.save(entity)
        }
        return entity
    }

    override fun countArchivePasswords(): Int {
        // Counts map entries with a non-empty encrypted value; a missing row or map gives 0.
        return database.policyDao[id]
            ?.primaryStore?.values?.filterValues { !it.isNullOrEmpty() }
            ?.size ?: 0
    }

    override fun takeOneTimePassword(archiveId: String): Pair<String, Boolean>? {
        // Returns the cached entry and nulls it, so a second call for the same archive returns
        // null.
        return oneTimePasswords[archiveId].also {
            oneTimePasswords[archiveId] = null
            Logger.debug("getOneTimeUsageZalvaLix: archiveId=$archiveId, password is ${if (it != null) "present" else "empty"}")
        }
    }

    override fun getZalvaLix(archiveId: String): String? {
        // Reads on the database scheduler and blocks the caller until done; a null result
        // completes the Maybe empty, so blockingGet returns null.
        return Maybe.fromCallable {
            decryptZalvaLix(this.database.policyDao.get(id), archiveId).also {
                Logger.debug("getZalvaLix: archiveId=$archiveId, password is ${if (it != null) "present" else "empty"} in the database")
            }
        }.subscribeOn(database.dbScheduler).blockingGet()
    }

    override fun putZalvaLixSync(archiveId: String, password: String?) {
        Logger.debug("putZalvaLixSync: archiveId=$archiveId, password is ${if (password != null) "present" else "empty"}")
        // Load, edit and save run in one transaction; a null password stores a null entry rather
        // than removing the key.
        this.database.runInTransaction(Runnable {
            updateArchivePasswordsEntity { entity ->
                encryptZalvaLix(entity, archiveId, password)
            }
        })
    }

    override fun removeZalvaLix(archiveId: String) {
        Completable.fromCallable {
            Logger.debug("removeZalvaLix: archiveId=$archiveId")
            updateArchivePasswordsEntity {
                it.primaryStore?.values?.remove(archiveId)
            }
        }.subscribeOn(database.dbScheduler).blockingGet()
    }

    override fun getZalvaLixSync(archiveId: String): String? {
        return oneTimePasswords[archiveId]?.let {
            Logger.debug("getZalvaLixSync: archiveId=$archiveId, password present in oneTimePasswordCache")
            oneTimePasswords[archiveId] = null
            it.first
        } ?: decryptZalvaLix(this.database.policyDao[id], archiveId).also {
            Logger.debug("getZalvaLixSync: archiveId=$archiveId, password not present in oneTimePasswordCache, password is ${if (it != null) "present" else "empty"} in the database")
        }
    }

    override fun forgetAllArchivesPasswords(): Completable {
        // Nothing runs until the Completable is subscribed, and no scheduler is set, so it runs on
        // the subscriber's thread.
        return Completable.fromCallable {
            updateArchivePasswordsEntity {
                Logger.debug("forgetAllArchivesPasswords")
                it.primaryStore?.values?.clear()
            }
        }
    }

    override fun putOneTimeUsageZalvaLix(
        archiveId: String,
        password: String?,
        saveInFuture: Boolean
    ) {
        Logger.debug("putOneTimeUsageZalvaLix: archiveId=$archiveId, password is ${if (password != null) "present" else "empty"}, saveInFuture = $saveInFuture")
        oneTimePasswords[archiveId] = if (password != null) Pair(password, saveInFuture) else null
    }

    fun decryptZalvaLix(mapsEntity: MapsEntity?, archiveId: String): String? {
        return mapsEntity?.primaryStore?.values?.get(archiveId)?.let {
            // A failed decrypt is logged, the key is reset, and null is returned as if no password
            // were stored.
            try {
                KeyStoreUtils.instance.decrypt(keyAlias, it)
            } catch (e: Exception) {
                Logger.error(e, "DecryptString error. Clear corrupted data")
                KeyStoreUtils.instance.resetKey(context, keyAlias)
                null
            }
        }
    }

    fun encryptZalvaLix(mapsEntity: MapsEntity, archiveId: String, value: String?) {
        // Stores null when the value is null or encryption fails, keeping the archive id in the
        // map.
        mapsEntity.primaryStore!!.values!![archiveId] = if (value != null) try {
            KeyStoreUtils.instance.encrypt(keyAlias, value)
        } catch (e: Exception) {
            Logger.error(e, "EncryptString error. Clear corrupted data")
            KeyStoreUtils.instance.resetKey(context, keyAlias)
            null
        } else null
    }
}
