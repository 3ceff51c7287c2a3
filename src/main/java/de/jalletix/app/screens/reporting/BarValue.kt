package de.jalletix.app.screens.reporting

import androidx.compose.ui.graphics.Color

/** Ein Balken innerhalb einer [BarGroup]. */
data class BarValue(val cents: Long, val color: Color, val caption: String)
