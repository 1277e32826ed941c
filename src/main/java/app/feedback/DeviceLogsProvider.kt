/*
 * Gathers the files attached to feedback: a text file describing the device, build and account
 * names, plus one zip per application log file, all written to the cache directory. logFiles
 * drives the work, checking the thread's interrupt flag between steps so that a cancelled send
 * stops early and deletes what it already made. appVersion and accountNames read the package
 * manager and the destination repository, and the sender also reads them on their own.
 */
package app.feedback

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import app.di.DestinationRepository
import logging.Logger2
import app.logging.LogUtil
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.Channels
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class DeviceLogsProvider(private val context: Context, private val destinationManager: DestinationRepository) : FeedbackLogsProvider {
    private fun getZipFile(fileName: String): File {
        // A log named "app.log" maps to "app.log.zip" in the cache directory, so repeated calls
        // reuse and overwrite the same file.
        val file = File(context.cacheDir, "$fileName.zip")
        file.deleteOnExit()
        return file
    }

    private fun createDeviceInfoFile(accounts:List<String>): File? {
        val info = File(context.cacheDir, "device-info.txt")
        info.deleteOnExit()
        try {
            FileOutputStream(info).use { fos -> fos.write(buildDeviceInfo(accounts).toByteArray(Charsets.UTF_8)) }
        } catch (e: IOException) {
            Logger2.warn("Failed create device-info.txt: $e")
            return null
        }
        return info
    }

    private fun buildDeviceInfo(accounts:List<String>): String {
        return """Device info: ${Build.MANUFACTURER} ${Build.DEVICE} Android ${Build.VERSION.RELEASE}
Build: $appVersion
AccountName: $accounts

"""
    }

    private fun checkInterrupted() {
        if (Thread.interrupted()) {
            throw InterruptedException("GetApplicationLogs was interrupted")
        }
    }

    private fun zipLogFile(destFile: File, vararg sourceFiles: File): File? {
        return try {
            ZipOutputStream(BufferedOutputStream(FileOutputStream(destFile))).use { zipOutputStream ->
                for (sourceFile in sourceFiles) {
                    zipOutputStream.putNextEntry(ZipEntry(sourceFile.name))
                    // transferTo with Long.MAX_VALUE copies the whole file into the current zip
                    // entry through a channel over the zip stream.
                    FileInputStream(sourceFile).use { fileInputStream -> fileInputStream.channel.transferTo(0, Long.MAX_VALUE, Channels.newChannel(zipOutputStream)) }
                    zipOutputStream.closeEntry()
                }
            }
            destFile
        } catch (e: IOException) {
            Logger2.warn("Failed to zip log file: $e")
            null
        }
    }

    override val appVersion: String
        get() = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName

        } catch (e1: PackageManager.NameNotFoundException) {
            Logger2.warnWithCause(e1, "Failed to get application build number: $e1")

            "unknown"
        }

    override val accountNames: List<String>
        get() = destinationManager.destinations
                .filter { it.shouldMigrate(true) }
                .map { it.taskScheduler.getFrom()!! }


    @get:Throws(InterruptedException::class)
    override val logFiles: List<File>
        get() {
            val files = mutableListOf<File>()
            val filesToRemove = mutableListOf<File>()
            try {
                Logger2.debug("prepare Device info...")
                createDeviceInfoFile(accountNames)?.let {
                    files.add(it)
                    filesToRemove.add(it)
                }
                checkInterrupted()

                Logger2.debug("prepare Log files...")
                LogUtil.listLogFiles(context).also { checkInterrupted() }.forEach { logFile ->
                    checkInterrupted()
                    val zippedLogFile = getZipFile(logFile.name)
                    // If zipping fails, the half-written zip is deleted and that log is left out.
                    zipLogFile(zippedLogFile, logFile)?.also { files.add(it) } ?: zippedLogFile.delete()
                    filesToRemove.add(logFile)
                }
                return files
            } catch (e: InterruptedException) {
                // Only files already collected are deleted. The original log files are left in
                // place.
                files.forEach { it.delete() }
                throw e
            }
        }

}
