package de.jalletix.app.screens.analysis

import androidx.compose.ui.graphics.Color

/** One segment of a donut with its amount in cents. */
data class Slice(
    val label: String,
    val cents: Long,
    val color: Color,
    val detail: String? = null,
)
