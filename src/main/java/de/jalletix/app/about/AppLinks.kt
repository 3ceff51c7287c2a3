/*
 * Holds the app's public web and support addresses and opens URLs in the system browser through
 * java.awt.Desktop, logging a warning instead of throwing on failure.
 */
package de.jalletix.app.about

import de.jalletix.domain.logging.Log
import java.awt.Desktop
import java.net.URI

/** Öffentliche Links der App. */
object AppLinks {
    const val WEBSITE = "https://invoice-app.example"
    const val FAQ = "https://invoice-app.example/faq"
    const val SUPPORT_EMAIL = "support@invoice-app.example"

    fun open(url: String) {
        runCatching { Desktop.getDesktop().browse(URI(url)) }
            .onFailure { Log.warn("App", "Browser konnte nicht geöffnet werden: $url") }
    }
}
