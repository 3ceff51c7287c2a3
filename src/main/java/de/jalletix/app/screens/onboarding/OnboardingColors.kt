/*
 * Holds the fixed palette for the onboarding screens; because the object is private, only code in
 * this file can use these colors.
 */
package de.jalletix.app.screens.onboarding

import androidx.compose.ui.graphics.Color

/** Colors of the onboarding screens. */
private object OC {
    // inks & text
    val ink = Color(0xFF141414)
    /**
     * Every value has alpha 0xFF, so all colors are opaque; from text2 to placeholder the grey
     * tones get lighter step by step.
     */
    val text2 = Color(0xFF3A3A37)
    val text3 = Color(0xFF5E5E5B)
    val muted = Color(0xFF6A6A66)
    val faint = Color(0xFF767671)
    val placeholder = Color(0xFFA5A5A0)
    // surfaces, lines, tracks
    val sidebar = Color(0xFFF6F6F4)
    val border = Color(0xFFE2E2DF)
    val borderSoft = Color(0xFFE6E6E3)
    val divider = Color(0xFFEDEDEA)
    val rowDivider = Color(0xFFEFEFEC)
    val track = Color(0xFFF0F0ED)
    val hover = Color(0xFFFAFAF9)
    val circleIdle = Color(0xFFD5D5D1)
    val radioIdle = Color(0xFFC9C9C5)
    // Green
    val green = Color(0xFF23804E)
    /**
     * Each color family pairs a pale background with a darker text or icon tone for readable
     * contrast.
     */
    val greenBg = Color(0xFFEEF6F0)
    val greenText = Color(0xFF1F4D33)
    val greenDot = Color(0xFF2E9E62)
    // Amber
    val amberBg = Color(0xFFFFF8EA)
    val amberIcon = Color(0xFF8A5A00)
    val amberText = Color(0xFF5C3D00)
    val amberBorder = Color(0xFFEFD9A8)
    // Red and bars
    val redBg = Color(0xFFFCEDEB)
    val red = Color(0xFFB8352B)
    val redText = Color(0xFF6E1F19)
    /**
     * The bar colors are brighter fills, separate from the red and amber text and background
     * tones.
     */
    val redBar = Color(0xFFE0453A)
    val amberBar = Color(0xFFE8A33D)
    // Tag
    val tagBg = Color(0xFFEFEDFD)
    val tagFg = Color(0xFF4A3FD6)
}
