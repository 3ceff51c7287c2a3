/*
 * Renders the DATEV export dialog, showing either the export form or the success view depending on
 * whether `state.result` is set. `DatevExportDialog` collects the view model's state and
 * recomposes `DatevExportBody` on every new value. The form's children only read from
 * `DatevUiState` and hand user actions to view-model methods: period selection, the three option
 * setters, list toggling, export and reveal. The new state then flows back down through the same
 * path. The only local UI state is the period menu's open flag. The summary box shows nothing
 * until `state.preview` exists, and the success view shows nothing until `state.result` exists.
 */
package de.jalletix.app.screens.datevexport

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jalletix.ui.components.Modal
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.components.Banner
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdBannerVariant
import de.jalletix.ui.components.SecondaryButton
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import de.jalletix.domain.datevexport.DatevPeriod
import de.jalletix.ui.components.RdBadge
import de.jalletix.ui.components.RdDropdownMenu
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import de.jalletix.ui.components.RdCheckbox
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.ui.unit.sp
import de.jalletix.ui.theme.LocalRdPlatform
import de.jalletix.ui.theme.tabularNums
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

/**
 * Caps how many missing-document issues are listed when the list is open. For example, 11 issues
 * give 8 rows and a "moreEntries(3)" line.
 */
private const val LIST_LIMIT = 8

@Composable
fun DatevExportDialog(
    viewModel: DatevExportViewModel,
    onDismiss: () -> Unit,
    onOpenEntry: (String) -> Unit,
) {
    // The no-argument `collectAsState()` works on a StateFlow, so each value the view model emits
    // triggers a recomposition of the body with the new snapshot.
    val state by viewModel.state.collectAsState()
    // The same `onDismiss` goes to the modal and to the body, so the close icon, the cancel and
    // done buttons, and the modal's own dismissal all end in one callback.
    Modal(onDismiss = onDismiss, width = 520.dp) {
        DatevExportBody(state = state, viewModel = viewModel, onDismiss = onDismiss, onOpenEntry = onOpenEntry)
    }
}

// ── Body ─────────────────────────────────────────────────────────

@Composable
fun DatevExportBody(
    state: DatevUiState,
    viewModel: DatevExportViewModel,
    onDismiss: () -> Unit,
    onOpenEntry: (String) -> Unit,
) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            BasicText(
                datevStrings.title,
                style = t.sectionTitle.copy(color = c.ink, fontWeight = FontWeight.SemiBold),
            )
            // The close icon is clickable only through `rdClickable` and calls `onDismiss`
            // directly without asking the view model.
            Icon(
                "close",
                Modifier.rdClickable(onDismiss),
                tint = c.muted,
                size = 20.dp,
            )
        }
        // A non-null `result` means an export finished, so the form is replaced by the success
        // view; while it is null the form stays visible.
        val result = state.result
        if (result == null) DatevForm(state, viewModel, onDismiss, onOpenEntry)
        else DatevSuccess(state, viewModel, onDismiss)
    }
}

