/*
 * Private value holder pairing background, border and foreground colours with an icon string.
 */
package de.jalletix.ui.components

import androidx.compose.ui.graphics.Color

private data class BannerStyle(val bg: Color, val border: Color, val fg: Color, val icon: String)
