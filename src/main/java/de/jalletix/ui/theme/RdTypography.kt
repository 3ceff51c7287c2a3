package de.jalletix.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Type system - Geist for UI text, Geist Mono for monospaced data.
 * The full JalleTix type scale. One composition local; screens read
 * `LocalRdTypography.current.pageTitle` etc. The sans and mono families loaded in `RdTheme`
 * are kept alongside the styles as [geist] and [geistMono].
 */
@Immutable
data class RdTypography(
    val geist: FontFamily,
    val geistMono: FontFamily,
    val pageTitle: TextStyle,
    val editorTitle: TextStyle,
    val sectionTitle: TextStyle,
    val cardTitle: TextStyle,
    val body: TextStyle,
    val small: TextStyle,
    val caption: TextStyle,
    val tableHeader: TextStyle,
    val overline: TextStyle,
    val kpiValue: TextStyle,
    val mono: TextStyle,
    val monoSmall: TextStyle,
)

/** Font feature setting for tabular (fixed-width) figures. */
const val RD_TABULAR_NUMS: String = "tnum"

/**
 * This replaces any existing fontFeatureSettings instead of appending to them.
 */
fun TextStyle.tabularNums(): TextStyle = copy(fontFeatureSettings = RD_TABULAR_NUMS)

/** Function form of [TextStyle.tabularNums]. */
@JvmName("tabularNumsOf")
fun tabularNums(style: TextStyle): TextStyle = style.tabularNums()

fun SpanStyle.tabularNums(): SpanStyle = copy(fontFeatureSettings = RD_TABULAR_NUMS)

/**
 * Reading this outside RdTheme throws. A static local recomposes the whole subtree when its value
 * changes.
 */
val LocalRdTypography: ProvidableCompositionLocal<RdTypography> = staticCompositionLocalOf<RdTypography> {
    error("RdTypography not provided - wrap content in RdTheme { }")
}

/**
 * At 11.5sp this adds about 0.23sp between letters.
 */
private const val TABLE_HEADER_LETTER_SPACING_EM = 0.02f

fun rdTypography(geist: FontFamily, geistMono: FontFamily): RdTypography = RdTypography(
    geist = geist,
    geistMono = geistMono,
    // Page title 26 SemiBold, tracking -0.02em
    pageTitle = sans(geist, 26.sp, FontWeight.SemiBold, (-0.02).em),
    // Editor / document title 24 SemiBold
    editorTitle = sans(geist, 24.sp, FontWeight.SemiBold, (-0.02).em),
    // Section heading 15 SemiBold
    sectionTitle = sans(geist, 15.sp, FontWeight.SemiBold),
    // Card title 14 SemiBold
    cardTitle = sans(geist, 14.sp, FontWeight.SemiBold),
    // Body 13 Normal
    body = sans(geist, 13.sp, FontWeight.Normal),
    // Small 12.5 Normal
    small = sans(geist, 12.5.sp, FontWeight.Normal),
    // Caption 11.5 Normal
    caption = sans(geist, 11.5.sp, FontWeight.Normal),
    // Table header 11.5 Medium, +0.02em
    tableHeader = sans(
        geist,
        11.5.sp,
        FontWeight.Medium,
        TABLE_HEADER_LETTER_SPACING_EM.em,
    ),
    // Overline 11.5 Medium, +0.04em tracking
    overline = sans(geist, 11.5.sp, FontWeight.Medium, 0.04.em),
    // KPI value 24 Semibold tabular-nums
    kpiValue = sans(geist, 24.sp, FontWeight.SemiBold, (-0.02).em)
        .copy(fontFeatureSettings = RD_TABULAR_NUMS),
    // Monospace with tabular figures
    mono = mono(geistMono, 12.5.sp),
    monoSmall = mono(geistMono, 10.5.sp),
)

/**
 * Scales font size and line height (where given in sp) of every text role by
 * [factor], keeping weights and tracking intact. Returns the same instance
 * when factor == 1f.
 */
fun RdTypography.scaled(factor: Float): RdTypography {
    // This is an exact float comparison, so a factor such as 1.0000001f still builds a new copy.
    if (factor == 1f) return this
    // The geist and geistMono families are carried over unchanged by copy; only the text roles are
    // rescaled.
    fun TextStyle.s() = this.scaleStyle(factor)
    return copy(
        pageTitle = pageTitle.s(),
        editorTitle = editorTitle.s(),
        sectionTitle = sectionTitle.s(),
        cardTitle = cardTitle.s(),
        body = body.s(),
        small = small.s(),
        caption = caption.s(),
        tableHeader = tableHeader.s(),
        overline = overline.s(),
        kpiValue = kpiValue.s(),
        mono = mono.s(),
        monoSmall = monoSmall.s(),
    )
}

/**
 * Only sp values are multiplied; em tracking already follows the font size, and Unspecified (not
 * sp) line heights stay unspecified. At factor 1.2, body goes from 13.sp to 15.6.sp.
 */
private fun TextStyle.scaleStyle(factor: Float): TextStyle = copy(
    fontSize = if (fontSize.isSp) fontSize * factor else fontSize,
    lineHeight = if (lineHeight.isSp) lineHeight * factor else lineHeight,
)

/**
 * Unspecified letterSpacing leaves tracking to the inherited or default style.
 */
private fun sans(
    family: FontFamily,
    size: TextUnit,
    weight: FontWeight,
    letterSpacing: TextUnit = TextUnit.Unspecified,
): TextStyle = TextStyle(
    fontFamily = family,
    fontSize = size,
    fontWeight = weight,
    letterSpacing = letterSpacing,
)

/**
 * Tabular figures are always set, so digits keep equal widths and line up in columns.
 */
private fun mono(
    family: FontFamily,
    size: TextUnit,
    weight: FontWeight = FontWeight.Normal,
): TextStyle = TextStyle(
    fontFamily = family,
    fontSize = size,
    fontWeight = weight,
    fontFeatureSettings = RD_TABULAR_NUMS,
)
