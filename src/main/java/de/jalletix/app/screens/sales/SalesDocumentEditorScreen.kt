/*
 * Renders the editor for one sales document: it has SalesEditorViewModel load the document, waits
 * until the state holds the document for this route, and then keeps the route's id and label in
 * step with it. A header with the title, status and actions sits above a body. The body places the
 * customer and meta cards, the line table, a PDF or live preview and a side panel either side by
 * side or stacked, depending on the width. Meta inputs keep their own text and pass trimmed,
 * validated values to the view model's setters, whose results come back through the collected
 * state.
 */
package de.jalletix.app.screens.sales

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.screens.mail.SendDocumentDialog
import de.jalletix.app.shortcuts.RegisterShortcuts
import de.jalletix.app.util.EnlargeButton
import de.jalletix.app.util.FileChoosers
import de.jalletix.core.format.GermanDate
import de.jalletix.core.format.GermanFormat
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.sales.SalesDocStatus
import de.jalletix.domain.sales.SalesDocument
import de.jalletix.domain.sales.SalesExportFormat
import de.jalletix.domain.sales.needsDueDate
import de.jalletix.domain.sales.titleWord
import de.jalletix.ui.components.Card
import de.jalletix.ui.components.DatePickerPopup
import de.jalletix.ui.components.RdAction
import de.jalletix.ui.components.RdActionBar
import de.jalletix.ui.components.StatusChip
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.LocalRdColors
import de.jalletix.ui.theme.LocalRdTypography
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.RdTypography
import kotlin.time.Clock
import kotlinx.coroutines.delay
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * Entry composable for the editor route; it reacts to the view model only through the collected
 * state, so changes made by setters appear after recomposition and not through return values.
 */
@Composable
fun SalesDocumentEditorScreen(route: Route.SalesDocumentEditor) {
  val viewModel = koinViewModel<SalesEditorViewModel>()
  val navigator: Navigator = koinInject()

  // Decides whether the PDF preview dialog opens large; the thumbnail's enlarge button sets it,
  // and dismissing the dialog resets it, so the next preview opens at normal size unless it is
  // enlarged again.
  var enlargePreview by remember { mutableStateOf(false) }

  // The route's type is mapped to the domain type on each composition and serves both as an effect
  // key and for the loaded check below.
  val docType = route.type.toDomainDocType()
  // Keyed on type, id and customer, so a route with other values cancels this block and loads
  // again. Loading finishes before the screenshot flags are read, so a requested dialog opens on
  // the loaded document.
  LaunchedEffect(docType, route.id, route.customerId) {
    viewModel.load(docType, route.id, route.customerId)
    // Screenshot hooks open a dialog once right after loading.
    if (SalesScreenshotHooks.openFinalizeModal) {
      // Each flag is cleared before its action runs, so a later relaunch of this effect does not
      // open the dialog a second time.
      SalesScreenshotHooks.openFinalizeModal = false
      viewModel.requestFinalize()
    }
    if (SalesScreenshotHooks.openPdfPreview) {
      SalesScreenshotHooks.openPdfPreview = false
      viewModel.applyPdfPreviewNow()
    }
  }

  // Each emission of the view model's flow recomposes this screen through collectAsState.
  val state by viewModel.state.collectAsState()
  val colors = RdTheme.colors
  val spacing = RdTheme.spacing

  val doc = state.document
  // Nothing is shown until the requested document is loaded.
  if (state.loading || doc == null || !viewModel.isLoadedFor(docType, route.id)) {
    // The early return also skips the route update, the shortcuts and both overlays below, so none
    // of them run before the document for this route is present.
    return
  }

  // Runs after every successful composition and rewrites the route so it carries the document id
  // and, once the document is no longer a draft, its number as the display label.
  SideEffect {
    val desiredLabel = if (doc.status == SalesDocStatus.DRAFT) null else doc.number
    // The first clause touches only a route without an id or a route for this very document. The
    // second clause replaces only when the id or the label differs. Example: route id null and doc
    // id set, so the route is replaced with the id and label; on the next pass the ids match and
    // the labels are equal, so nothing happens and compositions do not keep replacing.
    if ((route.id == null || route.id == doc.id) &&
      (route.id != doc.id || route.displayLabel != desiredLabel)
    ) {
      navigator.replace(
        route.copy(
          id = doc.id,
          displayLabel = desiredLabel,
        ),
      )
    }
  }

  // New pushes a fresh editor of the same type on top of this one, save forces saveNow, and
  // preview asks the view model for the PDF preview.
  RegisterShortcuts(
    onNew = { navigator.push(Route.SalesDocumentEditor(route.type)) },
    onSave = { viewModel.saveNow() },
    onPreview = { viewModel.requestPdfPreview() },
  )

  // The whole page scrolls vertically; the side padding comes from the theme spacing and the top
  // padding is fixed at 20 dp.
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .verticalScroll(rememberScrollState())
      .padding(
        start = spacing.pagePaddingSide,
        top = 20.dp,
        end = spacing.pagePaddingSide,
        bottom = spacing.pagePaddingBottom,
      ),
    verticalArrangement = Arrangement.spacedBy(16.dp),
  ) {
    EditorHeader(state, viewModel, navigator)

    state.message?.let { msg ->
      BasicText(
        text = msg,
        style = RdTheme.typography.small.copy(color = colors.toneRedFg),
      )
      // Keyed on the message text, so a new message restarts the 4-second timer. When the message
      // becomes null this effect leaves composition and is cancelled before clearMessage runs.
      LaunchedEffect(msg) {
        delay(4000)
        viewModel.clearMessage()
      }
    }

    // BoxWithConstraints supplies the maxWidth inside the page padding; at 1100 dp or more the
    // body is laid out side by side.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
      EditorBody(
        state = state,
        viewModel = viewModel,
        navigator = navigator,
        sideBySide = maxWidth >= EditorSideBySideMin,
        enlargePreview = enlargePreview,
        onToggleEnlargePreview = { enlargePreview = !enlargePreview },
      )
    }
  }

  // The modal sits outside the scrolling Column, so it does not scroll with the page; cancel and
  // confirm go straight to the view model.
  if (state.showFinalizeModal) {
    FinalizeModal(
      state = state,
      onCancel = viewModel::dismissFinalizeModal,
      onConfirm = viewModel::confirmFinalize,
    )
  }

  if (state.showPdfPreview) {
    val docForName = state.document
    // File name base for the preview: the number when set, else the doc type's enum name with a
    // capital first letter plus "-Entwurf", else "Dokument". Example: an ANGEBOT without a number
    // gives "Angebot-Entwurf".
    val baseName = docForName?.number
      ?: docForName?.docType?.name?.lowercase()?.replaceFirstChar { it.uppercase() }?.plus("-Entwurf")
      ?: "Dokument"
    // Each of the characters \ / : * ? " < > | is replaced by an underscore before ".pdf" is
    // appended. Example: the number "RE/17" gives "RE_17.pdf".
    val fileName =
      baseName.replace(Regex("""[\\/:*?"<>|]"""), "_") + ".pdf"
    // Dismissing drops the preview in the view model and resets the enlarge flag in the same step.
    PdfPreviewDialog(
      bytes = state.pdfBytes,
      onDismiss = {
        viewModel.dismissPdfPreview()
        enlargePreview = false
      },
      fileName = fileName,
      large = enlargePreview,
    )
  }
}

