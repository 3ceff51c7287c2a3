package de.jalletix.app.screens.datevexport

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

@Composable
private fun SummaryBox(
  state: DatevUiState,
  viewModel: DatevExportViewModel,
  onOpenEntry: (String) -> Unit,
) {
  val p = RdTheme.colors
  val t = RdTheme.typography
  val preview = state.preview
  Column(
    modifier = Modifier.fillMaxWidth().background(p.subtle, RoundedCornerShape(8.dp)).padding(12.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    // This returns from SummaryBox itself, because Column is inline, so a null preview still draws
    // the empty tinted, padded box.
    if (preview == null) return
    // Errors take precedence over the empty-bookings warning, which takes precedence over the
    // checked line. Only one of the three is ever shown.
    if (preview.errors.isNotEmpty()) {
      SummaryLine("error", p.toneRedFg, datevStrings.errorsLine(preview.errors.size))
      // At most four errors are listed, and unlike the missing-document list below, the rest are
      // not counted.
      preview.errors.take(4).forEach { issue ->
        Column(Modifier.padding(start = 25.dp), verticalArrangement = Arrangement.Top) {
          BasicText(issue.what, style = t.small.copy(color = p.ink))
          BasicText(issue.action, style = t.caption.copy(color = p.muted))
        }
      }
    } else if (preview.bookingCount == 0) {
      SummaryLine("warning", p.warnIcon, datevStrings.noBookingsLine)
    } else {
      SummaryLine("check_circle", p.okIcon, datevStrings.checked(preview.entryCount))
    }
    // The format line is shown even when errors are present.
    SummaryLine("check_circle", p.okIcon, datevStrings.formatLine)
    if (preview.withoutDocument > 0) {
      SummaryLine(
        "warning",
        p.warnIcon,
        datevStrings.withoutDocument(preview.withoutDocument),
        trailing = {
          BasicText(
            if (state.listOpen) datevStrings.hideList else datevStrings.showList,
            modifier = Modifier.rdClickable(onClick = { viewModel.setListOpen(!state.listOpen) }),
            style = t.caption.copy(color = p.accentText, fontWeight = FontWeight.SemiBold),
          )
        },
      )
      if (state.listOpen) {
        // Only the first eight entries are listed; the rest are counted below.
        val shown = preview.missingDocumentIssues.take(8)
        Column(Modifier.fillMaxWidth().padding(start = 25.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
          shown.forEach { issue ->
            val id = issue.entryId
            Row(
              Modifier
                .fillMaxWidth()
                .then(if (id != null) Modifier.rdClickable(onClick = { onOpenEntry(id) }) else Modifier),
              horizontalArrangement = Arrangement.spacedBy(10.dp),
              verticalAlignment = Alignment.Top,
            ) {
              BasicText(
                issue.reference ?: datevStrings.entryFallback,
                style = t.monoSmall.copy(color = p.accentText),
                maxLines = 1,
              )
              // The weighted description takes the remaining width and is ellipsized, while the
              // reference keeps its full width.
              BasicText(
                issue.what,
                modifier = Modifier.weight(1f),
                style = t.small.copy(color = p.text2),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
              )
            }
          }
          // For example, 11 issues with 8 shown gives 3 more. With 8 or fewer issues, this is 0
          // and nothing is added.
          val more = preview.missingDocumentIssues.size - shown.size
          if (more > 0) BasicText(datevStrings.moreEntries(more), style = t.caption.copy(color = p.muted))
        }
      }
    }
  }
}
