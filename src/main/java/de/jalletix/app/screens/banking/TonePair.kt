package de.jalletix.app.screens.banking

import androidx.compose.ui.graphics.Color

/** Farbpaar aus Hintergrund und Vordergrund. */
data class TonePair(
    val bg: Color,
    val fg: Color,
)