/**
 * Width threshold for the two-column body. It is compared with the BoxWithConstraints maxWidth, so
 * it counts only the space inside the page padding.
 */
private val EditorSideBySideMin = 1100.dp


// Header bar of the editor: the title, the status chip, the save state text and the row of action buttons.
@Composable
private fun EditorHeader(state: SalesEditorUiState, viewModel: SalesEditorViewModel, navigator: Navigator) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    // Without a document the header draws nothing.
    val doc = state.document ?: return
    val finalized = state.isFinalized
    val saveScope = rememberCoroutineScope()
    // The send dialog flag lives only in the header. After a successful send the document is
    // reloaded, so the header and the body show the reloaded state.
    var showSendMail by remember { mutableStateOf(false) }
    if (showSendMail) {
        SendDocumentDialog(
            documentId = doc.id,
            onDismiss = { showSendMail = false },
            onSent = { viewModel.reloadDocument() },
        )
    }
    // A finalized document shows its type word plus the number, and trim drops the trailing space
    // when the number is null. Drafts use the type's new-document title instead.
    val title = if (finalized) "${state.docType.titleWord()} ${doc.number.orEmpty()}".trim()
    else salesStrings.newDocumentTitle(state.docType)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The left group holds the title, the chip and the save text; its end padding keeps it 12
        // dp away from the action bar.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.padding(end = 12.dp)) {
            BasicText(
                title,
                style = t.editorTitle.copy(color = c.ink, fontSize = 24.sp, fontWeight = FontWeight.SemiBold),
                maxLines = 1,
            )
            // A finalized document gets a status derived from today's date in the system time zone
            // and the order's invoices; a draft keeps its stored status.
            val displayStatus = if (finalized) editorStatus(doc, Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date, state.orderInvoices) else doc.status
            // Drafts, and finalized documents whose derived status is still FINALIZED or SENT,
            // show the plain lock or edit chip. Any other derived status gets a labelled, toned
            // StatusChip.
            if (!finalized || displayStatus == SalesDocStatus.FINALIZED || displayStatus == SalesDocStatus.SENT) {
                EditorChip(finalized)
            } else {
                StatusChip(statusLabel(displayStatus), statusTone(displayStatus))
            }
            // A weight with fill=false lets this text shrink and end in an ellipsis when space
            // runs out, without stretching the group.
            BasicText(
                if (finalized) state.finalizedText else state.savedText,
                modifier = Modifier.weight(1f, fill = false),
                style = t.small.copy(color = c.muted),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // The actions depend on the state. Preview is always present, drafts add finalize,
        // finalized invoice-family documents add correction and export, and every finalized
        // document adds Send. A finalized document outside the invoice family therefore shows only
        // preview and Send.
        val actions = buildList {
            add(RdAction(salesStrings.previewLabel, viewModel::requestPdfPreview, icon = "print", kbdHint = RdTheme.platform.shortcuts.print))
            if (!finalized) {
                add(RdAction(salesStrings.finalizeLabel, viewModel::requestFinalize, primary = true, icon = "lock"))
            } else if (state.isInvoiceFamily) {
                // The new correction document reaches the callback and is opened in a new editor
                // on top of this one.
                add(RdAction(salesStrings.correctionButton, onClick = { viewModel.createCorrection(false, "Rechnungskorrektur") { openDocument(navigator, it) } }, icon = "edit_note"))
                // Saving runs through FileChoosers in the header's coroutine scope. The suggested
                // name is the number, or "Dokument", with .xml for XRECHNUNG and .pdf for PDF and
                // ZUGFERD. The bytes come from exportForDownload and are null when it returns
                // null.
                add(RdAction(salesStrings.exportAs(formatName(doc.exportFormat)), onClick = {
                        FileChoosers.saveInBackground(saveScope, "Speichern unter…", "${doc.number ?: "Dokument"}.${if (doc.exportFormat == SalesExportFormat.XRECHNUNG) "xml" else "pdf"}") {
                            viewModel.exportForDownload()?.bytes
                        }
                    }, icon = "download"))
            }
            if (finalized) {
                add(RdAction("Senden", onClick = { showSendMail = true }, primary = true, icon = "send"))
            }
        }
        // The action bar takes the width left beside the title group.
        RdActionBar(actions, modifier = Modifier.weight(1f))
    }
}


