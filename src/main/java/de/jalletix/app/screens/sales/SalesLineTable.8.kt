package de.jalletix.app.screens.sales

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

// VAT rates offered in the rate menu of a line.
private lateinit var VatChoices: List<Int>

// Carries the chosen column layout down to the row cells.
private val LocalLineCols: ProvidableCompositionLocal<LineCols> = staticCompositionLocalOf { LineCols.regular }

// Below this card width the compact column sets are used.
private val LineTableCompactBelow = 320.dp

// The table is never laid out narrower than this.
private val LineTableMinWidth = 600.dp

