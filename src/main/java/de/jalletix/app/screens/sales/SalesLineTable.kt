package de.jalletix.app.screens.sales

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.dp

// Common VAT rates offered for a line, in percent.
private val VatChoices = listOf(19, 7, 0)

// Line-column widths for the current layout; regular widths unless a host provides others.
private val LocalLineCols: ProvidableCompositionLocal<LineCols> = compositionLocalOf { LineCols.Regular }

// Below this width the line table uses its compact layout.
private val LineTableCompactBelow = 700.dp

// Minimum width of the complete line table grid.
private val LineTableMinWidth = 560.dp
