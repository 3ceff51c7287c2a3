/*
 * Maps each RdPlatform to an RdPlatformInfo that bundles the modal radius, toolbar height, sidebar
 * colour, shortcut labels and file-reveal label. The sidebar colour comes from the palette passed
 * in, which defaults to the light palette. LocalRdPlatform yields the Mac info when no provider is
 * set, and modalShape turns an info's radius into a rounded shape.
 */
package de.jalletix.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.dp

private val MacShortcuts =
    RdShortcutLabels(
        search = "⌘K",
        new = "⌘N",
        print = "⌘P",
        save = "⌘S",
        filter = "⌘F",
        confirm = "↩",
    )

/**
 * Windows spells the modifier out as text, so "Strg+K" stands where the Mac set shows "⌘K".
 */
private val WinShortcuts =
    RdShortcutLabels(
        search = "Strg+K",
        new = "Strg+N",
        print = "Strg+P",
        save = "Strg+S",
        filter = "Strg+F",
        confirm = "Enter",
    )

/** Platform constants, keyed off [RdPlatform]. */
fun rdPlatformInfo(
    platform: RdPlatform,
    colors: RdColors = RdLightColors,
): RdPlatformInfo =
    when (platform) {
        // The when covers every enum entry with no else, so a new RdPlatform entry will not
        // compile until it gets its own branch here.
        RdPlatform.Mac ->
            RdPlatformInfo(
                platform = RdPlatform.Mac,
                modalRadius = 14.dp,
                toolbarHeight = 52.dp,
                sidebarBg = colors.sidebarMac,
                shortcuts = MacShortcuts,
                revealLabel = "Im Finder zeigen",
            )
        RdPlatform.Windows ->
            RdPlatformInfo(
                platform = RdPlatform.Windows,
                modalRadius = 8.dp,
                toolbarHeight = 48.dp,
                sidebarBg = colors.sidebarWin,
                shortcuts = WinShortcuts,
                revealLabel = "Im Explorer anzeigen",
            )
    }

/**
 * Static local, so providing a new value recomposes the whole subtree below the provider. The
 * default applies only when no provider wraps the tree.
 */
val LocalRdPlatform: ProvidableCompositionLocal<RdPlatformInfo> =
    staticCompositionLocalOf { rdPlatformInfo(RdPlatform.Mac) }

/** Convenience: the modal shape that matches the active platform's chrome. */
fun modalShape(platform: RdPlatformInfo): RoundedCornerShape = RoundedCornerShape(platform.modalRadius)
