/*
 * Shows the follow-up actions for the sales document open in the editor, inside a card, and lets
 * the user record a payment. SidePanel first builds a SidePanelData from the document type, then
 * renders its title, an optional billing bar, one clickable row per action and a footnote. Most
 * actions call a view model method whose completion callback pushes the editor route for the
 * result. The payment action only sets the local showPayment flag, which brings PaymentDialog into
 * the composition. The dialog validates the amount and date itself and hands a formatted amount
 * back to recordPayment.
 */
package de.jalletix.app.screens.sales

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.navigation.SalesDocumentType
import de.jalletix.core.format.GermanDate
import de.jalletix.core.format.GermanFormat
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.ui.components.Card
import de.jalletix.ui.components.FilterChip
import de.jalletix.ui.components.Modal
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdDateField
import de.jalletix.ui.components.RdMoneyField
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme

import kotlin.time.Clock

import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Context-dependent further processing on the editor's right edge, derived
 * from the document type: a title, an optional billing progress bar, the
 * available follow-up actions and a short note.
 */
@Composable
fun SidePanel(state: SalesEditorUiState, viewModel: SalesEditorViewModel, navigator: Navigator) {
    // Nothing is rendered until the state holds a document, so the remembered flag below only
    // exists once a document is loaded.
    val doc = state.document ?: return
    // Only the record-payment row in the fallback branch sets this to true; dismissing or
    // confirming the dialog resets it.
    var showPayment by remember { mutableStateOf(false) }

    // The panel is rebuilt on every recomposition from doc.docType. Every type not listed here
    // falls to the else branch, which offers payment, dunning, correction and cancellation.
    val panel: SidePanelData = when (doc.docType) {
        NumberSequenceDocType.ANGEBOT -> SidePanelData(
            title = "Weiterverarbeiten",
            progressFraction = null,
            actions = listOf(
                SideAction("assignment", salesStrings.actionToOrder) {
                    // The view model's completion value is turned into a route by editorRoute and
                    // pushed, so the editor moves on to the newly created document.
                    viewModel.convertToOrder { navigator.push(editorRoute(it)) }
                },
                SideAction("receipt_long", salesStrings.actionToInvoice) {
                    viewModel.convertToInvoice { navigator.push(editorRoute(it)) }
                },
                SideAction("splitscreen", salesStrings.actionToAbschlag) {
                    // Quotes use quoteToAbschlag, while order confirmations use convertToAbschlag.
                    // Both pass the same argument of 30.
                    viewModel.quoteToAbschlag(30) { navigator.push(editorRoute(it)) }
                },
            ),
            footnote = "Positionen und Texte werden übernommen — das Angebot selbst bleibt unverändert.",
        )

        // This is the only branch with a progress bar; its value comes from
        // state.orderInvoicedFraction, and every other branch passes null to hide the bar.
        NumberSequenceDocType.AUFTRAGSBESTAETIGUNG -> SidePanelData(
            title = "Abrechnung",
            progressFraction = state.orderInvoicedFraction,
            actions = listOf(
                SideAction("local_shipping", salesStrings.actionToDeliveryNote) {
                    viewModel.convertToDeliveryNote { navigator.push(editorRoute(it)) }
                },
                SideAction("splitscreen", salesStrings.actionToAbschlag) {
                    viewModel.convertToAbschlag(30) { navigator.push(editorRoute(it)) }
                },
                SideAction("task_alt", salesStrings.actionToSchlussrechnung) {
                    viewModel.convertToSchlussrechnung { navigator.push(editorRoute(it)) }
                },
            ),
            footnote = "Die Schlussrechnung verrechnet alle Abschläge automatisch.",
        )

        NumberSequenceDocType.LIEFERSCHEIN -> SidePanelData(
            title = "Weiterverarbeiten",
            progressFraction = null,
            actions = listOf(
                SideAction("receipt_long", salesStrings.actionToInvoice) {
                    viewModel.convertToInvoice { navigator.push(editorRoute(it)) }
                },
                SideAction("done", salesStrings.actionMarkDelivered) {
                    // Marking a delivery note as delivered uses the same markSent call as the
                    // dunning's "mark sent" action.
                    viewModel.markSent()
                },
            ),
            footnote = "Mehrere Lieferscheine können gesammelt in eine Rechnung übernommen werden.",
        )

        NumberSequenceDocType.GUTSCHRIFT -> SidePanelData(
            title = "Verknüpfung",
            progressFraction = null,
            actions = listOf(
                SideAction("open_in_new", salesStrings.actionOpenOriginal) {
                    // The click does nothing when the document has no correctsDocumentId.
                    // Otherwise the target is always opened as an Invoice, with
                    // state.correctedNumber as its display label.
                    doc.correctsDocumentId?.let {
                        navigator.push(
                            Route.SalesDocumentEditor(
                                type = SalesDocumentType.Invoice,
                                id = it,
                                displayLabel = state.correctedNumber,
                            ),
                        )
                    }
                },
            ),
            footnote = "Storno und Korrektur werden im Journal als Gegenbuchung erfasst.",
        )

        NumberSequenceDocType.MAHNUNG -> SidePanelData(
            title = "Mahnung",
            progressFraction = null,
            actions = listOf(
                SideAction("picture_as_pdf", salesStrings.actionCreatePdf) {
                    viewModel.requestPdfPreview()
                },
                SideAction("mark_email_read", salesStrings.actionMarkSent) {
                    viewModel.markSent()
                },
            ),
            footnote = "Gebühren und Zinsen legen Sie selbst fest — JalleTix gibt keine Rechtsberatung.",
        )

        else -> SidePanelData(
            title = salesStrings.furtherProcessingTitle,
            progressFraction = null,
            actions = listOf(
                SideAction("payments", salesStrings.actionRecordPayment) { showPayment = true },
                SideAction("notification_important", salesStrings.actionCreateDunning) {
                    viewModel.createDunning { navigator.push(editorRoute(it)) }
                },
                SideAction("edit_note", salesStrings.actionCreateCorrection) {
                    // Correction and cancellation share createCorrection. The boolean is false
                    // here and true for "Storno", and each call also gets its own label text.
                    viewModel.createCorrection(false, "Rechnungskorrektur") {
                        navigator.push(editorRoute(it))
                    }
                },
                SideAction("block", "Stornieren") {
                    viewModel.createCorrection(true, "Storno") {
                        navigator.push(editorRoute(it))
                    }
                },
            ),
            footnote = "Finalisierte Rechnungen werden nur über Korrekturbelege geändert.",
        )
    }

    Card(padding = 16.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            BasicText(
                text = panel.title,
                style = RdTheme.typography.cardTitle.copy(color = RdTheme.colors.ink),
            )

            // The status line and bar appear only when progressFraction is non-null, which in the
            // branches above means only for order confirmations.
            panel.progressFraction?.let { fraction ->
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        BasicText(
                            text = when {
                                // For example, 0.45 gives "Teilberechnet" and "45 %". toInt
                                // truncates, so 0.999 still shows "99 %" under "Teilberechnet".
                                // Zero or anything below it reads "Noch nicht berechnet".
                                fraction >= 1f -> "Vollständig berechnet"
                                fraction > 0f -> "Teilberechnet"
                                else -> "Noch nicht berechnet"
                            },
                            style = RdTheme.typography.small.copy(color = RdTheme.colors.muted),
                        )
                        BasicText(
                            text = "${(fraction * 100).toInt()} %",
                            style = RdTheme.typography.small.copy(
                                color = RdTheme.colors.ink,
                                fontWeight = FontWeight.Medium,
                            ),
                        )
                    }
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(8.dp)
                            .background(RdTheme.colors.progressTrack, RoundedCornerShape(4.dp)),
                    ) {
                        // The fill is drawn over the grey track at the fraction's share of the
                        // track width, so 0.45 fills 45 %. The value is used directly, so it is
                        // expected within 0..1.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(fraction)
                                .height(8.dp)
                                .background(RdTheme.colors.accent, RoundedCornerShape(4.dp)),
                        )
                    }
                }
            }

            // Rows appear in list order. Each row calls its action's onClick; the row itself holds
            // no state.
            panel.actions.forEach { action ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(34.dp)
                        .background(Color.Transparent, RoundedCornerShape(8.dp))
                        .rdClickable(onClick = { action.onClick() }, shape = RoundedCornerShape(8.dp))
                        .padding(horizontal = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        action.icon,
                        size = 17.dp,
                        tint = RdTheme.colors.accentText,
                    )
                    BasicText(
                        text = action.label,
                        modifier = Modifier.fillMaxWidth(),
                        style = RdTheme.typography.small.copy(color = RdTheme.colors.ink),
                    )
                }
            }

            BasicText(
                text = panel.footnote,
                style = RdTheme.typography.caption.copy(color = RdTheme.colors.muted),
            )
        }
    }

    // The outstanding amount is read from the current document each time the dialog composes. The
    // dialog's remembered state is dropped when it closes, so reopening it starts from the
    // defaults again.
    if (showPayment) {
        val outstanding = doc.outstanding
        PaymentDialog(
            outstanding = outstanding,
            onDismiss = { showPayment = false },
            onConfirm = { amount, date ->
                viewModel.recordPayment(amount, date)
                showPayment = false
            },
        )
    }
}

