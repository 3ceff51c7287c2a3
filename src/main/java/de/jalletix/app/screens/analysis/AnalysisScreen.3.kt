/*
 * Wraps a report section in a rounded theme card, passing title, subtitle, insights, optional
 * content and theme values unchanged to sectionCardContent.
 */
package de.jalletix.app.screens.analysis

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.dp
import de.jalletix.core.format.GermanFormat
import de.jalletix.domain.reporting.Insight
import de.jalletix.domain.reporting.ReportFormat
import de.jalletix.domain.reporting.monthKeyMonth
import de.jalletix.domain.tax.DateRange
import de.jalletix.ui.components.Card
import de.jalletix.ui.theme.RdTheme

/**
 * A report section card with a title and subtitle header, followed by the
 * optional content and the given insights.
 */
@Composable
internal fun SectionCard(
    title: String,
    subtitle: String,
    insights: List<Insight>?,
    modifier: Modifier = Modifier.fillMaxWidth(),
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // Colors and typography are read here, in composable scope, and passed down as plain
    // arguments.
    val c = RdTheme.colors
    val t = RdTheme.typography
    Card(modifier, radius = 18.dp) {
        // `this` is the card body's receiver scope, passed last so the helper emits into the card;
        // null content or insights pass through unchanged.
        sectionCardContent(content, insights, title, t, c, subtitle, this)
    }
}
