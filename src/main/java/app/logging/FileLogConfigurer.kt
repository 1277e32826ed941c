/*
 * Routes log calls into logback and sets up a rolling UTF-8 file in the app's log directory.
 * Building the instance resets the logback context, attaches a size- and day-based rolling
 * appender to the root logger at TRACE, and prints logback's status. log() then maps each Android
 * priority to the matching SLF4J level on LogUtil's logger. Archives keep seven days and 100MB in
 * total, with each file up to 8MB.
 */
package app.logging

import android.content.Context
import android.util.Log as AndroidLog
import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.rolling.RollingFileAppender
import ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy
import ch.qos.logback.core.util.FileSize
import ch.qos.logback.core.util.StatusPrinter
import java.nio.charset.StandardCharsets
import logging.Logger2.LogSink
import org.slf4j.LoggerFactory

class FileLogConfigurer(context: Context) : LogSink() {
    override fun log(priority: Int, tag: String, message: String, t: Throwable?) {
        // Tag and message are joined into one string, so "Net" and "up" become "Net: up".
        val decoratedTag = "$tag: $message"
        when (priority) {
            AndroidLog.VERBOSE -> LogUtil.logger.trace(decoratedTag, t)
            AndroidLog.DEBUG -> LogUtil.logger.debug(decoratedTag, t)
            AndroidLog.INFO -> LogUtil.logger.info(decoratedTag, t)
            AndroidLog.WARN -> LogUtil.logger.warn(decoratedTag, t)
            AndroidLog.ERROR -> LogUtil.logger.error(decoratedTag, t)
            // ASSERT has no SLF4J counterpart, so it is logged as error; any other priority value
            // is dropped.
            AndroidLog.ASSERT -> LogUtil.logger.error(decoratedTag, t)
        }
    }

    companion object {
        private const val MAX_ARCHIVED_LOG_HISTORY = 7
    }

    /**
     * Runs at construction, so the file appender is active before any log call.
     */
    init {
        configureFileAppender(LogUtil.getLogDirectory(context).path)
    }

    private fun configureFileAppender(logPath: String) {
        val lc = LoggerFactory.getILoggerFactory() as LoggerContext
        // Clears any prior configuration, including existing appenders, before adding this one.
        lc.reset()

        val fileAppender = RollingFileAppender<ILoggingEvent>()
        fileAppender.context = lc
        fileAppender.isAppend = true
        // Prudent mode coordinates writes when several processes share the same file.
        fileAppender.isPrudent = true
        fileAppender.file = "$logPath/backup.log"

        val rollingPolicy = TimeBasedRollingPolicy<ILoggingEvent>()
        rollingPolicy.context = lc
        // %d rolls the file daily, and %i numbers the files within a day each time the 8MB size
        // trigger fires, giving .0.log, then .1.log.
        rollingPolicy.fileNamePattern = "$logPath/backup.%d{yyyy-MM-dd}.%i.log"
        rollingPolicy.maxHistory = MAX_ARCHIVED_LOG_HISTORY
        rollingPolicy.setTotalSizeCap(FileSize.valueOf("100MB"))
        val timeBasedFileNamingAndTriggeringPolicy = SizeAndTimeBasedFNATP<ILoggingEvent>()
        timeBasedFileNamingAndTriggeringPolicy.context = lc
        timeBasedFileNamingAndTriggeringPolicy.setMaxFileSize(FileSize.valueOf("8MB"))
        rollingPolicy.setTimeBasedFileNamingAndTriggeringPolicy(timeBasedFileNamingAndTriggeringPolicy)
        rollingPolicy.setParent(fileAppender)
        rollingPolicy.start()

        fileAppender.rollingPolicy = rollingPolicy

        val patternLayoutEncoder = PatternLayoutEncoder()
        patternLayoutEncoder.context = lc
        patternLayoutEncoder.charset = StandardCharsets.UTF_8
        patternLayoutEncoder.pattern = "%date %level [%thread] %msg%n"
        patternLayoutEncoder.start()

        fileAppender.encoder = patternLayoutEncoder
        // Started last, after the rolling policy and encoder it depends on have been started.
        fileAppender.start()

        val rootLogger = LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME) as Logger
        rootLogger.level = Level.TRACE
        rootLogger.addAppender(fileAppender)

        // Prints logback's internal status messages, which report any configuration errors.
        StatusPrinter.print(lc)
    }
}