// Lays out the period, account, consultant, client, option and summary fields with their action buttons.
@Composable
private fun DatevForm(
    state: DatevUiState,
    viewModel: DatevExportViewModel,
    onDismiss: () -> Unit,
    onOpenEntry: (String) -> Unit,
) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            PeriodField(state, viewModel, Modifier.weight(1f))
            ReadOnlyField(
                datevStrings.chartLabel,
                state.chartOfAccounts.let {
                    // Normalises the chart name so both raw numbers and prefixed names display
                    // alike. For example, "03" becomes "SKR03" and "SKR04" stays unchanged.
                    if (it.startsWith("SKR")) it else "SKR$it"
                },
                mono = false,
                Modifier.weight(1f),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            ReadOnlyField(
                datevStrings.consultantLabel,
                state.consultantNumber.ifBlank { "–" },
                mono = true,
                Modifier.weight(1f),
            )
            ReadOnlyField(
                datevStrings.clientLabel,
                state.clientNumber.ifBlank { "–" },
                mono = true,
                Modifier.weight(1f),
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            // Each option row gets the current flag and a view-model setter and keeps no state of
            // its own. The checkbox therefore changes only after the view model emits a new state.
            OptionRow(
                datevStrings.optMasterData,
                state.options.masterData,
                viewModel::setMasterData,
            )
            OptionRow(
                datevStrings.optDocumentLinks,
                state.options.documentLinks,
                viewModel::setDocumentLinks,
            )
            OptionRow(
                datevStrings.optDocumentFiles,
                state.options.documentFiles,
                viewModel::setDocumentFiles,
            )
        }
        // Only shown when the view model flags missing adviser data; it does not disable the
        // export button by itself.
        if (state.missingAdviserData) {
            Banner(
                datevStrings.missingDataText,
                variant = RdBannerVariant.Warning,
                title = datevStrings.missingDataTitle,
            )
        }
        // The error's `why` and `action` are joined with a space into the banner text, and `what`
        // becomes the title.
        state.error?.let { error ->
            Banner("${error.why} ${error.action}", variant = RdBannerVariant.Error, title = error.what)
        }
        SummaryBox(state, viewModel, onOpenEntry)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.Top,
        ) {
            SecondaryButton(datevStrings.cancel, onDismiss)
            // Whether the export can run is decided entirely by `state.canExport`; the form does
            // no checks of its own before calling `export()`.
            PrimaryButton(
                datevStrings.create,
                onClick = { viewModel.export() },
                icon = "folder_zip",
                enabled = state.canExport,
            )
        }
    }
}

/** Eingabefeld-Rahmen mit vertikal zentriertem Inhalt. */
@Composable
private fun FieldBox(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // The caller's modifier is applied first, so a clickable passed in (as in the period field)
    // covers the whole 32dp-high bordered box, including its padding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(32.dp)
            .border(BorderStroke(1.dp, RdTheme.colors.borderControl), RoundedCornerShape(7.dp))
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

@Composable
private fun FieldLabel(text: String) {
    // The 4dp bottom padding spaces every label from the field box below it.
    BasicText(
        text,
        style = RdTheme.typography.caption.copy(color = RdTheme.colors.muted),
        modifier = Modifier.padding(bottom = 4.dp),
    )
}

/** Nicht bearbeitbares Feld mit Beschriftung. */
@Composable
private fun ReadOnlyField(label: String, value: String, mono: Boolean, modifier: Modifier) {
    val t = RdTheme.typography
    Column(modifier = modifier) {
        FieldLabel(label)
        // No modifier is passed here, so read-only fields are not clickable.
        FieldBox(content = { ReadOnlyFieldText(value, mono, t) })
    }
}

@Composable
private fun PeriodField(
    state: DatevUiState,
    viewModel: DatevExportViewModel,
    modifier: Modifier,
) {
    val colors = RdTheme.colors
    val typo = RdTheme.typography
    // The open flag is remembered per composition and reset either by dismissing the menu or by
    // picking a period.
    val open = remember { mutableStateOf(false) }
    Column(modifier = modifier) {
        FieldLabel(datevStrings.periodLabel)
        // The box wraps both the field and the menu so the dropdown anchors to the field.
        Box {
            FieldBox(modifier = Modifier.rdClickable(onClick = { open.value = true })) {
                PeriodFieldContent(state, typo, colors)
            }
            RdDropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
                PeriodFieldMenu(state, viewModel, typo, colors, open)
            }
        }
    }
}

// Quarter labels like "2024-Q1" become "Q1 2024"; any other label is a fiscal year.
private fun periodTitle(p: DatevPeriod): String =
    if (p.label.contains("-Q")) "Q${p.label.substringAfter("-Q")} ${p.label.substringBefore("-Q")}"
    else "Geschäftsjahr ${p.label}"

