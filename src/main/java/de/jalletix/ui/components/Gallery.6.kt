package de.jalletix.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

// Stacks feedback banners, a confidence bar and an empty state in a column.
@Composable
private fun FeedbackGallery() = Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
    Banner("3 Buchungen ohne Beleg · Export trotzdem möglich", RdBannerVariant.Warning)
    // Only this banner passes actionLabel; the warning banner above is shown without one.
    Banner("Export erstellt", RdBannerVariant.Success, actionLabel = "Fertig")
    ConfidenceBar(92)
    // The icon is given by name as a string.
    EmptyState(
        title = "In Arbeit",
        body = "Dieser Bereich wird in einer späteren Phase gebaut.",
        icon = "edit_document",
    )
}