/**
 * The when on the enum is exhaustive, so a new export format does not compile until it gets a
 * label here.
 */
private fun formatName(format: SalesExportFormat): String =
    when (format) {
        SalesExportFormat.XRECHNUNG -> salesStrings.formatXRechnung
        SalesExportFormat.PDF -> salesStrings.formatPdf
        SalesExportFormat.ZUGFERD -> salesStrings.formatZugferd
    }

/**
 * Finalized documents get a lock icon on green and drafts get an edit icon on gray, with the
 * matching status or draft label.
 */
@Composable
private fun EditorChip(isFinal: Boolean) {
    val colors = RdTheme.colors
    val bg = if (isFinal) colors.toneGreenBg else colors.toneGrayBg
    val fg = if (isFinal) colors.toneGreenFg else colors.toneGrayFg
    Row(
        modifier = Modifier.background(bg, RoundedCornerShape(20.dp))
            .padding(horizontal = 9.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(if (isFinal) "lock" else "edit", size = 14.dp, tint = fg)
        BasicText(
            if (isFinal) salesStrings.statusFinalized else salesStrings.draftChip,
            style = RdTheme.typography.small.copy(color = fg, fontSize = 12.sp, fontWeight = FontWeight.Medium),
        )
    }
}

/**
 * Small muted caption above a meta cell; bottom is given in dp, and only the output-format label
 * passes a larger gap.
 */
@Composable
private fun MetaLabel(text: String, bottom: Int = 4) {
    BasicText(text, modifier = Modifier.padding(bottom = bottom.dp), style = RdTheme.typography.caption.copy(color = RdTheme.colors.muted, fontSize = 11.5.sp))
}


/**
 * Text cell that keeps a local draft of its text and commits it on Enter, through InlineField's
 * own commit callback, or when a date is picked.
 */
@Composable
private fun MetaInput(
    value: String, editable: Boolean, onCommit: (String) -> Unit,
    placeholder: String? = null, validate: ((String) -> Boolean)? = null, errorText: String? = null,
    datePicker: Boolean = false,
) {
    val rd = RdTheme.typography
    val c = RdTheme.colors
    // The local text and the invalid flag are keyed on value. When the committed value changes,
    // for example after a setter updates the document, the field resets to it and drops any error.
    val text = remember(value) { mutableStateOf(value) }
    val calendarOpen = remember { mutableStateOf(false) }
    val invalid = remember(value) { mutableStateOf(false) }
    // commit trims the text and accepts it if it is unchanged, if there is no validator, or if the
    // validator passes. Example: "abc" in a date cell fails GermanDate.parse, sets invalid (red
    // border and error text) and calls nothing. Accepted text is passed on even when it equals the
    // old value. The lambda is rebuilt whenever a key changes, which includes new validate or
    // onCommit lambdas from the caller.
    val commit = remember(text, value, validate, invalid, onCommit) {
        {
            val t = text.value.trim()
            val ok = t == value || validate == null || validate(t)
            invalid.value = !ok
            if (ok) onCommit(t)
        }
    }
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Typing clears the error at once, so the red border shows only until the next edit.
            InlineField(
                value = text.value, onValueChange = { text.value = it; invalid.value = false },
                onCommit = { commit() }, style = rd.body.copy(color = c.ink, fontSize = 13.sp),
                modifier = Modifier.weight(1f)
                    .then(if (invalid.value)
                        Modifier.border(1.dp, c.toneRedFg, RoundedCornerShape(5.dp)) else Modifier),
                editable = editable,
                placeholder = placeholder,
                // Enter bestaetigt beim KeyDown; alle anderen Tasten laufen normal weiter.
                keyModifier = Modifier.onPreviewKeyEvent {
                    // Enter is handled on KeyDown and consumed by returning true, so the inner
                    // field never receives it; KeyUp and all other keys return false and pass
                    // through.
                    if (it.type == KeyEventType.KeyDown && it.key == Key.Enter) {
                        commit(); true
                    } else false
                },
            )
            // Datum-Kalender: nur dort, wo es etwas zu waehlen gibt.
            if (datePicker && editable) {
                Box(
                    Modifier.padding(start = 4.dp)
                        .rdClickable(onClick = { calendarOpen.value = true }, contentDescription = "Datum auswählen",
                            shape = RoundedCornerShape(4.dp))
                        .padding(2.dp)
                ) {
                    // The icon takes the accent colour while the calendar is open.
                    Icon("calendar_today", size = 15.dp, tint = if (calendarOpen.value) c.accent else c.muted)
                }
            }
        }
        if (calendarOpen.value) {
            // The picker starts at the typed date when it parses and gets a null selection
            // otherwise. Unlike commit, a pick equal to the current value does not call onCommit.
            DatePickerPopup(
                selected = GermanDate.parse(text.value),
                onPick = { picked ->
                    calendarOpen.value = false
                    // The field and the commit use the German form that the setters parse.
                    val pickedText = GermanDate.format(picked)
                    text.value = pickedText
                    // Ein gewaehltes Datum wird direkt uebernommen (wie ein Dropdown), kein Enter-Umweg.
                    invalid.value = false
                    if (pickedText != value) onCommit(pickedText)
                },
                onDismiss = { calendarOpen.value = false },
            )
        }
        // Formatfehler unter dem Feld: das Feld sitzt rot und die Stelle sagt warum.
        if (invalid.value && errorText != null) {
            // Shown only when the invalid flag is set and errorText is given; cells without
            // errorText get only the red border.
            BasicText(errorText, Modifier.padding(start = 4.dp, top = 2.dp),
                style = rd.caption.copy(color = c.toneRedFg, fontSize = 11.5.sp))
        }
    }
}