// Option row of the DATEV export screen: a checkbox and its label; a tap anywhere
// on the row toggles the option.
@Composable
private fun OptionRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The `checked` and `onChange` keys restart the gesture detector whenever they change. Without
    // them the tap handler would keep the first `checked` value and send the same toggle every
    // time.
    Row(
        Modifier.pointerInput(checked, onChange) { detectTapGestures { onChange(!checked) } },
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox also receives `onChange`, so it can toggle on its own as well as through
        // the row tap.
        RdCheckbox(checked, onChange, label = label)
        BasicText(label, style = RdTheme.typography.body.copy(color = RdTheme.colors.ink))
    }
}

// Summary line with an icon, a single-line text and an optional trailing slot.
@Composable
private fun SummaryLine(icon: String, tint: Color, text: String, trailing: @Composable (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 17dp icon plus the 8dp row spacing gives the 25dp start padding used by indented
        // lines in the summary box, so those lines align with the summary text.
        Icon(icon, size = 17.dp, tint = tint, filled = true)
        BasicText(
            text,
            Modifier.weight(1f),
            style = RdTheme.typography.small.copy(color = RdTheme.colors.ink),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The trailing slot comes after the weighted text, so long text is shortened with an
        // ellipsis instead of pushing the slot out of the row.
        trailing?.invoke()
    }
}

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
    // `Column` is inline, so this `return` leaves `SummaryBox` itself. Until a preview exists, the
    // shaded, padded box is still laid out but stays empty.
    if (preview == null) return
    // Preview errors take precedence over the booking checks. The header counts all errors, but
    // only the first four are listed; for example, 6 errors show "6" and four entries.
    if (preview.errors.isNotEmpty()) {
      SummaryLine("error", p.toneRedFg, datevStrings.errorsLine(preview.errors.size))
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
    // The format line appears whenever a preview exists, even when errors are listed above it.
    SummaryLine("check_circle", p.okIcon, datevStrings.formatLine)
    // The count shown comes from `withoutDocument`, while the expandable list is built from
    // `missingDocumentIssues`.
    if (preview.withoutDocument > 0) {
      SummaryLine(
        "warning",
        p.warnIcon,
        datevStrings.withoutDocument(preview.withoutDocument),
        trailing = {
          SummaryBoxToggle(state, t, p, viewModel)
        },
      )
      // `listOpen` lives in the view model and is flipped by the toggle text in the trailing slot.
      if (state.listOpen) {
        // Only the first eight entries are listed; the rest are counted below.
        val shown = preview.missingDocumentIssues.take(LIST_LIMIT)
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
              // Falls back to a generic label when the issue has no reference.
              BasicText(
                issue.reference ?: datevStrings.entryFallback,
                style = t.monoSmall.copy(color = p.accentText),
                maxLines = 1,
              )
              BasicText(
                issue.what,
                modifier = Modifier.weight(1f),
                style = t.small.copy(color = p.text2),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
              )
            }
          }
          // The remainder is the full issue count minus the rows shown, so the line appears only
          // when the list was cut at `LIST_LIMIT`.
          val more = preview.missingDocumentIssues.size - shown.size
          if (more > 0) BasicText(datevStrings.moreEntries(more), style = t.caption.copy(color = p.muted))
        }
      }
    }
  }
}

