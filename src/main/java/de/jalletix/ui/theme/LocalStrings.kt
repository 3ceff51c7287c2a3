package de.jalletix.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import de.jalletix.core.i18n.De
import de.jalletix.core.i18n.Strings

/**
 * CompositionLocal for the active UI strings (German by default).
 * Composables read [LocalStrings] rather than hardcoding text.
 */
val LocalStrings: ProvidableCompositionLocal<Strings> = staticCompositionLocalOf { De }
