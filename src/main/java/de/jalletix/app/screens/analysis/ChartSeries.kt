package de.jalletix.app.screens.analysis

import androidx.compose.ui.graphics.Color

/** One series in a chart, with its color and how it is drawn. */
data class ChartSeries(
    val label: String,
    val color: Color,
    val kind: SeriesKind,
    val values: List<Long?>,
)