@Composable
private fun DatevSuccess(state: DatevUiState, viewModel: DatevExportViewModel, onDismiss: () -> Unit) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // The body calls this only when `result` is non-null; the early return keeps the smart cast
    // local and draws nothing otherwise.
    val result = state.result ?: return
    // The platform flag from the composition local only selects which reveal label is shown below.
    val isMac = LocalRdPlatform.current.isMac
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(colors.bannerSuccessBg, RoundedCornerShape(10.dp))
                .border(BorderStroke(1.dp, colors.bannerSuccessBorder), RoundedCornerShape(10.dp))
                .padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The arguments after the modifier are positional: the first is the icon size (22dp)
            // and the second is the tint.
            Icon(
                "check_circle",
                Modifier.size(22.dp),
                22.dp,
                colors.okIcon,
                filled = true,
            )
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                BasicText(
                    datevStrings.successTitle,
                    style = typography.body.copy(colors.ink, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold),
                )
                BasicText(
                    result.fileName,
                    style = typography.mono.copy(colors.ink, fontSize = 12.sp).tabularNums(),
                )
                // The export's content summary and the logged suffix are joined with a middle dot
                // into one line.
                BasicText(
                    "${result.contentSummary} · ${datevStrings.loggedSuffix}",
                    style = typography.small.copy(colors.bannerSuccessText, fontSize = 12.sp),
                )
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.Top,
        ) {
            val revealLabel =
                if (isMac) datevStrings.revealMac else datevStrings.revealWin
            // The reveal action is fully delegated to the view model; only the label depends on
            // the platform.
            SecondaryButton(
                revealLabel,
                onClick = viewModel::reveal,
            )
            // "Done" closes the dialog through the same callback as the close icon.
            PrimaryButton(
                datevStrings.done,
                onClick = onDismiss,
            )
        }
    }
}

// Pieces of the DATEV export body: the dialog content wrapper, the read-only field text,
// the period picker with its dropdown menu, and the summary toggle.

@Composable
private fun DatevExportDialogContent(
    state: State<DatevUiState>,
    viewModel: DatevExportViewModel,
    onDismiss: () -> Unit,
    onOpenEntry: (String) -> Unit,
) {
    DatevExportBody(
        state = state.value,
        viewModel = viewModel,
        onDismiss = onDismiss,
        onOpenEntry = onOpenEntry,
    )
}

@Composable
private fun RowScope.ReadOnlyFieldText(value: String, mono: Boolean, typography: RdTypography) {
    // Both variants use 13sp ink text; `mono` only picks the monospaced style, which is used for
    // the adviser and client numbers.
    BasicText(
        text = value,
        style = if (mono) typography.mono.copy(color = RdTheme.colors.ink, fontSize = 13.sp)
        else typography.body.copy(color = RdTheme.colors.ink, fontSize = 13.sp),
    )
}

@Composable
private fun RowScope.PeriodFieldContent(state: DatevUiState, typography: RdTypography, colors: RdColors) {
    // With no selected period, the field shows empty text next to the chevron.
    val display = state.period?.display ?: ""
    BasicText(
        text = display,
        style = typography.body.copy(color = colors.ink),
        modifier = Modifier.weight(1f),
        maxLines = 1,
    )
    // The chevron follows the weighted text, so it stays at the field's right edge.
    Icon(name = "expand_more", size = 16.dp, tint = colors.muted)
}

@Composable
private fun ColumnScope.PeriodFieldMenu(
    state: DatevUiState,
    viewModel: DatevExportViewModel,
    typography: RdTypography,
    colors: RdColors,
    open: MutableState<Boolean>,
) {
    // Each entry's text is built from the period title and its display text, for example "Q1 2024
    // · " followed by the display text. Choosing an entry first tells the view model and then
    // closes the menu.
    state.periods.forEach { item ->
        DropdownMenuItem(
            text = {
                BasicText(
                    text = periodTitle(item) + " · " + item.display,
                    style = typography.body.copy(color = colors.ink),
                )
            },
            onClick = {
                viewModel.selectPeriod(item)
                open.value = false
            },
        )
    }
}

@Composable
private fun SummaryBoxToggle(
    state: DatevUiState,
    typography: RdTypography,
    colors: RdColors,
    viewModel: DatevExportViewModel,
) {
    // The label reflects the current `listOpen` value, and a tap asks the view model to flip it;
    // the list opens or closes on the next emitted state.
    BasicText(
        text = if (state.listOpen) datevStrings.hide else datevStrings.show,
        style = typography.small.copy(color = colors.accentText, fontWeight = FontWeight.Medium),
        modifier = Modifier.rdClickable({ viewModel.toggleList() }),
    )
}
