package de.jalletix.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.LocalRdColors
import de.jalletix.ui.theme.LocalRdTypography
import de.jalletix.ui.theme.tabularNums

/** Sort key for a `D.M.YYYY` date. Output format: `YYYYMMDD` (8 characters,
 *  lexicographically sortable as a string); null if the text is not such a date. */
fun rdSortDate(text: String): String? {
    val parts = text.trim().split(".")
    // Rejects wrong part counts, empty parts such as in "1.2." and any non-digit, so a sign or
    // space inside a part yields null.
    if (parts.size != 3 || parts.any { it.isEmpty() || !it.all(Char::isDigit) }) return null
    // Parts arrive as day, month, year, so "5.3.2024" becomes "20240305". padStart never shortens,
    // so a year over four digits gives a longer key.
    val (d, m, y) = parts
    // 1-2 digit: zero-pad to 4+2+2.
    return y.padStart(4, '0') + m.padStart(2, '0') + d.padStart(2, '0')
}

/** Simple number from a formatted money display (`-1.234,56 €` → `-1234.56`). */
fun rdSortNumber(text: String): Double? = text
    .filter { it.isDigit() || it == ',' || it == '-' || it == '−' }
    .replace('−', '-').replace(',', '.')
    .toDoubleOrNull()

// =====================================================================
//  Rendering primitives
// =====================================================================

/** Cell text: truncates with ellipsis, tabular figures for numeric values. */
@Composable
fun RdCellText(
    text: String,
    align: TextAlign = TextAlign.Start,
    mono: Boolean = false,
    color: Color? = null,
    weight: FontWeight = FontWeight.Normal,
) {
    val colors = LocalRdColors.current
    val t = LocalRdTypography.current
    // The body style gets tabular figures so digits line up between rows. The mono style is used
    // as it is.
    val base = if (mono) t.mono else t.body.tabularNums()
    // One line with an ellipsis keeps long text from growing the row height.
    BasicText(
        text = text,
        style = base.copy(
            color = color ?: colors.ink,
            fontWeight = weight,
            textAlign = align,
        ),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

// =====================================================================
//  The component
// =====================================================================

// Width needed to show the given columns side by side: the leading column, the optional
// selection column, the gaps between columns and each column's own width.
private fun <T> visibleColumnsNeeded(
    selectable: Boolean,
    visible: List<Int>,
    columns: List<RdColumn<T>>,
    fixedWidths: List<Dp>,
): Dp = visible.fold(
    36.dp + (if (selectable) 36.dp else 0.dp) +
        12.dp * (visible.size - 1).coerceAtLeast(0)
) { acc, i ->
    acc + when (val w = columns[i].width) {
        is RdColumnWidth.Fixed -> fixedWidths[i]
        is RdColumnWidth.Weighted -> columns[i].minWidth * w.weight.coerceAtLeast(1f).coerceAtMost(1.5f)
    }
}
