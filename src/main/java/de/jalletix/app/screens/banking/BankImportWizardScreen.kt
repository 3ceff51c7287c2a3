/*
 * Drives a multi-stage wizard that imports a bank statement file into a chosen bank account: pick
 * a file, check its format, map CSV columns, preview the transactions, then report the result.
 * BankImportWizardScreen resolves the view model and services, enters the wizard once per route
 * and collects its state, then hands that snapshot to BankImportWizardBody. BankImportWizardBody
 * wraps the step scaffold in a file drop target, and WizardContent picks the step composable from
 * state.stage. Each step only reads WizardUiState and reports edits back through view model
 * setters such as setDialect, setMapping, setAccount and setTemplateName; the view model then
 * emits a new state that recomposes the screen. Dialect and mapping edits copy the current
 * immutable value and pass the whole copy, so each control must see the latest value when it
 * fires.
 */
package de.jalletix.app.screens.banking

import de.jalletix.ui.theme.RdTypography
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.components.RdDropdown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.model.bank.CsvColumnMapping
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import de.jalletix.app.screens.documents.pickFile
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.icon.Icon
import de.jalletix.core.format.GermanFormat
import de.jalletix.core.money.Money
import de.jalletix.ui.components.Banner
import de.jalletix.ui.components.RdBannerVariant
import de.jalletix.ui.components.RdCheckbox
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import de.jalletix.ui.theme.tabularNums
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import de.jalletix.app.navigation.BankingTab
import de.jalletix.ui.components.PrimaryButton
import androidx.compose.runtime.State
import de.jalletix.app.screens.documents.PickedFile
import de.jalletix.app.screens.documents.fileDropTarget
import de.jalletix.app.screens.onboarding.OnboardingImportQueue
import de.jalletix.model.bank.CsvDateFormat
import de.jalletix.model.bank.CsvDecimalSeparator
import de.jalletix.model.bank.CsvDialect
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.components.WizardScaffold
import de.jalletix.ui.components.WizardStep
import androidx.compose.foundation.layout.fillMaxSize

/** Rows shown in the preview. */
private const val PREVIEW_ROWS = 12

/** Sample lines the format step renders. */
private const val SAMPLE_ROWS = 6

/** Selectable file encodings. */
private val Encodings = listOf("UTF-8", "ISO-8859-1", "windows-1252")

/** Selectable column delimiters. */
private val Delimiters = listOf(';', ',', '\t', '|')

/**
 * The import wizard: resolves the view model and services and renders the body for the
 * current state.
 */
@Composable
fun BankImportWizardScreen(route: Route.BankImportWizard) {
    // Every step below reads this view model's state and calls its setters, so the screen keeps no
    // step data in composition beyond remembered callbacks.
    val viewModel = koinViewModel<BankImportWizardViewModel>()
    // Used by Back on the FILE stage and by the DONE stage's button that leads to reconciliation.
    val navigator = koinInject<Navigator>()
    // DoneStep uses this shared context to select the import's account before leaving for the
    // banking screen.
    val context = koinInject<BankingContext>()
    // Only passed to enter, which can take over a statement picked during onboarding.
    val onboardingQueue = koinInject<OnboardingImportQueue>()

    // Enters the wizard once per route, directly during composition; a statement picked during
    // onboarding is taken over on the way in.
    remember(route) { viewModel.enter(onboardingQueue) }
    // The by delegate reads the StateFlow's current value, so each emission from the view model
    // recomposes the body with the new snapshot.
    val state by viewModel.state.collectAsState()

    // The body gets a plain state value rather than the flow, which keeps it callable with any
    // WizardUiState.
    BankImportWizardBody(state, viewModel, navigator, context)
}

/** Title shown for each wizard stage. */
private fun stageTitle(stage: WizardStage): String = when (stage) {
    // The when has no else branch, so adding a WizardStage fails compilation here until the new
    // stage gets a title; BankImportWizardBody maps state.stages through this to label the step
    // bar.
    WizardStage.FILE -> "Datei wählen"
    WizardStage.FORMAT -> "Format prüfen"
    WizardStage.MAPPING -> "Spalten zuordnen"
    WizardStage.PREVIEW -> "Vorschau"
    WizardStage.DONE -> "Importieren"
}

/**
 * A getter and copy-setter pair over one column of CsvColumnMapping: get reads the column index
 * and set returns a copy with that index replaced, where null means the field is unmapped. In the
 * shown code, required only controls the "Pflicht" pill in MappingStep.
 */
internal data class MappingField(
    val label: String,
    val required: Boolean,
    val get: (CsvColumnMapping) -> Int?,
    val set: (CsvColumnMapping, Int?) -> CsvColumnMapping,
)