// Main editor column: customer and meta cards side by side, line table below.
@Composable
private fun SalesEditorContent(
    viewModel: SalesEditorViewModel,
    state: State<SalesEditorUiState>,
    modifier: Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // IntrinsicSize.Min height together with fillMaxHeight on both cards makes the customer
        // and meta cards equally tall, as tall as the taller one.
        Row(
            Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each card receives state.value read here, so this content recomposes with the newest
            // state in the holder.
            CustomerCard(
                state = state.value,
                viewModel = viewModel,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            )
            MetaCard(
                state = state.value,
                viewModel = viewModel,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            )
        }
        SalesLineTableCard(state = state.value, viewModel = viewModel)
    }
}

// Customer card: the customer with its change menu (see CustomerCardBody).
@Composable
private fun CustomerCard(state: SalesEditorUiState, viewModel: SalesEditorViewModel, modifier: Modifier = Modifier) {
    // The navigator comes from Koin here so the customer menu can push the customer editor.
    val navigator: Navigator = koinInject()
    // The menu's open flag lives only while the card is shown.
    val open = remember { mutableStateOf(false) }
    Card(modifier, padding = 16.dp) {
        CustomerCardBody(state, RdTheme.colors, RdTheme.typography, open, navigator, viewModel)
    }
}

// Meta card: number, dates and the type's further fields (see SalesMetaCard).
@Composable
private fun MetaCard(state: SalesEditorUiState, viewModel: SalesEditorViewModel, modifier: Modifier = Modifier) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    val doc = state.document ?: return
    val editable = !state.isFinalized
    // The payment-terms menu flag is remembered at card level and handed down, so the cell and the
    // menu share one flag.
    val termsOpen = remember { mutableStateOf(false) }
    Card(modifier, padding = 16.dp) {
        // The type passed to the meta card comes from the document, while the invoice flag comes
        // from the UI state.
        SalesMetaCard(doc, state.isInvoiceFamily, doc.docType, t, c, editable, viewModel, state, termsOpen)
    }
}

// Opens the enlarged preview and asks the view model to render the PDF.
private fun requestPreview(
    viewModel: SalesEditorViewModel,
    enlargePreview: MutableState<Boolean>,
) {
    // The enlarge flag is set before the request, so the dialog opens large once the state shows
    // it.
    enlargePreview.value = true
    viewModel.requestPdfPreview()
}


/**
 * Lays out the editor content, preview and side panel; sideBySide chooses a weighted row or a
 * plain stack, and enlargePreview is used only by the thumbnail's enlarge action.
 */
