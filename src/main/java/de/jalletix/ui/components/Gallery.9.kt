package de.jalletix.ui.components

import androidx.compose.runtime.Composable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.LocalRdColors
import de.jalletix.ui.theme.LocalRdTypography

/*
 * Muted caption with the number of rows, shown in the table gallery.
 */
@Composable
private fun tableGalleryRowCount(rows: List<String>) {
    // Only the list size is shown; copy keeps the small text style and replaces just the color.
    BasicText(
        text = "${rows.size} Rechnungen",
        style = LocalRdTypography.current.small.copy(color = LocalRdColors.current.muted),
    )
}
