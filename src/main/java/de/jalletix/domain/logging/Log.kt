package de.jalletix.domain.logging

import java.io.File

/** The program's log: [init] sets up the process-wide [AppLogger] in the logs folder; until then calls are dropped. */
object Log {

    fun init(dir: File) {
        AppLogger.default = AppLogger(dir)
    }

    fun debug(tag: String, message: String) {
        AppLogger.default?.debug(tag, message)
    }

    fun info(tag: String, message: String) {
        AppLogger.default?.info(tag, message)
    }

    fun warn(tag: String, message: String, t: Throwable? = null) {
        AppLogger.default?.warn(tag, message, t)
    }

    fun error(tag: String, message: String, t: Throwable? = null) {
        AppLogger.default?.error(tag, message, t)
    }
}
