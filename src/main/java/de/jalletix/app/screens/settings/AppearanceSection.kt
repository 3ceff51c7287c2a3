/*
 * Renders the appearance settings from the injected AppPreferences, reading theme and font size as
 * Compose state so that a change made through either setter recomposes the rows. Each segmented
 * control writes the chosen option straight back through the matching preference setter.
 */
package de.jalletix.app.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import de.jalletix.domain.settings.AppPreferences
import de.jalletix.domain.settings.FontSizeChoice
import de.jalletix.domain.settings.ThemeChoice
import de.jalletix.ui.theme.RdTheme
import org.koin.compose.koinInject

@Composable
fun AppearanceSection() {
    val prefs: AppPreferences = koinInject()
    // collectAsState reads the flow's current value and recomposes this function whenever the
    // preference emits a new one.
    val theme by prefs.theme.collectAsState()
    val fontSize by prefs.fontSize.collectAsState()
    val c = RdTheme.colors
    val t = RdTheme.typography

    SettingsCard(title = "Darstellung") {
        SettingsRow(label = "Design", hint = "Dunkel folgt in einer späteren Version") {
            SegmentedRowContent(
                options = ThemeChoice.entries.toList(),
                selected = theme,
                true,
                onSelect = prefs::setTheme,
                label = { when (it) { ThemeChoice.LIGHT -> "Hell"; ThemeChoice.DARK -> "Dunkel (folgt)"; ThemeChoice.SYSTEM -> "System" } },
            )
        }
        SettingsSegmentedRow(
            label = "Schriftgröße",
            options = FontSizeChoice.entries.toList(),
            selected = fontSize,
            onSelect = prefs::setFontSize,
            optionLabel = { when (it) { FontSizeChoice.SMALL -> "Klein"; FontSizeChoice.STANDARD -> "Standard"; FontSizeChoice.LARGE -> "Groß" } },
            hint = "Skaliert Texte in der ganzen App",
            last = true,
        )
    }

    SettingsCard(title = "Sprache", content = appearanceCard)

    // ThemeChoice has three entries, so this note appears for both DARK and SYSTEM; picking
    // System, for example, still shows it.
    if (theme != ThemeChoice.LIGHT) {
        SettingsNote(text = "Das dunkle Design ist noch nicht verfügbar. JalleTix verwendet weiterhin das helle Design.")
    }
}