// Only the first reference column is edited here; setting it replaces the whole list.
internal val MappingFields: List<MappingField> = listOf(
    MappingField("Buchungsdatum *", true, { it.bookingDate }, { m, v -> m.copy(bookingDate = v) }),
    MappingField("Wertstellungsdatum", false, { it.valueDate }, { m, v -> m.copy(valueDate = v) }),
    MappingField(
        "Auftraggeber / Empfänger *", true,
        { it.counterpartyName }, { m, v -> m.copy(counterpartyName = v) },
    ),
    MappingField(
        "IBAN der Gegenseite", false,
        { it.counterpartyIban }, { m, v -> m.copy(counterpartyIban = v) },
    ),
    MappingField("Verwendungszweck", false, { it.reference.firstOrNull() }, { m, v -> m.copy(reference = listOfNotNull(v)) }),
    MappingField("Betrag (einzelne Spalte)", false, { it.amount }, { m, v -> m.copy(amount = v) }),
    MappingField("Belastung (Soll)", false, { it.debit }, { m, v -> m.copy(debit = v) }),
    MappingField("Gutschrift (Haben)", false, { it.credit }, { m, v -> m.copy(credit = v) }),
)


// Heading for a wizard step: a title and an optional muted subtitle.
@Composable
private fun StepHeading(text: String, subtitle: String? = null) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // The bottom padding separates the heading from the step content that follows it in the same
    // column.
    Column(
        modifier = Modifier.padding(bottom = 14.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        BasicText(text, style = typography.sectionTitle.copy(color = colors.ink))
        // With no subtitle, only the title is drawn and the column's spacing has nothing to apply
        // to.
        if (subtitle != null) {
            BasicText(subtitle, style = typography.body.copy(color = colors.muted))
        }
    }
}


