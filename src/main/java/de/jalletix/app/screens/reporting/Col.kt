package de.jalletix.app.screens.reporting

import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp

/** Eine Spaltendefinition: optionale feste Breite und Ausrichtung. */
private data class Col(val width: Dp? = null, val align: TextAlign = TextAlign.End)