@Composable
private fun EditorBody(
    state: SalesEditorUiState,
    viewModel: SalesEditorViewModel,
    navigator: Navigator,
    sideBySide: Boolean,
    enlargePreview: Boolean,
    onToggleEnlargePreview: () -> Unit,
) {
    // The editor column reads the state through a State holder; it always carries the latest one.
    val current = rememberUpdatedState(state)

        // From EditorSideBySideMin on, the editor and the preview with the side panel sit side by
        // side, split 1.4 to 1; narrower windows stack them at full width.
        val wide = sideBySide
        // The 20 dp gaps apply to the stacked layout; in the wide layout the row is the Column's
        // only child.
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.Start,
        ) {

            // PDF thumbnail once rendered, otherwise the live miniature of the document
            val preview: @Composable (Modifier) -> Unit = { modifier ->
                val thumb = current.value.pdfThumbnail
                if (thumb != null) {
                    // Clicking the card opens the preview. The enlarge button requests the preview
                    // and then flips the enlarge flag on if it is off; the guard keeps an already
                    // enlarged flag from being flipped back off. Both lambdas are remembered, so
                    // the card gets new callbacks only when the view model or the flag changes.
                    PdfThumbnailCard(
                        thumb,
                        current.value.pdfPageCount,
                        remember(viewModel) { viewModel::requestPdfPreview },
                        remember(viewModel, enlargePreview) {
                            {
                                viewModel.requestPdfPreview()
                                if (!enlargePreview) onToggleEnlargePreview()
                            }
                        },
                        modifier,
                    )
                } else {
                    // Without a thumbnail the live miniature of the preview document is drawn, and
                    // when neither exists nothing is shown; the last argument is true for drafts.
                    current.value.preview?.let { document ->
                        Box(modifier) {
                            SalesInvoiceMiniature(
                                document,
                                current.value.docType,
                                current.value.showPrices,
                                !current.value.isFinalized,
                            )
                        }
                    }
                }
            }

            // Draft invoices show only the e-invoice check, everything else gets the side panel
            val sidePanel: @Composable (Modifier) -> Unit = { modifier ->
                Column(
                    modifier,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Finalized invoices get both the side panel and the e-invoice check;
                    // documents outside the invoice family get only the side panel.
                    if (!current.value.isInvoiceFamily || current.value.isFinalized) {
                        SidePanel(current.value, viewModel, navigator)
                    }
                    if (current.value.isInvoiceFamily) {
                        EInvoiceCheckCard(current.value)
                    }
                }
            }

                if (wide) {
                    // The width is split 1.4 to 1 after the 20 dp gap. Example: 1200 dp leaves
                    // 1180 dp, so about 688 dp go to the editor and about 492 dp to the preview
                    // and side panel.
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(20.dp),
                    ) {
                        SalesEditorContent(viewModel, current, Modifier.weight(1.4f))
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(20.dp)) {
                            preview(Modifier.fillMaxWidth())
                            sidePanel(Modifier.fillMaxWidth())
                        }
                    }
                } else {
                    // Stacked order: the editor content, then the preview, then the side panel,
                    // each at full width.
                    SalesEditorContent(viewModel, current, Modifier.fillMaxWidth())
                    preview(Modifier.fillMaxWidth())
                    sidePanel(Modifier.fillMaxWidth())
                }
        }
}


// Closes the enlarged PDF preview and tells the view model to drop it.
private fun dismissPreview(viewModel: SalesEditorViewModel, enlargePreviewDelegate: MutableState<Boolean>) {
    // The flag is reset first, then the view model drops the preview.
    enlargePreviewDelegate.value = false
    viewModel.dismissPdfPreview()
}

// Opens the editor for the given sales document.
private fun openDocument(navigator: Navigator, document: SalesDocument) {
    navigator.push(editorRoute(document))
}

// Content of the customer popup menu: one entry per customer plus an entry to create a new one.
@Composable
private fun ColumnScope.CustomerMenuContent(typography: RdTypography, colors: RdColors, navigator: Navigator, openDelegate: MutableState<Boolean>, viewModel: SalesEditorViewModel, state: SalesEditorUiState) {
    // Reading the open flag makes it a remember key, so the customer list is fetched again
    // whenever the flag changes and an opened menu lists customers created since it was last open.
    val isOpen = openDelegate.value
    val customers = remember(isOpen) { viewModel.customers() }
    // An empty list shows a hint, but the create entry below is still offered.
    if (customers.isEmpty()) {
        BasicText(
            "Noch keine Kunden angelegt.",
            Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            typography.small.copy(color = colors.muted)
        )
    }
    // An entry is marked selected when its customer number equals the one shown in the card.
    // Choosing it closes the menu and then calls setCustomer with the customer's id.
    customers.forEach { option ->
        SalesMenuItem(
            text = option.displayName,
            onClick = remember(viewModel, option) {
                {
                    openDelegate.value = false
                    viewModel.setCustomer(option.id)
                }
            },
            selected = option.customerNumber == state.customerNumber,
            secondary = option.customerNumber
        )
    }
    // The menu is closed before the customer editor route is pushed.
    SalesMenuItem(
        text = "+ Neuen Kunden anlegen",
        onClick = remember(navigator) {
            {
                openDelegate.value = false
                navigator.push(Route.CustomerEditor())
            }
        }
    )
}



// Document number cell of the meta card; shows a faint placeholder until a number is assigned.
@Composable
private fun MetaNumberCell(
    type: NumberSequenceDocType,
    number: String?,
    typography: RdTypography,
    colors: RdColors,
) {
    MetaLabel(salesStrings.numberLabel(type))
    // Until a number exists, the pending text is shown in the faint colour; the cell stays on one
    // line and ends long numbers in an ellipsis.
    BasicText(
        number ?: salesStrings.numberPending,
        style = typography.mono.copy(color = if (number != null) colors.ink else colors.textFaint, fontSize = 13.sp),
        overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1,
    )
}

