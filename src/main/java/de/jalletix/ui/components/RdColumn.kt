package de.jalletix.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Beschreibt eine Tabellenspalte generisch nach Zeilentyp [T]. Jede Spalte rendert ihre
 * Zelle über ein Composable und erhält dabei die ganze Zeile [T].
 *
 * @param header Spaltenüberschrift.
 * @param width wie die Spalte ihre Breite erhält.
 * @param align horizontale Ausrichtung.
 * @param sortable ob die Spalte sortierbar ist.
 * @param sortValue Vergleichswert der Spalte, wenn [sortable] true ist.
 * @param priority Rangfolge der Spalte.
 * @param minWidth kleinste Breite der Spalte.
 */
data class RdColumn<T>(
    val header: String,
    val width: RdColumnWidth,
    val align: TextAlign = TextAlign.Start,
    val sortable: Boolean = false,
    val sortValue: ((T) -> Comparable<*>)? = null,
    val priority: Int = 0,
    val minWidth: Dp = 120.dp,
    val cell: @Composable (T) -> Unit,
)