// File selection step of the import wizard: the drop area, the file picker button and the
// summary of the chosen file with its detected format.
@Composable
private fun FileStep(state: WizardUiState, viewModel: BankImportWizardViewModel) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    StepHeading("Datei w\u00e4hlen", "CSV, CAMT.052/053 (XML) oder MT940")

    // Drop area, highlighted while a file is dragged over it
    val shape = RoundedCornerShape(12.dp)
    // The flag comes from state.dropHover, which onDropHoverChanged sets from the drop target that
    // spans the whole wizard frame, so this area lights up whenever a file hovers anywhere over
    // the wizard.
    val hover = state.dropHover
    // On hover the background switches to the accent tint and the border grows from 1dp to 2dp in
    // the accent colour.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 200.dp)
            .background(if (hover) colors.accentTint else colors.subtle, shape)
            .border(
                BorderStroke(if (hover) 2.dp else 1.dp, if (hover) colors.accent else colors.borderControl),
                shape
            )
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon("upload_file", size = 34.dp, tint = colors.muted)
        BasicText(
            "Kontoauszug hierher ziehen",
            style = typography.cardTitle.copy(color = colors.ink)
        )
        BasicText(
            "CSV, CAMT.052/053 (XML) oder MT940",
            style = typography.small.copy(color = colors.muted)
        )
        // remember(viewModel) keeps one callback instance across recompositions, so the button
        // does not get a new lambda on every state change.
        SecondaryButton(
            "Datei ausw\u00e4hlen",
            remember(viewModel) {
                {
                    // The extensions cover CSV, XML for CAMT and several MT940 file endings; when
                    // pickFile returns null, nothing is loaded and the state stays as it was.
                    pickFile("Kontoauszug w\u00e4hlen", listOf("csv", "xml", "sta", "mt940", "txt"))
                        ?.let { viewModel.loadFile(it) }
                }
            }
        )
    }

    // Summary of the loaded file
    val prepared = state.prepared
    // The summary row appears only after the view model has prepared the file, so a failed or
    // pending load shows just the drop area.
    if (prepared != null) {
        Row(
            modifier = Modifier
                .padding(top = 14.dp)
                .fillMaxWidth()
                .background(colors.surface, RoundedCornerShape(10.dp))
                .border(BorderStroke(1.dp, colors.borderCard), RoundedCornerShape(10.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon("check_circle", size = 20.dp, tint = colors.okIcon)
            Column(modifier = Modifier.weight(1f)) {
                BasicText(
                    "Ausgew\u00e4hlte Datei",
                    style = typography.caption.copy(color = colors.muted)
                )
                // A null file name is drawn as empty text, and long names are cut to a single line
                // with an ellipsis.
                BasicText(
                    state.fileName ?: "",
                    style = typography.body.copy(color = colors.ink, fontWeight = FontWeight.Medium),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            // This is the same detected-format pill that the format step shows again.
            TonePill(
                "Erkanntes Format: ${prepared.format.label}",
                TonePair(colors.toneBlueBg, colors.toneBlueFg)
            )
        }
    }
}


/**
 * Serves as the label of the delimiter dropdown; the else branch shows any delimiter outside the
 * presets as its own character, for example ':' shows as ":".
 */
internal fun delimiterLabel(c: Char): String = when (c) {
    '\t' -> "Tabulator"
    ',' -> "Komma ( , )"
    ';' -> "Semikolon ( ; )"
    '|' -> "Senkrechter Strich ( | )"
    else -> c.toString()
}

// Format-check step: shows the detected file format and bank profile, then either the
// CSV dialect controls with the first rows or a note for structured formats.
@Composable
private fun FormatStep(state: WizardUiState, viewModel: BankImportWizardViewModel) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // Without a prepared file the step returns before drawing its heading and renders nothing.
    val prepared = state.prepared ?: return
    StepHeading("Format prüfen")

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // The "Bankkonto" field holds the target account dropdown from FormatStepContent.
        LabeledField("Bankkonto") {
            FormatStepContent(state, viewModel, typography, colors)
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TonePill("Erkanntes Format: ${prepared.format.label}", TonePair(colors.toneBlueBg, colors.toneBlueFg))
            // A version pill appears only when the detection reports a version string.
            prepared.detected.version?.let {
                TonePill(it, TonePair(colors.toneGrayBg, colors.toneGrayFg))
            }
            // The bank profile and saved template pills each appear only when the analysis or the
            // state names one.
            state.analysis?.bankProfile?.let {
                TonePill("Erkannte Bankvorlage: $it", TonePair(colors.toneGreenBg, colors.toneGreenFg))
            }
            state.templateApplied?.let {
                TonePill("Gespeicherte Vorlage: $it", TonePair(colors.toneGreenBg, colors.toneGreenFg))
            }
        }

        val analysis = state.analysis
        val dialect = state.dialect
        // Dialect controls and sample rows need both a CSV analysis and a dialect; if either one
        // is missing, the file is treated as structured and only a note is shown.
        if (analysis != null && dialect != null) {
            // analysis.rows.size becomes rowCount, which bounds the header row picker and feeds
            // the "Zeilen" counter.
            DialectControls(dialect, analysis.rows.size, viewModel)
            BasicText(
                "Erste Zeilen der Datei",
                style = typography.caption.copy(color = colors.muted, fontWeight = FontWeight.Medium),
            )
            // Only the first SAMPLE_ROWS (6) rows are drawn; a file with 3 rows shows all 3.
            SampleRows(analysis.rows.take(SAMPLE_ROWS))
        } else {
            BasicText(
                "Die Datei enthält strukturierte Umsätze. Spalten müssen nicht zugeordnet werden.",
                style = typography.body.copy(color = colors.text2),
            )
            // The IBAN line appears only for structured files whose content carries an IBAN,
            // formatted through GermanFormat.iban.
            prepared.fileIban?.let { iban ->
                BasicText(
                    "IBAN in der Datei: ${GermanFormat.iban(iban)}",
                    style = typography.small.copy(color = colors.muted),
                )
            }
        }
    }
}


// Draws the sample rows of the bank import preview as a column of
// single-line texts.
@Composable
private fun SampleRows(rows: List<List<String>>) {
    val c = RdTheme.colors
    val ty = RdTheme.typography
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.subtle, RoundedCornerShape(8.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // Cells are shown as parsed under the current dialect, so changing the delimiter changes
        // how a line splits; the cells "a" and "b" render as "a  |  b".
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


/**
 * Preview step: shows the counts, the incoming and outgoing totals and the date range, any
 * IBAN-mismatch or info banners, and then the first rows of the transaction table.
 */
@Composable
private fun PreviewStep(
    state: WizardUiState,
    viewModel: BankImportWizardViewModel,
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // Without a preview the step renders nothing.
    val preview = state.preview ?: return

    StepHeading(
        text = "Vorschau",
        subtitle = "So werden die Umsätze importiert. Bereits importierte Umsätze werden übersprungen.",
    )

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // skipped is a list, so its size gives the skipped count that sits next to the new and
        // duplicate counts.
        BasicText(
            BankingStrings.previewCounts(
                preview.newCount,
                preview.duplicateCount,
                preview.skipped.size,
            ),
            style = typography.body.copy(color = colors.ink, fontWeight = FontWeight.Medium),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The three tiles share the row by weight 1, 1 and 1.3, so the date range tile gets
            // the widest slot.
            SummaryTile(
                label = "Eingänge",
                value = GermanFormat.money(Money.of(preview.totalIn)),
                valueColor = colors.toneGreenFg,
                modifier = Modifier.weight(1f),
            )
            SummaryTile(
                label = "Ausgänge",
                value = GermanFormat.money(Money.of(preview.totalOut)),
                valueColor = colors.ink,
                modifier = Modifier.weight(1f),
            )
            // The range needs both dates; if either one is null the tile shows a dash, and the !!
            // calls rely on that check.
            val period = if (preview.firstDate != null && preview.lastDate != null) {
                "${GermanFormat.date(preview.firstDate!!)} – ${GermanFormat.date(preview.lastDate!!)}"
            } else {
                "–"
            }
            SummaryTile(
                label = "Zeitraum",
                value = period,
                valueColor = colors.ink,
                modifier = Modifier.weight(1.3f),
            )
        }

        // The warning and the override checkbox appear together only when the preview flags an
        // IBAN mismatch.
        if (preview.ibanMismatch) {
            Banner(
                message = "Die IBAN in der Datei gehört zu einem anderen Konto. Bitte das Konto prüfen.",
                variant = RdBannerVariant.Warning,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The checkbox shows state.allowIbanMismatch and writes changes back through
                // setAllowIbanMismatch; remember(viewModel) keeps one callback across
                // recompositions.
                RdCheckbox(
                    checked = state.allowIbanMismatch,
                    onCheckedChange = remember(viewModel) {
                        { checked: Boolean -> viewModel.setAllowIbanMismatch(checked) }
                    },
                    label = "Trotzdem auf dieses Konto importieren",
                )
                BasicText(
                    text = "Trotzdem auf dieses Konto importieren",
                    style = typography.body.copy(color = colors.text2),
                )
            }
        }

        // When newCount is 0, every row in the file matched an existing transaction.
        if (preview.newCount == 0) {
            Banner(
                message = "Alle Umsätze der Datei sind bereits importiert. Es wird nichts geändert.",
                variant = RdBannerVariant.Info,
            )
        }

        // All warnings share one banner, one per line, in the order the preview lists them.
        if (preview.warnings.isNotEmpty()) {
            Banner(
                message = preview.warnings.joinToString("\n"),
                variant = RdBannerVariant.Info,
                title = "Hinweise",
            )
        }

        PreviewTable(state)

        // This hint appears whenever PreviewTable cuts the list at PREVIEW_ROWS (12); with exactly
        // 12 rows it stays hidden.
        if (preview.rows.size > PREVIEW_ROWS) {
            BasicText(
                text = "Es werden nur die ersten Zeilen angezeigt.",
                style = typography.caption.copy(color = colors.muted),
            )
        }
    }
}


// It draws a labelled value inside a rounded, tinted box.
@Composable
private fun SummaryTile(label: String, value: String, valueColor: Color, modifier: Modifier = Modifier) {
    // The value text uses tabular digits so that amounts in neighbouring tiles line up.
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    Column(
        modifier = modifier
            .background(colors.subtle, RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        BasicText(label, style = typography.caption.copy(color = colors.muted))
        BasicText(value, style = typography.cardTitle.tabularNums().copy(color = valueColor, fontSize = 16.sp, fontWeight = FontWeight.SemiBold))
    }
}


// Preview table of the bank import wizard: a header row and, for at most the first twelve
// preview rows, a divider, the transaction and a pill marking it as duplicate or new.
@Composable
private fun PreviewTable(state: WizardUiState) {
    val t = RdTheme.colors
    val ty = RdTheme.typography
    // Without a preview the table returns and draws nothing.
    val preview = state.preview ?: return
    val head = ty.tableHeader.copy(color = t.muted)

    Column(
        Modifier.fillMaxWidth()
            .border(BorderStroke(1.dp, t.borderCard), RoundedCornerShape(10.dp)),
    ) {
        // The header's column widths (84dp, weight 1, weight 1.4, 110dp and a 72dp blank) match
        // the data rows below, so the headings stay aligned with their cells.
        Row(
            Modifier.fillMaxWidth().background(t.subtle)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            BasicText("Datum", Modifier.width(84.dp), head)
            BasicText("Name", Modifier.weight(1f), head)
            BasicText("Verwendungszweck", Modifier.weight(1.4f), head)
            BasicText("Betrag", Modifier.width(110.dp), head.copy(textAlign = TextAlign.End))
            Box(Modifier.width(72.dp))
        }
        preview.rows.take(PREVIEW_ROWS).forEach { row ->
            val tx = row.tx
            // A 1dp divider goes before every data row, which also separates the first row from
            // the header.
            Box(Modifier.fillMaxWidth().height(1.dp).background(t.borderRow))
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Duplicates get the faint colour for date, amount and name, so the new rows stand
                // out.
                val dim = if (row.duplicate) t.textFaint else t.text2
                BasicText(
                    GermanFormat.date(tx.bookingDate),
                    Modifier.width(84.dp),
                    tabularNums(ty.small).copy(color = dim),
                )
                BasicText(
                    tx.counterpartyName ?: "",
                    Modifier.weight(1f),
                    ty.small.copy(color = if (row.duplicate) t.textFaint else t.ink),
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                )
                // The reference is drawn as is, cut to one line with an ellipsis.
                BasicText(
                    tx.reference,
                    Modifier.weight(1.4f),
                    ty.small.copy(color = t.muted),
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                )
                // The amount is right-aligned in its fixed 110dp column with tabular digits, so
                // decimal places line up down the table.
                BasicText(
                    GermanFormat.money(Money.of(tx.amount)),
                    Modifier.width(110.dp),
                    tabularNums(ty.small).copy(color = dim, textAlign = TextAlign.End),
                    maxLines = 1,
                )
                // The 72dp box holds the "Duplikat" or "Neu" pill, aligned to the end so it sits
                // flush with the right edge.
                Box(Modifier.width(72.dp), contentAlignment = Alignment.CenterEnd) {
                    if (row.duplicate) {
                        TonePill("Duplikat", TonePair(t.toneGrayBg, t.toneGrayFg))
                    } else {
                        TonePill("Neu", TonePair(t.toneGreenBg, t.toneGreenFg))
                    }
                }
            }
        }
    }
}


// Final step: reports the result of the import and offers the next actions.
@Composable
private fun ColumnScope.DoneStep(
    state: WizardUiState,
    viewModel: BankImportWizardViewModel,
    navigator: Navigator,
    context: BankingContext,
) {
    // Done step: shows a check mark, a result heading and text, and two buttons that either leave
    // for reconciliation or start a new import.
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    val result = state.result
    // A missing result counts as zero imports, which picks the "Nichts zu importieren" texts.
    val importedCount = result?.imported ?: 0

    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 30.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(52.dp).background(colors.toneGreenBg, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon("check", size = 28.dp, tint = colors.toneGreenFg)
        }
        BasicText(
            if (importedCount > 0) "Import abgeschlossen" else "Nichts zu importieren",
            style = typography.sectionTitle.copy(color = colors.ink),
        )
        BasicText(
            if (importedCount > 0) {
                // A missing duplicate count is passed as 0.
                BankingStrings.doneText(importedCount, result?.duplicates ?: 0)
            } else {
                "Alle Umsätze waren bereits vorhanden. Es wurde nichts geändert."
            },
            style = typography.body.copy(color = colors.text2),
        )
        if (importedCount > 0) {
            BasicText(
                "Es wurde noch nichts gebucht. Die Zuordnung erfolgt erst nach Ihrer Bestätigung im Bankabgleich.",
                style = typography.small.copy(color = colors.muted),
            )
        }
        Row(modifier = Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Only the label depends on the count; both cases select the account and open
            // reconciliation.
            PrimaryButton(if (importedCount > 0) "Jetzt abgleichen" else "Zum Bankabgleich", {
                // The account is selected in the shared BankingContext before navigating, so the
                // reconciliation tab opens on the account just imported into.
                context.selectAccount(state.accountId)
                navigator.replace(Route.Banking(BankingTab.Reconciliation))
            })
            // startOver lets the user import another file without leaving the screen.
            SecondaryButton("Weitere Datei importieren", { viewModel.startOver() })
        }
    }
}


/**
 * Reading value from a State holder inside composition subscribes the caller to later changes.
 */
private fun currentState(stateDelegate: State<WizardUiState>): WizardUiState = stateDelegate.value

private fun onDropHoverChanged(viewModel: BankImportWizardViewModel, hover: Boolean) {
    // FileStep's drop area reads this flag back from state.dropHover to draw its highlight.
    viewModel.setDropHover(hover)
}

private fun onFilesPicked(
    state: WizardUiState,
    viewModel: BankImportWizardViewModel,
    files: List<PickedFile>,
) {
    // Drops are ignored on the DONE stage; on any other stage only the first file is loaded, and
    // an empty list does nothing.
    if (state.stage == WizardStage.DONE) return
    files.firstOrNull()?.let { viewModel.loadFile(it) }
}

/**
 * Shared frame content for every stage: an error banner, a warning when no account exists, the
 * step chosen by stage, and a busy note at the bottom.
 */
@Composable
private fun ColumnScope.WizardContent(state: WizardUiState, viewModel: BankImportWizardViewModel, navigator: Navigator, context: BankingContext) {
    // Zentrale Fehleranzeige.
    state.error?.let {
        ErrorBanner(it)
        // A fixed 12dp spacer separates each banner from the step content below it.
        Box(Modifier.height(12.dp))
    }
    // The no-account warning appears on every stage, not only on the account selection.
    if (state.accounts.isEmpty()) {
        Banner(
            "Legen Sie zuerst ein Bankkonto an.",
            variant = RdBannerVariant.Warning
        )
        Box(Modifier.height(12.dp))
    }
    // The when covers every stage, so a new WizardStage must be given a step here before the code
    // compiles.
    when (state.stage) {
        WizardStage.FILE -> FileStep(state, viewModel)
        WizardStage.FORMAT -> FormatStep(state, viewModel)
        WizardStage.MAPPING -> MappingStep(state, viewModel)
        WizardStage.PREVIEW -> PreviewStep(state, viewModel)
        WizardStage.DONE -> DoneStep(state, viewModel, navigator, context)
    }
    // The busy note follows the step content and does not replace it.
    if (state.busy) {
        BasicText(
            "Import läuft",
            modifier = Modifier.padding(top = 12.dp),
            style = RdTheme.typography.small.copy(color = RdTheme.colors.muted)
        )
    }
}

private fun onAccountSelected(viewModel: BankImportWizardViewModel, accountId: String?) {
    // A null selection leaves the current account unchanged.
    if (accountId != null) viewModel.setAccount(accountId)
}

// Kontoname mit den letzten vier IBAN-Stellen, leer wenn das Konto fehlt.
private fun accountLabel(state: WizardUiState, id: String): String =
    state.accounts.firstOrNull { it.id == id }
        ?.let { "${it.account.name} ··${last4(it.account.iban)}" } ?: ""

@Composable
private fun FormatStepContent(
    state: WizardUiState,
    vm: BankImportWizardViewModel,
    typography: RdTypography,
    colors: RdColors,
) {
    // The dropdown options are account ids; the label looks each id up in state.accounts and shows
    // the name with the IBAN's last four digits, falls back to the raw id, and finally to empty
    // text. A null selection is ignored.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Konto (Zielkonto): auf welches die importierten Umsätze kommen
        RdDropdown(
            selected = state.accountId,
            options = state.accounts.map { it.id },
            onSelect = { id -> id?.let(vm::setAccount) },
            label = { id -> state.accounts.firstOrNull { it.id == id }?.let { "${it.name} ··${last4(it.account.iban)}" } ?: id ?: "" },
            modifier = Modifier.width(320.dp),
        )
        // This caption names the dropdown's account as the target of the booked transactions.
        BasicText(
            "Auf dieses Konto werden die Umsätze gebucht.",
            style = typography.caption.copy(color = colors.muted),
        )
    }
}

