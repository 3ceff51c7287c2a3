package de.jalletix.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Platform constants for [RdPlatform.Mac] and [RdPlatform.Windows].
 * Exposed through [LocalRdPlatform] and read by components.
 */
data class RdPlatformInfo(
    val platform: RdPlatform,
    /** Radius applied to modals: 14dp (mac) vs 8dp (win). */
    val modalRadius: Dp,
    /** Vertical toolbar height. */
    val toolbarHeight: Dp,
    /** Default sidebar background. */
    val sidebarBg: Color,
    /** Menu shortcut glyphs. */
    val shortcuts: RdShortcutLabels,
    /** Label for the "reveal file in the OS" action. */
    val revealLabel: String,
) {
    /**
     * These are derived from platform, so they can't disagree with it. Declared outside the
     * constructor, they take no part in equals, hashCode or copy.
     */
    val isMac get() = platform == RdPlatform.Mac
    val isWindows get() = platform == RdPlatform.Windows
}
