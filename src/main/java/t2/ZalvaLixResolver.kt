/*
 * Finds the backup archive that belongs to this device so setup can continue after an app
 * migration. start loads the destination and fetches its archives off the main thread. It then
 * either reports a single unencrypted archive whose osName equals the device model, or keeps the
 * encrypted archives and asks the listener for a password. Each submitPassword tries that password
 * on every archive not yet resolved, records misses per archive, and reports either a match or
 * which prompt to show next. start must run before submitPassword, since only start sets listener
 * and destination.
 */
package t2

import android.annotation.SuppressLint
import logging.Logger2
import app.di.Destination
import app.di.DestinationRepository
import device.DeviceInfo
import io.reactivex.Single as t_2
import app.backup.model3.Computer
import app.backup.model3.RetrievalStrategy

class ZalvaLixResolver(
        private val destinationManager: DestinationRepository,
        private val migrationInteractor: MigrationV2LocalInteractor,
        private val androidDevice: DeviceInfo
) {

    /**
     * Prompt kinds passed to onUserResponseRequired; WRONG_PASSWORD and ANOTHER_PASSWORD carry the
     * tried password as the message.
     */
    enum class PasswordPrompt {
        INITIAL_PASSWORD,
        ANOTHER_PASSWORD,
        WRONG_PASSWORD,
        NOT_FOUND
    }

    interface ArchiveSearchListener {
        fun onSetupAborted()
        fun onFailure()
        fun onArchiveFound(archive: Computer)
        fun onUserResponseRequired(
                prompt: PasswordPrompt,
                message: String = ""
        )
    }

    /**
     * Both lateinit fields are assigned only in start, so submitPassword relies on start having
     * run first.
     */
    private lateinit var  listener: ArchiveSearchListener
    private lateinit var destination: Destination

    /**
     * Holds only the encrypted archives from the last fetch; it is filled by loadArchives and read
     * by hasArchive and decryptArchives.
     */
    private val archives: MutableList<Computer> = ArrayList()
    /**
     * Passwords that opened at least one archive, including an archive whose device model could
     * not be read.
     */
    private val correctPasswords: MutableSet<String> = LinkedHashSet()
    // archive id -> passwords that did not decrypt it
    private val failedPasswords: MutableMap<String, MutableSet<String>> = LinkedHashMap()

    @SuppressLint("CheckResult")
    fun start(destinationItemId: String, listener: ArchiveSearchListener) {
        this.listener = listener
        // Apps that are not a migration target fail at once, before any destination lookup or
        // fetch.
        if (!migrationInteractor.isMigrationTarget()) {
            listener.onFailure()
            return
        }

        destination = destinationManager.getDestinationById(destinationItemId)
        // These counters are captured by the success callback and start fresh on every start call.
        var matchCount = 0
        var archiveId = ""
        var hasEncrypted = false
        Logger2.logger("Gathering migration data")
        // Archives are fetched inside fromCallable, and every listener call is made from the callbacks
        // passed to subscribe.
        t_2.fromCallable {
            fetchArchives()
        }
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(
                    { archives ->
                        Logger2.logger("Got ${archives.size} archives")
                        // A null isEncrypted flag falls to the else branch and counts as
                        // encrypted, but loadArchives later keeps only archives flagged true.
                        archives.forEach { archive ->
                            if (archive.isEncrypted == false) {
                                if (androidDevice.model == archive.osName) {
                                    archiveId = archive.id
                                    matchCount++
                                }
                            } else {
                                hasEncrypted = true
                            }
                        }
                        when {
                            // Order matters: an unencrypted match wins even if encrypted archives
                            // exist. For example, one match plus three encrypted archives reports
                            // the match, while two matches fail without asking for a password.
                            matchCount == 1 -> {
                                Logger2.logger("Got a matching unencrypted archive")
                                listener.onArchiveFound(archives.first{it.id == archiveId})
                            }
                            matchCount > 1 -> {
                                Logger2.logger("Got more than one matching unencrypted archive. Treating this as failure.")
                                listener.onFailure()
                            }
                            hasEncrypted -> {
                                Logger2.logger("No unencrypted archives match. But there are encrypted ones.")
                                loadArchives(archives)
                            }
                            else -> {
                                Logger2.logger("No unencrypted archives match. There are no encrypted. Treating this as failure.")
                                // NOT_FOUND is sent with the default empty message.
                                listener.onUserResponseRequired(PasswordPrompt.NOT_FOUND)
                            }
                        }
                    },
                    { err ->
                        Logger2.logErr(err, "Exception during migration V2. Stopping backup setup.")
                        // Fetch errors abort setup instead of reporting onFailure.
                        listener.onSetupAborted()
                    }
            )
    }

    /**
     * Checks only the encrypted archives kept by loadArchives, so it is false before the first
     * password round.
     */
    fun hasArchive(archiveId: String): Boolean = archives.any { it.id == archiveId }

    @SuppressLint("CheckResult")
    fun submitPassword(pass: String) {
        // The entry count is taken before decryption; decryptArchives only removes entries, so an
        // unchanged count means no archive was resolved by this password.
        val failedPasswordsCount = failedPasswords.size
        // Assigned by onMatch on the io thread; if several archives match, the last one assigned
        // is reported.
        var newArchive: Computer? = null
        t_2.fromCallable {
            decryptArchives(pass) { newArchive = it }
        }
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            when {
                                newArchive != null -> {
                                    Logger2.logger("Found device model for ${newArchive?.id}")
                                    listener.onArchiveFound(newArchive!!)
                                }
                                // An empty map means every encrypted archive was resolved without
                                // a model match, or there were none to try.
                                failedPasswords.isEmpty() -> {
                                    Logger2.logger("Unable to find a matching archive")
                                    listener.onUserResponseRequired(PasswordPrompt.NOT_FOUND)
                                }
                                // Trace: with two pending archives, a password that opens none
                                // leaves the count at 2, giving WRONG_PASSWORD. A password that
                                // opens one archive with a different model removes it, leaving 1,
                                // giving ANOTHER_PASSWORD. A password that opens an archive with
                                // an empty model keeps the count but is in correctPasswords, also
                                // giving ANOTHER_PASSWORD.
                                failedPasswordsCount <= failedPasswords.size && !correctPasswords.contains(pass) -> {
                                    Logger2.logger("Wrong password (was unable to decrypt even one archive)")
                                    listener.onUserResponseRequired(PasswordPrompt.WRONG_PASSWORD, pass)
                                }
                                else -> {
                                    Logger2.logger("Asking for new password")
                                    listener.onUserResponseRequired(PasswordPrompt.ANOTHER_PASSWORD, pass)
                                }
                            }
                        },
                        { err ->
                            Logger2.logErr(err, "Exception during archives decryption")
                            listener.onFailure()
                        }
                )
    }

    private fun fetchArchives(): List<Computer> {
        return destination.certificates.listComputers(false)
    }

    /**
     * Starts a fresh password round: each encrypted archive gets an empty miss set, and the
     * listener is asked for INITIAL_PASSWORD.
     */
    private fun loadArchives(list: List<Computer>) {
        archives.clear()
        archives.addAll(list.filter {it.isEncrypted == true})
        failedPasswords.clear()
        archives.forEach { archive ->
            failedPasswords[archive.id] = LinkedHashSet()
        }
        correctPasswords.clear()
        listener.onUserResponseRequired(PasswordPrompt.INITIAL_PASSWORD)
    }

    private fun decryptArchives(pass: String, onMatch: (Computer)->Unit) {
        archives.forEach archiveLoop@ { archive ->
            if (!failedPasswords.containsKey(archive.id)) {
                return@archiveLoop
            }
            // Skips a password already recorded as a miss for this archive, avoiding another
            // blocking open.
            if (failedPasswords[archive.id]?.contains(pass) == true) {
                return@archiveLoop
            }
            // Blocks the io thread once per archive; a non-null result from openArchive is treated
            // as a wrong password.
            if (destination.syncSettings.openArchive(archive, pass).blockingGet() != null) {
                Logger2.logger("Wrong password for archive ${archive.id}")
                failedPasswords[archive.id]?.add(pass)
                return@archiveLoop
            }
            Logger2.logger("Correct password for archive ${archive.id}")
            correctPasswords.add(pass)
            try {
                val model =
                        archive.getLastBackup(RetrievalStrategy.ONLY_CACHED_WITH_NULL)?.getDevice()?.model
                // The archive opened but has no readable model, so the password is recorded as a
                // miss and the archive stays pending, while correctPasswords still keeps it.
                if (model == null || model.isEmpty()) {
                    Logger2.logger("if (model != null && model.isNotEmpty()) failed")
                    failedPasswords[archive.id]?.add(pass)
                    return@archiveLoop
                }
                Logger2.logger("Decrypted archive ${archive.id}")
                // Removing the entry marks the archive as resolved, whether or not its model
                // matches.
                failedPasswords.remove(archive.id)
                if (model == androidDevice.model) {
                    Logger2.logger("Matching model for archive ${archive.id}")
                    onMatch(archive)
                }
            } catch (ex: Exception) {
                // An exception leaves the archive pending without recording the password, so the
                // same password will be tried on it again next time.
                Logger2.logger("archive.getLastBackup(GetType.ONLY_CACHED_WITH_NULL)?.getDevice() failed for archive ${archive.id}")
            }
        }
    }
}