// Issue date cell of the meta card.
@Composable
private fun MetaDateCell(
    type: NumberSequenceDocType,
    doc: SalesDocument,
    editable: Boolean,
    viewModel: SalesEditorViewModel,
) {
    MetaLabel(salesStrings.dateLabel(type))
    // The issue date is shown in the German date form. Accepted input goes to setIssueDate as
    // trimmed text, and the calendar is offered while the cell is editable.
    MetaInput(
        GermanFormat.date(doc.issueDate),
        editable,
        viewModel::setIssueDate,
        validate = { GermanDate.parse(it) != null },
        errorText = "Kein gültiges Datum (TT.MM.JJJJ)",
        datePicker = true,
    )
}

// Service period cell of the meta card; read-only cells show a dash instead of the input hint.
@Composable
private fun MetaServicePeriodCell(
    state: SalesEditorUiState,
    editable: Boolean,
    viewModel: SalesEditorViewModel,
) {
    MetaLabel(salesStrings.metaServicePeriod)
    // A period is accepted only if SalesFormat.parseServicePeriod returns non-null; read-only
    // cells show a dash as the placeholder.
    MetaInput(
        state.servicePeriodText,
        editable,
        viewModel::setServicePeriod,
        placeholder = if (editable) salesStrings.servicePeriodPlaceholder else "—",
        validate = { SalesFormat.parseServicePeriod(it) != null },
        errorText = "Kein gültiger Zeitraum (" + salesStrings.servicePeriodPlaceholder + ")",
    )
}

// Payment-term choices of the meta card's popup menu.
@Composable
private fun ColumnScope.paymentTermsMenu(
    state: SalesEditorUiState,
    viewModel: SalesEditorViewModel,
    termsOpen: MutableState<Boolean>,
) {
    // Fixed choices in days. If the document's paymentDays matches none of them, no entry is
    // marked selected.
    for (d in listOf(0, 7, 14, 30, 60)) {
        SalesMenuItem(
            text = salesStrings.paymentTermsLabel(d),
            onClick = {
                termsOpen.value = false
                viewModel.setPaymentDays(d)
            },
            selected = d == state.paymentDays,
        )
    }
}


// This part of the sales document editor's meta card builds the payment terms,
// valid-until, due date, reason and dunning cells, and the date check they use.
@Composable
private fun MetaCardPaymentTerms(
    state: SalesEditorUiState,
    t: RdTypography,
    c: RdColors,
    editable: Boolean,
    termsOpen: MutableState<Boolean>,
    vm: SalesEditorViewModel,
) {
    MetaLabel(salesStrings.metaDueDate)
    // The Box anchors the popup menu to the terms text, and the text opens the menu only while
    // editable.
    Box {
        BasicText(
            state.paymentTermsText,
            style = t.body.copy(color = c.ink, fontSize = 13.sp),
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp).then(
                if (editable) Modifier.rdClickable(remember { { termsOpen.value = true } }) else Modifier,
            ),
        )
        SalesPopupMenu(
            expanded = termsOpen.value, onDismiss = remember { { termsOpen.value = false } },
            minWidth = 140.dp,
        ) {
            paymentTermsMenu(state, vm, termsOpen)
        }
    }
}

/**
 * Date check shared by the valid-until cell: a text counts as a date exactly when GermanDate.parse
 * returns non-null.
 */
private fun isValidDate(text: String) = GermanDate.parse(text) != null

/**
 * Valid-until date of an offer; a missing date shows as an empty field with the calendar.
 */
@Composable
private fun MetaCardValidUntil(doc: SalesDocument, editable: Boolean, vm: SalesEditorViewModel) {
    MetaLabel(salesStrings.metaValidUntil)
    MetaInput(
        value = doc.validUntil?.let(GermanFormat::date).orEmpty(),
        editable = editable,
        onCommit = remember(vm) { { vm.setValidUntil(it) } },
        validate = remember { { t: String -> isValidDate(t) } },
        errorText = "Kein gültiges Datum (TT.MM.JJJJ)",
        datePicker = true,
    )
}

/**
 * Read-only due date of the document, shown as text without an input.
 */
@Composable
private fun MetaCardDueDate(doc: SalesDocument, t: RdTypography, c: RdColors) {
    MetaLabel(salesStrings.metaDueDate)
    BasicText(date(doc.dueDate), style = t.body.copy(color = c.ink))
}

@Composable
private fun MetaCardReason(doc: SalesDocument, t: RdTypography, c: RdColors) {
    MetaLabel(salesStrings.metaReason)
    // A missing reason shows a dash.
    BasicText(doc.reason ?: "—", style = t.body.copy(color = c.ink))
}

@Composable
private fun MetaCardDunningLevel(doc: SalesDocument, t: RdTypography, c: RdColors) {
    MetaLabel(salesStrings.metaDunningLevel)
    // A missing dunning level shows a dash; otherwise its number is shown as text.
    BasicText(doc.dunningLevel?.toString() ?: "—", style = t.body.copy(color = c.ink))
}


