/*
 * Renders the confirmation dialog shown before a sales document is finalized, built from one
 * SalesEditorUiState snapshot plus cancel and confirm callbacks. FinalizeModal stacks an icon, a
 * title, a sentence containing the document number, a summary panel and the buttons. SummaryRow
 * lays out each label and value pair in that panel. All text comes from getSalesStrings().
 */
package de.jalletix.app.screens.sales

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.ui.components.Modal
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme

/** Bestätigungsdialog mit Endsumme und Buchungshinweis. */
@Composable
fun FinalizeModal(state: SalesEditorUiState, onCancel: () -> Unit, onConfirm: () -> Unit) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // The number is chosen in order. An existing document's number wins. Otherwise previewNumber
    // is used unless it is blank, and then the pending placeholder is shown. Example: document
    // null, previewNumber "  " gives numberPending.
    val number = state.document?.number
        ?: state.previewNumber.ifBlank { getSalesStrings().numberPending }
    // Dismissing the modal calls onCancel, the same callback as the cancel button.
    Modal(onDismiss = onCancel, width = 440.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Box(
                modifier = Modifier.size(38.dp).background(colors.accentSoft, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center,
            ) { Icon(name = "lock", size = 20.dp, tint = colors.accentText) }
            BasicText(
                text = getSalesStrings().finalizeModalTitle(state.docType),
                style = typography.cardTitle.copy(color = colors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
            )
            // This is the foundation BasicText, not the imported i18n one, because it takes an
            // AnnotatedString, which lets the number carry its own span style.
            androidx.compose.foundation.text.BasicText(
                text = buildAnnotatedString {
                    // The sentence is assembled as intro, then number, then outro, so each
                    // translation must read correctly with the number in that middle position.
                    append(getSalesStrings().finalizeModalIntro(state.docType))
                    withStyle(SpanStyle(color = colors.ink, fontWeight = FontWeight.Medium, fontFamily = typography.mono.fontFamily)) {
                        append(number)
                    }
                    append(getSalesStrings().finalizeModalOutro)
                },
                style = typography.body.copy(color = RdTheme.colors.text2, lineHeight = 20.sp),
            )
            Column(
                modifier = Modifier.fillMaxWidth()
                    .background(colors.subtle, RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                SummaryRow(label = getSalesStrings().finalizeModalGross, value = state.grossText, bold = true)
                // The booking row is shown only when bookingText is non-null. An empty string
                // still produces a row.
                state.bookingText?.let { SummaryRow(label = getSalesStrings().finalizeModalBooking, value = it, bold = false) }
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    SecondaryButton(getSalesStrings().cancelLabel, onClick = onCancel, shortcut = "Esc")
                    // Confirm is disabled while state.busy is true. Cancel stays enabled.
                    PrimaryButton(getSalesStrings().confirmFinalizeLabel, onClick = onConfirm, enabled = !state.busy)
                }
            }
        }
    }
}

@Composable
private fun SummaryRow(label: String, value: String, bold: Boolean) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        BasicText(text = label, style = typography.small.copy(color = colors.muted))
        // bold = true maps to Medium weight, not Bold, and false maps to Normal. Only the gross
        // row passes true.
        BasicText(text = value, style = typography.small.copy(color = colors.ink, fontWeight = if (bold) FontWeight.Medium else FontWeight.Normal))
    }
}
