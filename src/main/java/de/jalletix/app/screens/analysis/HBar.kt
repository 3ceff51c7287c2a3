package de.jalletix.app.screens.analysis

import androidx.compose.ui.graphics.Color

/** One horizontal bar with its value and the text shown for it. */
data class HBar(
    val label: String,
    val value: Long,
    val valueText: String,
    val color: Color,
    val note: String? = null,
)
