package de.jalletix.domain.logging

import de.jalletix.core.error.AppError
import de.jalletix.domain.session.CompanyCloseTracker
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Central crash catcher. It is wired for uncaught thread exceptions ([install]) and, through the
 * coroutine [handler], for unhandled failures in `launch` jobs of the root app scope.
 *
 * Failures expected right after a company was closed are only logged. Identical reports arriving
 * within two seconds of each other are collapsed.
 */
class ErrorReporter {
    private val _current = MutableStateFlow<ReportedError?>(null)
    val current: StateFlow<ReportedError?> = _current.asStateFlow()

    @Volatile
    private var sequence = 0L
    @Volatile
    private var lastKey: String? = null
    @Volatile
    private var lastAt = 0L

    /** Install as the JVM default so every uncaught thread exception lands here. */
    fun install() {
        // Replaces any default handler set before.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            report(throwable, context = "Thread ${thread.name}")
        }
    }

    /** Coroutine handler for the root app scope. */
    val handler: CoroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
        report(throwable)
    }

    fun report(t: Throwable, context: String? = null) {
        if (t is CancellationException) return // cancellation is normal, not an error
        if (CompanyCloseTracker.isExpectedAfterClose(t)) {
            // leftover work of a company that was just closed; not worth showing
            Log.debug("Uncaught", (context?.let { "$it: " } ?: "") + "ignoriert, die Firma wurde gerade gewechselt (${t.message})")
            return
        }
        // The same class with a different message counts as a new error.
        val key = "${t::class.java.name}:${t.message.orEmpty()}"
        val now = System.currentTimeMillis()
        // Logged before the duplicate check, so every repeat still reaches the log even when no
        // new report is shown.
        Log.error("Uncaught", (context?.let { "$it: " } ?: "") + "unhandled exception", t)
        // Each repeat within the window moves lastAt forward, so an error recurring faster than
        // every two seconds is shown only once.
        if (key == lastKey && now - lastAt < DEDUP_WINDOW_MS) { lastAt = now; return } // collapse a loop
        lastKey = key; lastAt = now

        val appError = toAppError(t)
        // A new sequence number each time marks this as a separate report from the previous value.
        _current.value = ReportedError(
            error = appError,
            technical = LogRedactor.redact(AppLogger.stackTrace(t)),
            id = ++sequence,
        )
    }

    fun show(error: AppError) {
        // Details are redacted when present; null details stay null.
        _current.value = ReportedError(error, error.details?.let(LogRedactor::redact), ++sequence)
    }

    fun dismiss() { _current.value = null }

    companion object {
        private const val DEDUP_WINDOW_MS = 2000L

        fun toAppError(t: Throwable): AppError = when (t) {
            is OutOfMemoryError -> AppError(
                what = "Der Arbeitsspeicher reicht nicht aus.",
                why = "JalleTix konnte für diese Aktion nicht genug Speicher reservieren.",
                action = "Andere Programme schließen und die Aktion erneut versuchen. Gespeicherte Daten sind nicht betroffen.",
                dataSaved = true,
                details = t.toString(),
            )
            else -> AppError(
                what = "Ein unerwarteter Fehler ist aufgetreten.",
                why = "Die Aktion konnte nicht abgeschlossen werden. Bereits gespeicherte Daten sind sicher.",
                action = "Bitte erneut versuchen. Bleibt der Fehler bestehen, ein Diagnosepaket erstellen und an den Support senden.",
                dataSaved = true,
                details = t::class.java.simpleName, // class only — never the (possibly sensitive) message
            )
        }
    }
}
