/*
 * Loads Geist sans and mono from bundled resource paths and builds Material Symbols Rounded
 * families with variable-axis settings. Each text family is created once, on first access. An icon
 * family is created for each distinct axis combination and memoized in a concurrent map under a
 * packed Long key. Callers reach these only through the three public functions.
 */
package de.jalletix.ui.theme

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import java.util.concurrent.ConcurrentHashMap

/**
 * Resource paths passed to the desktop Font overload, so renaming a bundled file means changing
 * its constant.
 */
private const val GEIST_REGULAR = "fonts/Geist-Regular.ttf"
private const val GEIST_MEDIUM = "fonts/Geist-Medium.ttf"
private const val GEIST_SEMIBOLD = "fonts/Geist-SemiBold.ttf"
private const val GEIST_MONO_REGULAR = "fonts/GeistMono-Regular.ttf"
private const val GEIST_MONO_MEDIUM = "fonts/GeistMono-Medium.ttf"
private const val MATERIAL_SYMBOLS_ROUNDED = "fonts/MaterialSymbolsRounded.ttf"

/**
 * Geist (sans) and Geist Mono, loaded from bundled resources.
 * Lazy, so a missing or unreadable resource fails on first use rather than at class init.
 */
private val geistFamily: FontFamily by lazy {
    // Only these three weights exist, and Compose's font matching resolves any other requested
    // weight from them.
    FontFamily(
        Font(GEIST_REGULAR, FontWeight.Normal, FontStyle.Normal),
        Font(GEIST_MEDIUM, FontWeight.Medium, FontStyle.Normal),
        Font(GEIST_SEMIBOLD, FontWeight.SemiBold, FontStyle.Normal),
    )
}

private val geistMonoFamily: FontFamily by lazy {
    // Only Normal and Medium weights are bundled for mono.
    FontFamily(
        Font(GEIST_MONO_REGULAR, FontWeight.Normal, FontStyle.Normal),
        Font(GEIST_MONO_MEDIUM, FontWeight.Medium, FontStyle.Normal),
    )
}

/**
 * Returns the same instance on every call after the first.
 */
fun rdGeistFontFamily(): FontFamily = geistFamily

fun rdGeistMonoFontFamily(): FontFamily = geistMonoFamily

/** FILL/wght/GRAD/opsz → the variable icon font's [FontFamily], cached per axis combination. */
fun rdIconFontFamily(
    weight: Float,
    fill: Float,
    grade: Float,
    opsz: Float,
): FontFamily =
    iconFontCache.getOrPut(cacheKey(weight, fill, grade, opsz)) {
        // Runs only on a cache miss. Under contention two threads may both build a family, but the
        // map keeps one and both callers return it.
        FontFamily(
            Font(
                MATERIAL_SYMBOLS_ROUNDED,
                FontWeight.Normal,
                FontStyle.Normal,
                FontVariation.Settings(
                    FontVariation.Setting("wght", weight),
                    FontVariation.Setting("FILL", fill),
                    FontVariation.Setting("GRAD", grade),
                    FontVariation.Setting("opsz", opsz),
                ),
            ),
        )
    }

/**
 * Unbounded, so it grows by one entry for each distinct quantized axis combination.
 */
private val iconFontCache = ConcurrentHashMap<Long, FontFamily>()

/** Packs the four axis values, each quantized to quarter steps, into 16 bits apiece. */
private fun cacheKey(
    weight: Float,
    fill: Float,
    grade: Float,
    opsz: Float,
): Long =
    (
        (cacheKeyBits(weight) shl 48)
            or (cacheKeyBits(fill) shl 32)
            or (cacheKeyBits(grade) shl 16)
            or cacheKeyBits(opsz)
    )

/**
 * Multiplies by 4 and truncates toward zero, then keeps the low 16 bits. For example, weight 400
 * gives 1600 (0x0640) and grade -25 gives -100, which masks to 0xFF9C. Inputs less than a quarter
 * step apart, such as 400.1 and 400.2, share a key and therefore a cached family.
 */
private fun cacheKeyBits(value: Float): Long = (value * 4f).toInt().toLong() and 0xFFFFL
