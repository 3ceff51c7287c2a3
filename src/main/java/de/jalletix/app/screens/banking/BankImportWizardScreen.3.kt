package de.jalletix.app.screens.banking

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

// Heading for a wizard step: a title and an optional muted subtitle.
@Composable
private fun StepHeading(text: String, subtitle: String? = null) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    Column(
        modifier = Modifier.padding(bottom = 14.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // copy keeps the sectionTitle metrics and swaps only the colour.
        BasicText(text, style = typography.sectionTitle.copy(color = colors.ink))
        // A null subtitle adds no second text, so no 3dp gap appears; only the 14dp bottom padding
        // remains.
        if (subtitle != null) {
            BasicText(subtitle, style = typography.body.copy(color = colors.muted))
        }
    }
}
