package de.jalletix.app.background

import de.jalletix.domain.settings.AppPreferences

/**
 * Persistierte Hintergrund-Einstellungen (Weiterlaufen, Hinweis einmalig).
 * Store-agnostisch über [AppPreferences].
 */
class BackgroundSettings(private val prefs: AppPreferences) {

    /** Soll die App im Hintergrund weiterlaufen? (Standard: an) */
    var keepRunning: Boolean
        get() = prefs.get(KEY_KEEP_RUNNING)?.toBooleanStrictOrNull() ?: true
        set(v) { prefs.put(KEY_KEEP_RUNNING, v.toString()) }

    /** Wurde der einmalige "App läuft im Hintergrund weiter"-Hinweis schon gezeigt? */
    var hiddenHintShown: Boolean
        get() = prefs.get(KEY_HINT)?.toBooleanStrictOrNull() ?: false
        set(v) { prefs.put(KEY_HINT, v.toString()) }

    /**
     * Values are stored as "true"/"false"; anything else, including "TRUE" or a missing key, falls
     * back to the default: keepRunning true, hiddenHintShown false.
     */
    private companion object {
        const val KEY_KEEP_RUNNING = "background.keepRunning"
        const val KEY_HINT = "background.hiddenHintShown"
    }
}
