/*
 * Stores the appearance card as a composable lambda that reuses a separately stored row lambda,
 * which shows the language dropdown.
 */
package de.jalletix.app.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import de.jalletix.app.i18n.LanguageDropdown

internal val languageDropdownRow: @Composable (RowScope.() -> Unit) = { LanguageDropdown() }

/**
 * Setting last = true marks this only row as the card's final one.
 */
internal val appearanceCard: @Composable (ColumnScope.() -> Unit) = {
    SettingsRow(
        label = "Oberfläche",
        hint = "Rechnungen, Mahnungen, E-Rechnungen und DATEV-Exporte bleiben immer deutsch.",
        last = true,
        content = languageDropdownRow,
    )
}
