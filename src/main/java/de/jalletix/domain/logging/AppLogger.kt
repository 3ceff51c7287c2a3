/*
 * Appends timestamped, level-tagged, redacted lines to a log file in dir, and rotates it into
 * numbered backups when the next line would push it past maxBytes. The four level methods all call
 * log, which filters by level and builds the line outside the lock. Only mkdirs, rotation and the
 * append run under the lock, so concurrent writes on one instance cannot interleave with a
 * rotation.
 */
package de.jalletix.domain.logging

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Minimal rotating file logger. Writes to `jalletix.log` in [dir].
 */
class AppLogger(

    private val dir: File,

    private val maxBytes: Long = 1_000_000,

    private val maxFiles: Int = 5,

    private val minLevel: LogLevel = LogLevel.INFO,

    private val nowText: () -> String = {
        LocalDateTime.now().format(FORMAT)
    },
) {

    private val lock = Any()

    private val file: File
        get() = File(dir, LOG_NAME)

    fun debug(tag: String, message: String) {
        log(LogLevel.DEBUG, tag, message, null)
    }

    fun info(tag: String, message: String) {
        log(LogLevel.INFO, tag, message, null)
    }

    fun warn(tag: String, message: String, t: Throwable? = null) {
        log(LogLevel.WARN, tag, message, t)
    }

    fun error(tag: String, message: String, t: Throwable? = null) {
        log(LogLevel.ERROR, tag, message, t)
    }

    fun log(
        level: LogLevel,
        tag: String,
        message: String,
        t: Throwable?,
    ) {
        // Levels are compared by enum declaration order; with the default INFO, a DEBUG call
        // returns before any text is built.
        if (level.ordinal < minLevel.ordinal) return
        try {
            val body = buildString {
                append(message)
                if (t != null) {
                    append('\n')
                    append(stackTrace(t))
                }
            }
            val line = buildString {
                append(nowText())
                append(' ')
                append(level.name.padEnd(5))
                append(" [")
                append(tag)
                append("] ")
                // Redaction covers the message and the stack trace, but not the timestamp or the
                // tag.
                append(LogRedactor.redact(body))
                append('\n')
            }
            synchronized(lock) {
                dir.mkdirs()
                // For example, a 999,950-byte file and a 60-character line exceed 1,000,000, so
                // the file rotates first and the line starts a fresh file.
                if (file.length() + line.length > maxBytes) rotate()
                file.appendText(line, Charsets.UTF_8)
            }
        } catch (_: Throwable) {
            // Logging must never throw into the caller.
        }
    }

    private fun rotate() {
        // jalletix.log.(N-1) is dropped, older ones shift up.
        File(dir, "$LOG_NAME.${maxFiles - 1}").delete()
        // Counting down means each rename targets a slot already vacated; with maxFiles 5 this
        // runs .3→.4, .2→.3, .1→.2.
        for (i in (maxFiles - 2) downTo 1) {
            val src = File(dir, "$LOG_NAME.$i")
            if (src.exists()) src.renameTo(File(dir, "$LOG_NAME.${i + 1}"))
        }
        if (file.exists()) file.renameTo(File(dir, "$LOG_NAME.1"))
    }

    // Newest first, with absent backups filtered out.
    fun files(): List<File> =
        (listOf(file) + (1 until maxFiles).map { File(dir, "$LOG_NAME.$it") })
            .filter { it.isFile }

    companion object {
        const val LOG_NAME = "jalletix.log"

        private val FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")

        fun stackTrace(t: Throwable): String {
            val s = StringWriter()
            t.printStackTrace(PrintWriter(s))
            // Trimming drops the trailing newline, so the line's own '\n' ends the entry.
            return s.toString().trimEnd()
        }

        /** Process-wide default. */
        @Volatile
        var default: AppLogger? = null

    }
}