/** The wizard's frame: the steps of this file in the scaffold, with files dropped anywhere on it. */
@Composable
internal fun BankImportWizardBody(
    state: WizardUiState,
    viewModel: BankImportWizardViewModel,
    navigator: Navigator,
    context: BankingContext,
) {
    // state.stages sets both the step bar and the counter; for example, with five stages and the
    // stage at index 2, current is 2 and stepOf receives 3 and 5.
    val stages = state.stages
    // indexOf returns -1 for a stage missing from stages, so this falls back to the first step.
    val current = stages.indexOf(state.stage).coerceAtLeast(0)
    // The drop target spans the whole frame, so a file can be dropped anywhere on the wizard; the
    // hover and drop callbacks go through onDropHoverChanged and onFilesPicked.
    Box(
        modifier = Modifier.fillMaxSize().fileDropTarget(
            onHoverChange = { onDropHoverChanged(viewModel, it) },
            onFilesDropped = { files -> onFilesPicked(state, viewModel, files) },
        ),
    ) {
        // On FILE, Back leaves the wizard through the navigator; on later stages it steps back in
        // the view model. Back is disabled while busy and on DONE, where Next is hidden.
        WizardScaffold(
            title = "Kontoauszug importieren",
            steps = stages.map { WizardStep(stageTitle(it)) },
            currentStep = current,
            stepLabel = BankingStrings.stepOf(current + 1, stages.size),
            backLabel = "Zurück",
            nextLabel = if (state.stage == WizardStage.PREVIEW) "Jetzt importieren" else "Weiter",
            onBack = { if (state.stage == WizardStage.FILE) navigator.back() else viewModel.back() },
            onNext = { viewModel.next() },
            backEnabled = state.stage != WizardStage.DONE && !state.busy,
            nextEnabled = state.canNext,
            showNext = state.stage != WizardStage.DONE,
        ) {
            // Every step is drawn inside this padded column, below the scaffold's step bar.
            Column(Modifier.fillMaxWidth().padding(20.dp)) {
                WizardContent(state, viewModel, navigator, context)
            }
        }
    }
}

