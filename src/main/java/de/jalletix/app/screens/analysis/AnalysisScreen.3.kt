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
 * Both ends use the same short date format and are joined by an en dash.
 */
private fun period(r: DateRange) = "${GermanFormat.dateShort(r.from)} – ${GermanFormat.dateShort(r.to)}"

private fun monthTitle(key: String): String {
    val month = monthKeyMonth(key)
    // The first four characters of the key are shown as the year, so a key shorter than four
    // characters throws StringIndexOutOfBoundsException.
    return "${ReportFormat.monthName(month)} ${key.substring(0, 4)}"
}

/**
 * Two cards side by side, measured together in a SubcomposeLayout.
 */
@Composable
private fun TwoCards(left: @Composable (Modifier) -> Unit, right: @Composable (Modifier) -> Unit) {
    // Filling the width gives measureTwoCards the full available width to share between both
    // cards.
    SubcomposeLayout(Modifier.fillMaxWidth()) { constraints ->
        measureTwoCards(left, right, this, constraints)
    }
}

/**
 * A report section card with a title and subtitle header, followed by the
 * optional content and the given insights.
 */
@Composable
private fun SectionCard(
    title: String,
    subtitle: String,
    insights: List<Insight>,
    modifier: Modifier = Modifier.fillMaxWidth(),
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    Card(modifier, radius = 18.dp) {
        sectionCardContent(content, insights, title, t, c, subtitle, this)
    }
}