/**
 * Inhalt der Meta-Card: Nummer, Datum und je nach Belegart weitere Felder. Die Zellen werden
 * als Liste gesammelt und zu zweit je Zeile angeordnet; bei Rechnungen folgt das Ausgabeformat.
 */
@Composable
private fun SalesMetaCard(
    doc: SalesDocument,
    invoice: Boolean,
    type: NumberSequenceDocType,
    typography: RdTypography,
    colors: RdColors,
    editable: Boolean,
    viewModel: SalesEditorViewModel,
    state: SalesEditorUiState,
    termsOpen: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The number is read once, so the full-width cell and the grid decide on the same value.
        val number = doc.number
        val numberCell: @Composable () -> Unit = { MetaNumberCell(type, number, typography, colors) }
        val dateCell: @Composable () -> Unit = { MetaDateCell(type, doc, editable, viewModel) }
        // Ohne vergebene Nummer steht die Nummernzelle in voller Breite über dem Raster.
        if (number == null) {
            Column(modifier = Modifier.fillMaxWidth()) { numberCell() }
        }
        // Cells are collected in display order and laid out two per row below.
        val cells = buildList<@Composable () -> Unit> {
            if (number != null) add(numberCell)
            add(dateCell)
            if (invoice) {
                add { MetaServicePeriodCell(state, editable, viewModel) }
                add { MetaCardPaymentTerms(state, typography, colors, editable, termsOpen, viewModel) }
            } else {
                // Because of the else-if, an offer gets valid-until and never a due date; other
                // types get a due date only when needsDueDate is true.
                if (type == NumberSequenceDocType.ANGEBOT) add { MetaCardValidUntil(doc, editable, viewModel) }
                else if (type.needsDueDate()) add { MetaCardDueDate(doc, typography, colors) }
                if (type == NumberSequenceDocType.GUTSCHRIFT) add { MetaCardReason(doc, typography, colors) }
                if (type == NumberSequenceDocType.MAHNUNG) add { MetaCardDunningLevel(doc, typography, colors) }
            }
        }
        // Example: a numbered ANGEBOT yields number, date and valid-until, so the rows are
        // number|date and valid-until|empty half. A draft invoice without a number shows the
        // number at full width above, then date|service period and payment terms|empty half.
        cells.chunked(2).forEach { pair ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                pair.forEach { cell ->
                    Column(modifier = Modifier.weight(1f)) { cell() }
                }
                // Platzhalter, damit eine einzelne Zelle nur die halbe Breite belegt.
                if (pair.size == 1) Box(modifier = Modifier.weight(1f))
            }
        }
        // Only invoice-family documents get the output-format selector below the grid.
        if (invoice) {
            Column(modifier = Modifier.fillMaxWidth()) {
                MetaLabel(salesStrings.metaOutputFormat, bottom = 6)
                FormatSegmented(
                    selected = doc.exportFormat,
                    editable = editable,
                    onSelect = remember(viewModel) { viewModel::setExportFormat },
                )
            }
        }
    }
}


/**
 * Card with the e-invoice check: a title with the export format, followed by one row per
 * check result with a tone-dependent icon, a title and a body text.
 */
@Composable
private fun EInvoiceCheckCard(state: SalesEditorUiState) {
    // Theme values are read straight from the composition locals.
    val typography = LocalRdTypography.current
    val colors = LocalRdColors.current
    // The check follows the document's export format; without a document it reads as plain PDF.
    val format = state.document?.exportFormat ?: SalesExportFormat.PDF
    // The card is drawn flat, so only its surface colour and border set it apart from the
    // background.
    Card(modifier = Modifier.fillMaxWidth(), radius = 8.dp) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicText(salesStrings.einvoiceCheckTitle, style = typography.cardTitle.copy(color = colors.ink, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold))
                // Shows the enum name of the format, not the localized label used by the selector.
                BasicText(salesStrings.einvoiceFormatLabel(format.name), style = typography.caption.copy(color = colors.muted, fontSize = 11.5.sp))
            }
            // With no checks, only the title row is drawn.
            for (check in state.checks) {
                val tone = check.tone
                // The when is exhaustive, so every tone maps to an icon and a tint, and a new tone
                // needs an entry here.
                val (icon: String, tint: Color) = when (tone) {
                    CheckTone.Ok -> "check_circle" to colors.okIcon
                    CheckTone.Warn -> "warning" to colors.warnIcon
                    CheckTone.Error -> "error" to colors.toneRedFg
                    CheckTone.Info -> "info" to colors.muted
                }
                Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                    Icon(icon, size = 17.dp, tint = tint, filled = true)
                    Column {
                        BasicText(check.title, style = typography.small.copy(color = colors.ink, fontSize = 12.5.sp, fontWeight = FontWeight.Medium))
                        BasicText(check.body, style = typography.caption.copy(color = colors.muted, fontSize = 11.5.sp))
                    }
                }
            }
        }
    }
}



/**
 * Segmented control for the three export formats in the fixed order PDF, XRechnung, ZUGFeRD.
 */