// Draws the CSV dialect controls: the dialect fields, the header checkbox and the header row picker.

@Composable
private fun DialectControls(
    dialect: CsvDialect,
    rowCount: Int,
    viewModel: BankImportWizardViewModel,
) {
    // Draws the CSV dialect controls: one row of four equal-width dialect pickers, then a header
    // checkbox, an optional header row picker and the row count.
    val c = RdTheme.colors
    val t = RdTheme.typography
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        LabeledField("Zeichenkodierung", Modifier.weight(1f)) { DialectEncodingControl(dialect, viewModel) }
        LabeledField("Trennzeichen", Modifier.weight(1f)) { DialectDelimiterControl(dialect, viewModel) }
        LabeledField("Datumsformat", Modifier.weight(1f)) { DialectDateFormatControl(dialect, viewModel) }
        LabeledField("Dezimaltrennzeichen", Modifier.weight(1f)) { DialectDecimalControl(dialect, viewModel) }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The callback is remembered per dialect because it copies the dialect it captured;
            // keyed on the view model alone it would keep copying the first dialect and undo later
            // changes to encoding or delimiter.
            RdCheckbox(
                checked = dialect.hasHeader,
                onCheckedChange = remember(viewModel, dialect) {
                    { hasHeaderChanged(viewModel, dialect, it) }
                },
                label = "Datei hat eine Kopfzeile",
            )
            BasicText("Datei hat eine Kopfzeile", style = t.body.copy(color = c.text2))
        }
        // The header row picker only exists while hasHeader is set.
        if (dialect.hasHeader) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicText("Kopfzeile", style = t.body.copy(color = c.muted))
                // The options run from 0 to min(9, rowCount - 1), floored at 0: rowCount 4 gives
                // 0..3, rowCount 50 gives 0..9, and rowCount 0 still gives the single option 0.
                RdDropdown(
                    selected = dialect.headerRow,
                    options = (0..minOf(9, (rowCount - 1).coerceAtLeast(0))).toList(),
                    onSelect = remember(viewModel, dialect) {
                        { row: Int -> headerRowChanged(viewModel, dialect, row) }
                    },
                    label = remember { { row: Int -> rowNumberLabel(row) } },
                    modifier = Modifier.width(72.dp),
                )
            }
        }
        // rowCount is the total number of parsed rows, not the six shown as samples.
        BasicText("Zeilen: $rowCount", style = t.small.copy(color = c.muted))
    }
}

