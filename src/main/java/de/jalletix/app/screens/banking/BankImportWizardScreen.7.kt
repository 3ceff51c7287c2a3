package de.jalletix.app.screens.banking

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

// Draws the sample rows of the bank import preview as a column of
// single-line texts.
@Composable
private fun SampleRows(rows: List<List<String>>) {
    val c = RdTheme.colors
    val ty = RdTheme.typography
    // With no rows the column still draws its padded, rounded background, so an empty preview
    // shows as a 20dp box rather than vanishing.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.subtle, RoundedCornerShape(8.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // Each row always produces exactly one text line; an empty cell list gives a blank line.
        rows.forEach { cells ->
            // Columns are joined with a separator; longer rows end in an ellipsis.
            BasicText(
                text = cells.joinToString("  |  "),
                style = ty.monoSmall.copy(color = c.text2),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
