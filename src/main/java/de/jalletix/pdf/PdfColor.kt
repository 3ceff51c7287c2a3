package de.jalletix.pdf

import org.apache.pdfbox.pdmodel.graphics.color.PDColor
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB

/**
 * Colour helpers for PDF rendering: parsing hex accents and deriving
 * lighter and darker variants.
 */

/**
 * Parse a `#RGB` / `#RRGGBB` accent into an RGB colour; malformed input
 * throws.
 */
fun parseHexColor(hex: String): PDColor {
    // A three-digit form doubles each digit, so "F80" becomes "FF8800".
    val clean = hex.removePrefix("#").let { if (it.length == 3) it.map { c -> "$c$c" }.joinToString("") else it }
    // Each hex pair scales to 0..1, e.g. "80" gives 128/255 ≈ 0.502.
    val r = clean.substring(0, 2).toInt(16) / 255f
    val g = clean.substring(2, 4).toInt(16) / 255f
    val b = clean.substring(4, 6).toInt(16) / 255f
    return PDColor(floatArrayOf(r, g, b), PDDeviceRGB.INSTANCE)
}

fun grayColor(v: Float): PDColor = PDColor(floatArrayOf(v, v, v), PDDeviceRGB.INSTANCE)

/** Mix a colour towards white — [whiteFraction] 0..1 of the way. */
fun tint(color: PDColor, whiteFraction: Float): PDColor {
    val c = color.components
    // Example: 0.2 with whiteFraction 0.5 gives 0.2 + 0.8 × 0.5 = 0.6.
    fun mix(x: Float) = x + (1f - x) * whiteFraction
    return PDColor(floatArrayOf(mix(c[0]), mix(c[1]), mix(c[2])), PDDeviceRGB.INSTANCE)
}

/** Darken a colour towards black — [blackFraction] 0..1 of the way. */
fun shade(color: PDColor, blackFraction: Float): PDColor {
    val c = color.components
    // Example: 0.8 with blackFraction 0.25 gives 0.8 × 0.75 = 0.6.
    fun mix(x: Float) = x * (1f - blackFraction)
    return PDColor(floatArrayOf(mix(c[0]), mix(c[1]), mix(c[2])), PDDeviceRGB.INSTANCE)
}
