/*
 * Locates the app's private log directory and lists the files in it ending in .log, sharing one
 * SLF4J logger with FileLogConfigurer.
 */
package app.logging

import android.content.Context
import java.io.File
import java.io.FileFilter
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object LogUtil {
    val logger: Logger = LoggerFactory.getLogger(FileLogConfigurer::class.java)
    fun listLogFiles(context: Context): Array<File> {
        // listFiles returns null if the directory can't be read, and the !! then throws.
        return getLogDirectory(context).listFiles(FileFilter { file -> isLogFile(file) })!!
    }

    private fun isLogFile(file: File): Boolean {
        val name = file.name
        return name.endsWith(".log")
    }

    fun getLogDirectory(context: Context): File {
        return context.getDir("Logs", Context.MODE_PRIVATE)
    }
}