@Composable
private fun FormatSegmented(
    selected: SalesExportFormat,
    editable: Boolean,
    onSelect: (SalesExportFormat) -> Unit,
) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    val options = listOf(
        SalesExportFormat.PDF to salesStrings.formatPdf,
        SalesExportFormat.XRECHNUNG to salesStrings.formatXRechnung,
        SalesExportFormat.ZUGFERD to salesStrings.formatZugferd,
    )
    Row(
        Modifier
            .background(c.segmentedTrack, RoundedCornerShape(8.dp))
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        for ((value, label) in options) {
            val isSelected = value == selected
            val shape = RoundedCornerShape(6.dp)
            // While read-only, only the selected label keeps the ink colour and the others are
            // muted; Medium weight marks the selected label.
            val style = t.small.copy(
                color = if (isSelected || editable) c.ink else c.muted,
                fontSize = 12.sp,
                fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal,
            )
            // Clicks are attached only while editable, and the handler is remembered per callback
            // and format.
            BasicText(
                label,
                modifier = Modifier
                    .then(
                        // The selected segment is raised as a white chip with a soft shadow.
                        if (isSelected) {
                            Modifier
                                .shadow(
                                    1.dp,
                                    shape,
                                    clip = false,
                                    ambientColor = Color(0x14000000),
                                    spotColor = Color(0x14000000),
                                )
                                .background(Color.White, shape)
                        } else {
                            Modifier
                        },
                    )
                    .then(
                        if (editable) Modifier.rdClickable(remember(onSelect, value) { { onSelect(value) } }) else Modifier,
                    )
                    .padding(horizontal = 11.dp, vertical = 5.dp),
                style = style,
            )
        }
    }
}



/**
 * Preview card for the rendered image; the whole card opens the preview, and the corner button
 * enlarges it.
 */
@Composable
private fun PdfThumbnailCard(image: ImageBitmap, pageCount: Int, onOpen: () -> Unit, onEnlarge: () -> Unit, modifier: Modifier = Modifier) {
    val colors = RdTheme.colors
    Column(
        modifier = modifier
            .background(Color(0xFFEFEFEC), RoundedCornerShape(12.dp))
            .rdClickable(onOpen, contentDescription = salesStrings.previewLabel, shape = RoundedCornerShape(12.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(modifier = Modifier.fillMaxWidth()) {
            // The image is scaled to the card width and keeps its aspect ratio.
            Image(
                bitmap = image,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(3.dp, clip = false)
                    .background(Color.White),
                contentScale = ContentScale.FillWidth
            )
            EnlargeButton(onEnlarge, Modifier.align(Alignment.TopEnd).padding(8.dp))
        }
        // The page caption appears only for documents with more than one page and always reads
        // page 1 of the total.
        if (pageCount > 1) {
            BasicText(
                salesStrings.pdfPreviewPage(1, pageCount),
                style = RdTheme.typography.caption.copy(color = colors.muted)
            )
        }
    }
}


// Content of the customer card: the customer label with its change action and popup menu
// (hidden once the document is finalized), the customer name and number, and the optional
// address and tax lines.
@Composable
private fun ColumnScope.CustomerCardBody(
    state: SalesEditorUiState,
    colors: RdColors,
    typography: RdTypography,
    open: MutableState<Boolean>,
    navigator: Navigator,
    viewModel: SalesEditorViewModel
) {
    // Builds its own Column with 8 dp spacing inside the card's scope.
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            BasicText(
                salesStrings.customerLabel,
                style = typography.overline.copy(color = colors.muted)
            )
            // The change action and its menu are composed only while the document is not
            // finalized.
            if (!state.isFinalized) {
                Box(contentAlignment = Alignment.TopStart) {
                    BasicText(
                        salesStrings.changeCustomerLabel,
                        modifier = Modifier.rdClickable({ open.value = true }),
                        style = typography.small.copy(
                            color = colors.accentText,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium
                        )
                    )
                    // The menu is aligned to the end and is at least 260 dp wide; dismissing it
                    // only clears the open flag.
                    SalesPopupMenu(
                        expanded = open.value,
                        onDismiss = { open.value = false },
                        minWidth = 260.dp,
                        alignEnd = true
                    ) {
                        CustomerMenuContent(
                            state = state,
                            colors = colors,
                            typography = typography,
                            navigator = navigator,
                            viewModel = viewModel,
                            openDelegate = open
                        )
                    }
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            BasicText(
                state.customerName,
                style = typography.cardTitle.copy(
                    color = colors.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            )
            BasicText(
                state.customerNumber,
                style = typography.mono
                    .copy(color = colors.muted, fontSize = 11.5.sp)
            )
        }
        // The address and tax lines are left out when blank, so the card shrinks instead of
        // showing empty rows.
        if (state.customerAddress.isNotBlank()) {
            BasicText(
                state.customerAddress,
                style = typography.small.copy(
                    color = colors.text2,
                    fontSize = 12.5.sp,
                    lineHeight = 18.75.sp
                )
            )
        }
        if (state.customerTaxLine.isNotBlank()) {
            BasicText(
                state.customerTaxLine,
                style = typography.caption
                    .copy(color = colors.muted, fontSize = 12.sp)
            )
        }
    }
}
