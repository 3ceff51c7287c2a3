package de.jalletix.app.screens.settings

import androidx.compose.ui.graphics.ImageBitmap
import de.jalletix.domain.letterpaper.LetterpaperDetection
import de.jalletix.domain.letterpaper.LetterpaperSettings

/**
 * Gesamter UI-Zustand der Briefkopf-Karte.
 */
data class LetterpaperState(
    val settings: LetterpaperSettings = LetterpaperSettings(),
    /** Seitenvorschau des Briefkopfs; leer vor dem ersten Rendern. */
    val pages: List<ImageBitmap> = emptyList(),
    /** Nutzer hat das Sichtfenster verändert. */
    val addressWindowTouched: Boolean = false,
    val notes: List<String> = emptyList(),
    val detection: LetterpaperDetection? = null,
    val feedback: SettingsFeedback? = null,
    /**
     * Der Nutzer hat das Auslassen des Briefkopfs angestoßen und wartet auf
     * die Bestätigung im Dialog.
     */
    val confirmRemove: Boolean = false,
    /** Voreinstellung des Wiederherstellen-Kästchens im Auslass-Dialog. */
    val resetLayoutOnRemove: Boolean = true,
    /** Es gibt ein vom Nutzer angepasstes Layout. */
    val hasCustomLayout: Boolean = false,
)
