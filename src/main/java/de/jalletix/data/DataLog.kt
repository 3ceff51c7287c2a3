package de.jalletix.data

/**
 * Schlanke Logging-Fassade für den Data-Layer. Aufrufer nutzen [info]/[warn]/[error];
 * die Ausgabe geht an den gesetzten [sink].
 *
 * **Default: kein Sink** (no-op) — ohne gesetzten [sink] wird nichts protokolliert.
 */
object DataLog {
    /** null ⇒ still (default). */
    @Volatile
    var sink: ((level: String, tag: String, message: String, error: Throwable?) -> Unit)? =
        null

    fun info(tag: String, message: String) {
        sink?.invoke("INFO", tag, message, null)
    }

    fun warn(tag: String, message: String, t: Throwable? = null) {
        sink?.invoke("WARN", tag, message, t)
    }

    fun error(tag: String, message: String, t: Throwable? = null) {
        sink?.invoke("ERROR", tag, message, t)
    }
}
