/*
 * Defines the palette type, its light instance and the composition local that hands the palette to
 * components. RdLightColors passes its 55 colours by position, so each value binds to the
 * constructor parameter in the same slot. Reordering, inserting or removing a parameter in
 * RdColors therefore silently shifts colours unless the argument list changes in step. For
 * example, slots 25 and 26 (accent and accentStrong) both hold the value of RdSeedColor. Slot 55
 * (scrim) is the only colour whose alpha byte is below 0xFF, which makes it translucent over
 * content. @Immutable promises Compose that an instance never changes after construction.
 */
package de.jalletix.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * The palette: text inks from strongest to faintest, surfaces, borders, the accent, the tone
 * pairs (background, foreground) of badges and chips, status icons, banners and the modal scrim.
 */
@Immutable
class RdColors(
    val ink: Color,
    val text2: Color,
    val muted: Color,
    val text3: Color,
    val faint: Color,
    val chevron: Color,
    val textFaint: Color,
    val canvas: Color,
    val surface: Color,
    val subtle: Color,
    val sidebarMac: Color,
    val hoverRow: Color,
    val sidebarWin: Color,
    val selectedRow: Color,
    val borderCard: Color,
    val borderControl: Color,
    val borderDivider: Color,
    val borderRow: Color,
    val borderDashed: Color,
    val progressTrack: Color,
    val paper: Color,
    val segmentedTrack: Color,
    val hoverNav: Color,
    val activeNav: Color,
    val accent: Color,
    val accentStrong: Color,
    val accentText: Color,
    val accentDeep: Color,
    val accentSoft: Color,
    val accentTint: Color,
    val expensePink: Color,
    val toneGrayBg: Color,
    val toneGrayFg: Color,
    val toneBlueBg: Color,
    val toneBlueFg: Color,
    val toneAmberBg: Color,
    val toneAmberFg: Color,
    val toneGreenBg: Color,
    val toneGreenFg: Color,
    val toneRedBg: Color,
    val toneRedFg: Color,
    val tonePurpleBg: Color,
    val tonePurpleFg: Color,
    val okIcon: Color,
    val warnIcon: Color,
    val notificationDot: Color,
    val danger: Color,
    val bannerWarnBg: Color,
    val bannerWarnBorder: Color,
    val bannerWarnText: Color,
    val bannerSuccessBg: Color,
    val bannerSuccessBorder: Color,
    val bannerSuccessText: Color,
    val bannerSecureBg: Color,
    val scrim: Color,
)

/** Seed of the Material colour scheme: the accent. */
val RdSeedColor = Color(0xFF5A4CF0)

/** Light palette, the only palette the app uses. */
val RdLightColors =
    RdColors(
        Color(0xFF141414),
        Color(0xFF3A3A37),
        Color(0xFF5E5E5B),
        Color(0xFF6A6A66),
        Color(0xFF8A8A85),
        Color(0xFF6C6C67),
        Color(0xFFA5A5A0),
        Color(0xFFFBFBFA),
        Color(0xFFFFFFFF),
        Color(0xFFF4F4F2),
        Color(0xFFF3F3F1),
        Color(0xFFF7F7F5),
        Color(0xFFF2F2EF),
        Color(0xFFF0F0ED),
        Color(0xFFEAEAE7),
        Color(0xFFE2E2DF),
        Color(0xFFEDEDEA),
        Color(0xFFF1F1EE),
        Color(0xFFD2D2CE),
        Color(0xFFEAEAE7),
        Color(0xFFFAFAF8),
        Color(0xFFF5F5F2),
        Color(0xFFE6E6E2),
        Color(0xFFF6F5FE),
        Color(0xFF5A4CF0),
        Color(0xFF5A4CF0),
        Color(0xFF4A3FD6),
        Color(0xFF2F27A3),
        Color(0xFFEFEDFD),
        Color(0xFFF4F3FE),
        Color(0xFFE8578A),
        Color(0xFFF0F0ED),
        Color(0xFF5E5E5B),
        Color(0xFFEEF0FC),
        Color(0xFF3B4FC4),
        Color(0xFFFFF4DE),
        Color(0xFF8A5A00),
        Color(0xFFEAF6EF),
        Color(0xFF1F7A48),
        Color(0xFFFCEDEB),
        Color(0xFFB8352B),
        Color(0xFFEFEDFD),
        Color(0xFF4A3FD6),
        Color(0xFF23804E),
        Color(0xFFB87D0A),
        Color(0xFFE0453A),
        Color(0xFFC42B1C),
        Color(0xFFFFF8EA),
        Color(0xFFF3DDA8),
        Color(0xFF6B4700),
        Color(0xFFF1FAF4),
        Color(0xFFCFE8D9),
        Color(0xFF1F4D33),
        Color(0xFFEEF6F0),
        Color(0x47141414),
    )

/**
 * Static local that defaults to RdLightColors, so components still get a full palette when no
 * provider is present. Because it is static, swapping the provided instance recomposes everything
 * beneath the provider rather than only the readers. It is also the default used for the sidebar
 * colour in rdPlatformInfo.
 */
val LocalRdColors: ProvidableCompositionLocal<RdColors> =
    staticCompositionLocalOf { RdLightColors }