/**
 * Both directions of the checkbox go through one setDialect call, so every other field of the
 * captured dialect is carried over.
 */
private fun hasHeaderChanged(
    viewModel: BankImportWizardViewModel,
    dialect: CsvDialect,
    hasHeader: Boolean,
) {
    // Switching the header on or off always starts at row 0, so no stale row index outlives the
    // checkbox.
    viewModel.setDialect(dialect.copy(hasHeader = hasHeader, headerRow = 0))
}

/**
 * Passes the selection through unchanged.
 */
private fun headerRowChanged(viewModel: BankImportWizardViewModel, dialect: CsvDialect, headerRow: Int) {
    // hasHeader keeps its value; the picker that calls this exists only while it is true.
    viewModel.setDialect(dialect.copy(headerRow = headerRow))
}

@Composable
private fun DialectEncodingControl(dialect: CsvDialect, vm: BankImportWizardViewModel) {
    // For example, a current encoding of "UTF-8" leaves the three presets as they are, while
    // "UTF-16" adds a fourth entry.
    RdDropdown(
        selected = dialect.encoding,
        // the current encoding stays selectable even if it is not one of the presets
        options = (Encodings + dialect.encoding).distinct(),
        onSelect = { enc -> vm.setDialect(dialect.copy(encoding = enc)) },
        label = { it },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun DialectDelimiterControl(dialect: CsvDialect, vm: BankImportWizardViewModel) {
    // Like the encoding list, a delimiter outside the presets is added so it stays selectable, and
    // delimiterLabel's else branch labels it with its own character.
    RdDropdown(
        selected = dialect.delimiter,
        options = (Delimiters + dialect.delimiter).distinct(),
        onSelect = { sep -> vm.setDialect(dialect.copy(delimiter = sep)) },
        label = ::delimiterLabel,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun DialectDateFormatControl(dialect: CsvDialect, vm: BankImportWizardViewModel) {
    // Every CsvDateFormat entry is offered, labelled by its pattern.
    RdDropdown(
        selected = dialect.dateFormat,
        options = CsvDateFormat.entries,
        onSelect = { format -> vm.setDialect(dialect.copy(dateFormat = format)) },
        label = { it.pattern },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun DialectDecimalControl(dialect: CsvDialect, vm: BankImportWizardViewModel) {
    // Each label shows a sample number in its own notation, so the choice can be compared with the
    // amounts in the sample rows.
    RdDropdown(
        selected = dialect.decimalSeparator,
        options = CsvDecimalSeparator.entries,
        onSelect = { sep -> vm.setDialect(dialect.copy(decimalSeparator = sep)) },
        label = { if (it == CsvDecimalSeparator.COMMA) "Komma ( 1.234,56 )" else "Punkt ( 1,234.56 )" },
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Header row indices are zero-based; the picker shows them one-based. */
private fun rowNumberLabel(it: Int): String = (it + 1).toString()

// === Spalten zuordnen ===

@Composable
private fun MappingStep(state: WizardUiState, viewModel: BankImportWizardViewModel) {
    // Column mapping step: a table with one row per MappingFields entry, each with a column
    // dropdown and an example value, followed by the option to save the mapping as a template.
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    val analysis = state.analysis ?: return
    // The step renders nothing unless both an analysis and a mapping exist.
    val mapping = state.mapping ?: return

    StepHeading(
        text = "Spalten zuordnen",
        subtitle = "Ordnen Sie die Spalten der Datei den Feldern zu. Buchungsdatum und Betrag sind Pflicht.",
    )

    val headers = analysis.headers
    // The first data row supplies the example column; without data rows every example is empty.
    val example = analysis.dataRows.firstOrNull() ?: emptyList()
    // A leading null lets any field be unmapped; three headers give the options null, 0, 1 and 2.
    val options: List<Int?> = listOf(null) + headers.indices.toList()
    val headerStyle = typography.tableHeader.copy(color = colors.muted)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(BorderStroke(1.dp, colors.borderCard), RoundedCornerShape(10.dp)),
    ) {
        // Kopf — Feld | Spalte der Datei | Beispiel
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.subtle)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            BasicText(text = "Feld", style = headerStyle, modifier = Modifier.weight(1f))
            BasicText(text = "Spalte der Datei", style = headerStyle, modifier = Modifier.weight(1.2f))
            BasicText(text = "Beispiel", style = headerStyle, modifier = Modifier.weight(1f))
        }

        // Each row reads its column through field.get, so changing MappingFields changes the table
        // without touching this loop.
        for (field in MappingFields) {
            val selected = field.get(mapping)
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(colors.borderRow))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BasicText(
                        text = field.label,
                        style = typography.body.copy(fontWeight = FontWeight.Medium, color = colors.ink),
                    )
                    if (field.required) TonePill("Pflicht", TonePair(colors.toneAmberBg, colors.toneAmberFg))
                }
                // Each selection builds a new mapping from the current one through field.set and
                // passes the whole copy to setMapping.
                RdDropdown(
                    selected = selected,
                    options = options,
                    onSelect = { index -> viewModel.setMapping(field.set(mapping, index)) },
                    // Anzeigename einer Datei-Spalte im Dropdown
                    label = { index ->
                        if (index == null) "— keine Zuordnung —"
                        else "${index + 1}. ${headers.getOrElse(index) { "Spalte ${index + 1}" }}"
                    },
                    modifier = Modifier.weight(1.2f),
                )
                // An unmapped field, or an index beyond the example row, shows empty text.
                val sample = selected?.let { example.getOrNull(it) }.orEmpty()
                BasicText(
                    text = sample,
                    style = typography.small.copy(color = colors.muted),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }

    // Vorlagen-Umschalter.
    Row(
        modifier = Modifier.padding(top = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox shows state.saveTemplate and reports changes through setSaveTemplate.
        RdCheckbox(
            checked = state.saveTemplate,
            onCheckedChange = { checked -> viewModel.setSaveTemplate(checked) },
            label = "Zuordnung als Vorlage speichern",
        )
        BasicText(
            text = "Zuordnung als Vorlage speichern",
            style = typography.body.copy(color = colors.text2),
        )
    }
    // The name field appears only while saving is enabled, and every keystroke goes to
    // setTemplateName.
    if (state.saveTemplate) {
        LabeledField(label = "Name der Vorlage", modifier = Modifier.padding(top = 10.dp).width(320.dp)) {
            RdTextField(value = state.templateName, onValueChange = { viewModel.setTemplateName(it) })
        }
    }
}