/** Title, optional billing progress, actions and note shown by [SidePanel]. */
private data class SidePanelData(
    val title: String,
    val progressFraction: Float?,
    val actions: List<SideAction>,
    val footnote: String,
)

/** Prozentuale Anteile des offenen Betrags für die Schnellauswahl. */
private val PAYMENT_SHARES = listOf(25, 50, 75, 100)

/** Der Betrag zu einem prozentualen Anteil am offenen Saldo, auf zwei Stellen gerundet. */
private fun shareOf(outstanding: Money, percent: Int): String =
    GermanFormat.decimalAsMoney(
        if (percent == 100) outstanding.amount
        else (outstanding.amount * Decimal.fromInt(percent)).divide(Decimal.fromInt(100), 2),
    )

/** Erfasst eine Zahlung gegen den offenen Saldo. */
@Composable
private fun PaymentDialog(
    outstanding: Money,
    onDismiss: () -> Unit,
    onConfirm: (amount: String, onDate: LocalDate) -> Unit,
) {
    /**
     * Theme values are captured once here and reused for every text style in the dialog.
     */
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    /**
     * The amount starts as the 100 % share, meaning the full outstanding amount, formatted with
     * GermanFormat.decimalAsMoney.
     */
    var amount by remember { mutableStateOf(shareOf(outstanding, 100)) }
    /**
     * The payment date defaults to today's date in the system time zone, kept as German-formatted
     * text so the field can edit it freely.
     */
    var dateText by remember {
        mutableStateOf(
            GermanFormat.date(
                Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date,
            ),
        )
    }
    /**
     * A chip is active only when the trimmed input equals that chip's shareOf string exactly.
     * shareOf uses the full amount for 100 % and otherwise amount × percent / 100 at two places;
     * for example, 33.33 at 25 % gives 8.3325, shown as 8.33. A value typed in any other format
     * matches no chip.
     */
    val selectedShare = PAYMENT_SHARES.firstOrNull { shareOf(outstanding, it) == amount.trim() }
    /**
     * Any exception from lenient parsing or from Money.of becomes null here, which both shows the
     * format error and disables the confirm button.
     */
    val parsed = runCatching { Money.of(Decimal.parseLenient(amount)) }.getOrNull()
    /**
     * A null result means the date text did not parse; this keeps the button disabled, though no
     * message is shown for it here.
     */
    val date = GermanDate.parse(dateText)
    /**
     * A blank field shows no message. Whether the button is enabled depends only on parsed and
     * date.
     */
    val amountError = when {
        amount.isBlank() -> null
        parsed == null -> "Bitte einen Betrag wie 1.234,56 eingeben."
        !parsed.isPositive -> "Der Betrag muss größer als 0 sein."
        else -> null
    }
    /**
     * The modal's own dismissal and the cancel button both go to onDismiss; in SidePanel that only
     * closes the dialog.
     */
    Modal(onDismiss = onDismiss, width = 380.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            BasicText(
                text = salesStrings.actionRecordPayment,
                style = typography.editorTitle.copy(color = colors.ink),
            )
            BasicText(
                text = "Offen: ${money(outstanding)}",
                style = typography.small.copy(color = colors.muted),
            )
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                RdMoneyField(value = amount, onValueChange = { amount = it })
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Clicking a chip replaces the text with that share's string, which makes the
                    // chip active on the next recomposition through selectedShare.
                    PAYMENT_SHARES.forEach { percent ->
                        FilterChip(
                            text = "$percent %",
                            active = selectedShare == percent,
                            onClick = { amount = shareOf(outstanding, percent) },
                        )
                    }
                }
                // The message is shown in the red tone under the chips, and only for text that is
                // non-blank and either unparseable or not positive.
                amountError?.let {
                    BasicText(text = it, style = typography.small.copy(color = colors.toneRedFg))
                }
            }
            RdDateField(
                value = dateText,
                onValueChange = { dateText = it },
                required = true,
                label = "Zahlungsdatum",
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SecondaryButton(salesStrings.cancelLabel, onDismiss)
                    // The enabled condition repeats the validation, and the click handler checks
                    // for null once more before confirming.
                    PrimaryButton(
                        label = salesStrings.actionRecordPayment,
                        enabled = parsed != null && parsed.isPositive && date != null,
                        onClick = {
                            if (parsed != null && date != null) {
                                // The amount passed back is re-formatted from the parsed value
                                // rather than the raw input, so the caller always receives the
                                // same money format whatever the user typed.
                                onConfirm(GermanFormat.decimalAsMoney(parsed.amount), date)
                            }
                        },
                    )
                }
            }
        }
    }
}
