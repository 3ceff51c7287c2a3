package de.jalletix.app.background

import de.jalletix.domain.logging.Log
import de.jalletix.ui.i18n.tr

/**
 * Brücke zu den nativen OS-Benachrichtigungen. Solange kein [sender] gesetzt ist,
 * meldet [send] `false`.
 */
class DesktopNotifier {
    @Volatile var sender: ((title: String, message: String) -> Unit)? = null

    fun send(title: String, message: String): Boolean {
        // Reads the volatile sender once, so a concurrent reset to null cannot slip between check
        // and call.
        val s = sender ?: return false
        return runCatching {
            // Translate the call-site keys before sending.
            s(tr(title), tr(message))
        }.onFailure { Log.warn("Notify", "Benachrichtigung fehlgeschlagen: ${it.message}") }.isSuccess
    }
}
