/*
 * Renders the letterpaper settings card from the state that LetterpaperCardViewModel publishes,
 * and sends every edit back as a view-model call. It covers the file choice, the follow-page mode,
 * the return line and the mandatory-details controls. While a letterpaper is active it also shows
 * A4 preview pages with draggable margin lines, plus millimetre fields that edit the same
 * PdfContentArea. A drag calls setArea with false on each move and setArea with the stored area on
 * release, while a typed field calls setArea once per commit. Removing a letterpaper goes through
 * a confirm dialog that appears while the state's confirmRemove flag is set.
 */
package de.jalletix.app.screens.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import de.jalletix.app.util.FileChoosers
import de.jalletix.domain.letterpaper.FollowMode
import de.jalletix.domain.letterpaper.LetterpaperSettings
import de.jalletix.pdf.PdfContentArea
import de.jalletix.ui.components.Banner
import de.jalletix.ui.components.Modal
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdBannerVariant
import de.jalletix.ui.components.RdCheckbox
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.components.SegmentedControl
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.i18n.tr
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.RdTypography
import kotlin.math.roundToInt
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun LetterpaperCard(vm: LetterpaperCardViewModel = koinViewModel()) {
    // collectAsState recomposes the card whenever the view model emits a new LetterpaperState; the
    // body receives the current value plus the view model for callbacks.
    val state by vm.state.collectAsState()
    LetterpaperCardBody(state, vm)
}

@Composable
fun LetterpaperCardBody(
    state: LetterpaperState,
    vm: LetterpaperCardViewModel,
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    val s = state.settings
    // Everything in the card is laid out by LetterpaperCardContent inside the ColumnScope that
    // SettingsCard provides.
    SettingsCard(title = "Eigenes Briefpapier") {
        LetterpaperCardContent(state, vm, s, typography, colors)
    }
}

@Composable
private fun RemoveLetterpaperDialog(
    resetLayout: Boolean,
    vm: LetterpaperCardViewModel,
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // Dismissing the modal from outside goes to cancelRemove, the same method the dialog's cancel
    // button reaches through CancelRemoveAction.
    Modal(onDismiss = vm::cancelRemove, width = 460.dp) {
        RemoveLetterpaperDialogContent(typography, colors, resetLayout, vm)
    }
}

/**
 * Extensions offered by the file chooser for both the first-page and the follow-page letterpaper.
 */
private val FILE_TYPES = listOf("pdf", "png", "jpg", "jpeg")

/**
 * A4 portrait width in millimetres; the preview derives its pixels-per-millimetre from it and
 * turns the right margin into a line position with it.
 */
private const val PAGE_WIDTH_MM: Float = 210f

/**
 * A4 portrait height in millimetres; only used for the preview box's aspect ratio, 210 / 297 ≈
 * 0.707.
 */
private const val PAGE_HEIGHT_MM: Float = 297f

// Content of the dialog that confirms removal of a letterpaper,
// with its reset-layout checkbox and its cancel and confirm buttons.

@Composable
private fun RemoveLetterpaperDialogContent(
    typography: RdTypography,
    colors: RdColors,
    resetLayout: Boolean,
    vm: LetterpaperCardViewModel,
) {
    // The test tags on the dialog, checkbox and confirm button let UI tests find these nodes.
    Column(
        Modifier.testTag("letterpaper-remove-dialog"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        BasicText("Briefpapier entfernen?", style = typography.sectionTitle.copy(color = colors.ink))
        BasicText(
            "Danach gilt wieder das Standarddesign. Ihr Layout (verschobene Blöcke, " +
                "Ränder und Beginn des Inhalts, Rücksendezeile) wurde für dieses " +
                "Briefpapier eingestellt und würde sonst auch das Standarddesign prägen.",
            style = typography.body.copy(color = colors.text2),
        )
        // Opt-in to also drop the layout set up for this letterpaper, so its
        // leftovers don't keep shaping the standard design.
        Row(
            Modifier,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The checkbox reflects resetLayoutOnRemove from the state and reports changes through
            // SetResetLayoutOnRemoveAction. Its label argument carries the same text as the
            // visible caption beside it.
            RdCheckbox(
                checked = resetLayout, onCheckedChange = SetResetLayoutOnRemoveAction(vm),
                modifier = Modifier.testTag("letterpaper-remove-reset-layout"),
                label = tr("Layout auf Design-Standard zurücksetzen"),
            )
            BasicText("Layout auf Design-Standard zurücksetzen", style = typography.body.copy(color = colors.ink))
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            // Cancel and confirm each wrap the view model in an action object; which removal steps
            // run, and whether the layout reset happens, is decided there from the state.
            SecondaryButton(label = "Abbrechen", onClick = CancelRemoveAction(vm))
            PrimaryButton(
                label = "Briefpapier entfernen",
                onClick = ConfirmRemoveAction(vm),
                modifier = Modifier.testTag("letterpaper-remove-confirm"),
            )
        }
    }
}

// Lays out the mandatory-details settings: the footer toggle, the letterhead confirmation
// checkbox, and the banners that report what was found or missing on the letterpaper.
@Composable
private fun MandatoryDetailsRows(state: LetterpaperState, vm: LetterpaperCardViewModel) {
    // The toggle, the checkbox and the banners all read from the same settings and detection
    // snapshot, so they agree within one composition.
    val s = state.settings
    val typography = RdTheme.typography
    val colors = RdTheme.colors
    val confirmText = "Mein Briefpapier enthält bereits Name, Anschrift, Steuernummer bzw. USt-IdNr. und Bankverbindung"
    // Shared horizontal and vertical inset for the detection banners so they line up with the
    // checkbox row.
    val linePadding = Modifier.padding(horizontal = 18.dp, vertical = 6.dp)

    // The footer can only be switched off once the letterhead is confirmed to carry the details.
    SettingsToggleRow(
        "Pflichtangaben-Fußzeile drucken",
        s.mandatoryFooter,
        vm::setMandatoryFooter,
        "Eine kompakte Fußzeile mit Firmenname, Anschrift, Steuernummer bzw. USt-IdNr., Bankverbindung " +
            "(und Handelsregister, Geschäftsführung, falls eingetragen) über dem Ende des Inhaltsbereichs.",
        s.mandatoryOnLetterhead || !s.mandatoryFooter,
    )

    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Ticking this box is what makes the footer toggle's last argument true while the footer
        // is still on.
        RdCheckbox(
            checked = s.mandatoryOnLetterhead,
            onCheckedChange = vm::setMandatoryOnLetterhead,
            modifier = Modifier.testTag("letterpaper-confirm-mandatory"),
            label = tr(confirmText),
        )
        // The visible caption is drawn separately; the checkbox's label argument repeats it
        // through tr.
        BasicText(
            text = confirmText,
            style = typography.body.copy(color = colors.ink),
        )
    }

    // Without a detection result no banner is shown at all.
    val d = state.detection
    if (d != null) {
        val bannerModifier = linePadding.testTag("letterpaper-detection")
        // The branches are checked in order, so at most one banner appears. An unreadable file
        // wins over a missing list, and missing entries win over found ones. A checkable file with
        // both lists empty shows no banner.
        when {
            !d.checkable ->
                Banner(
                    "Bei Bild-Briefpapier (und PDFs ohne lesbaren Text) kann JalleTix nicht prüfen, " +
                        "was darauf steht. Die Pflichtangaben-Fußzeile bleibt deshalb eingeschaltet, solange " +
                        "Sie nichts anderes bestätigen.",
                    RdBannerVariant.Info,
                    bannerModifier,
                )

            // Missing items are listed comma-separated, for example "Steuernummer,
            // Bankverbindung".
            d.missing.isNotEmpty() ->
                Banner(
                    "Auf Ihrem Briefpapier wurde nicht gefunden: ${d.missing.joinToString(", ")}. " +
                        "Lassen Sie die Pflichtangaben-Fußzeile eingeschaltet.",
                    RdBannerVariant.Warning,
                    bannerModifier,
                )

            d.found.isNotEmpty() ->
                Banner(
                    "Auf Ihrem Briefpapier gefunden: ${d.found.joinToString(", ")}. " +
                        "Stehen auch Name, Anschrift und Bankverbindung darauf, können Sie die Fußzeile ausschalten.",
                    RdBannerVariant.Success,
                    bannerModifier,
                )
        }
    }
}

@Composable
private fun MmField(label: String, tag: String, value: Float, onCommit: (Float) -> Unit) {
  // The field keeps its own text buffer so partial input such as "4" or "45," can be typed without
  // being committed on every keystroke.
  val c = RdTheme.colors
  val t = RdTheme.typography
  // Bumping this counter changes the remember key below, which rebuilds the text from value and
  // throws away rejected input.
  val version = remember { mutableIntStateOf(0) }
  // The buffer is recreated when either the external value or the version changes. A value of 45.4
  // shows as "45", and 45.6 shows as "46".
  val text = remember(value, version.intValue) { mutableStateOf(value.roundToInt().toString()) }
  // Hands a parsed number to onCommit; otherwise bumps the version so the text resets.
  fun commit() {
    // A comma is accepted as the decimal separator: "50,5" parses to 50.5 and is committed
    // unrounded, while "abc" or an empty field fails to parse.
    val mm = text.value.replace(',', '.').toFloatOrNull()
    // A successful commit does not reset the buffer itself; the buffer only resets when the
    // committed value comes back as a different value.
    if (mm != null) onCommit(mm)
    else version.intValue++
  }
  Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
    BasicText(label, style = t.small.copy(color = c.text2))
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
      RdTextField(
        value = text.value,
        onValueChange = { text.value = it },
        modifier = Modifier
          .width(76.dp)
          .testTag(tag)
          .onFocusChanged { if (!it.isFocused && text.value != value.roundToInt().toString()) commit() }
          .onPreviewKeyEvent { e ->
            if (e.type == KeyEventType.KeyDown && (e.key == Key.Enter || e.key == Key.NumPadEnter)) {
              // Enter and keypad Enter commit on key-down.
              commit()
              // Returning true consumes the Enter key; any other key returns false and reaches the
              // text field normally.
              true
            } else {
              false
            }
          },
      )
      BasicText("mm", style = t.small.copy(color = c.muted))
    }
  }
}

// Preview page: the letterpaper title above a bordered, A4-shaped preview box.
@Composable
private fun LetterpaperPreviewPage(
    title: String,
    image: ImageBitmap?,
    id: String,
    s: LetterpaperSettings,
    windowTouched: Boolean,
    vm: LetterpaperCardViewModel,
) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    val area = s.area
    // Only the page with id "first" gets the address window frame and makes the bottom and margin
    // lines draggable.
    val isFirst = id == "first"
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        BasicText(title, style = t.small.copy(color = c.text2))
        // A fixed 300 dp wide, white, bordered A4 frame; the inner page fills this width, so its
        // pixels-per-millimetre follows from these 300 dp.
        BoxWithConstraints(
            modifier =
                Modifier
                    .width(300.dp)
                    // A4 portrait (210 / 297)
                    .aspectRatio(0.7070707f)
                    .background(Color.White)
                    .border(BorderStroke(1.dp, c.borderCard))
                    .testTag("letterpaper-preview-$id"),
        ) {
            // The second overload does the drawing; it is chosen here by its argument list.
            LetterpaperPreviewPage(vm, area, image, isFirst, windowTouched, id, t, c)
        }
    }
}

// Draws one measurement line, optionally draggable, with its label.
@Composable
private fun DragLine(
    tag: String,
    label: String,
    horizontal: Boolean,
    valueMm: Float,
    pxPerMm: Float,
    onChange: (Float) -> Unit,
    onDone: () -> Unit,
    draggable: Boolean = true,
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // The pointerInput block below is keyed only on horizontal, so it is not restarted on
    // recomposition. These wrappers let that long-running gesture read the latest value, scale and
    // callbacks instead of the ones captured when it started.
    val currentValue = rememberUpdatedState(valueMm)
    val currentPxPerMm = rememberUpdatedState(pxPerMm)
    val currentOnChange = rememberUpdatedState(onChange)
    val currentOnDone = rememberUpdatedState(onDone)
    // Non-draggable lines are drawn at 35 % opacity and, further down, 1 dp thin without a label,
    // marking them as reference only.
    val color = if (draggable) colors.accent else colors.accent.copy(alpha = 0.35f)
    // The touch strip is 16 dp thick, wider than the 1–2 dp visible line, to make grabbing easier.
    val hit = 16.dp
    val valueMmInt = valueMm.roundToInt()
    val positioned = Modifier.offset {
        // Centre the touch area on the line position.
        val offset = (valueMm * pxPerMm - hit.toPx() / 2).roundToInt()
        if (horizontal) {
            IntOffset(0, offset)
        } else {
            IntOffset(offset, 0)
        }
    }
    val sized = if (horizontal) {
        Modifier
            .fillMaxWidth()
            .height(hit)
    } else {
        Modifier
            .width(hit)
            .fillMaxHeight()
    }
    val draggableModifier = if (draggable) Modifier
        .pointerInput(horizontal) {
            awaitEachGesture {
                // The first argument being false means a down event already consumed by another
                // handler still starts the drag. Listening on the Final pass lets other handlers
                // see the event first.
                val down = awaitFirstDown(false, PointerEventPass.Final)
                // The running value starts from the line's value at touch-down. It is then
                // advanced only by this gesture's deltas, not re-read from state during the drag.
                var last = currentValue.value
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Final)
                    // Only the pointer that started the drag is followed; if it no longer appears
                    // in an event, the loop ends as if released.
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    if (change.pressed) {
                        // A horizontal line moves vertically, so it uses the y delta; a vertical
                        // line uses x.
                        val delta = if (horizontal) change.positionChange().y else change.positionChange().x
                        // Pixels become millimetres through the current scale. Example: a 6 px
                        // move at 3 px/mm adds 2 mm, so 45 mm becomes 47 mm.
                        val nextMm = last + delta / currentPxPerMm.value
                        // Events with no movement along the axis produce the same value and are
                        // not reported, so onChange fires only on real moves.
                        if (nextMm != last) {
                            last = nextMm
                            currentOnChange.value(nextMm)
                        }
                        change.consume()
                    } else {
                        // The release event is consumed too before the loop ends.
                        change.consume()
                        break
                    }
                }
                // onDone runs once per gesture after release or after the pointer disappears;
                // callers use it to store the result.
                currentOnDone.value()
            }
        } else Modifier
    Box(
        modifier = positioned
            .then(sized)
            .then(draggableModifier)
            .testTag(tag)
            .semantics {
                // Accessibility and tests read the rounded value, for example "Rand links 20
                // Millimeter".
                contentDescription = "$label $valueMmInt Millimeter"
            },
    ) {
        if (horizontal) {
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .height(if (draggable) 2.dp else 1.dp)
                    .background(color),
            )
            // Only draggable horizontal lines get the value badge at their right end. Vertical
            // lines and the follow page's fixed lines show none.
            if (draggable) {
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .background(colors.accent, RoundedCornerShape(4.dp))
                        .padding(horizontal = 4.dp, vertical = 1.dp),
                ) {
                    BasicText(
                        "$label $valueMmInt mm",
                        style = typography.caption.copy(color = Color.White),
                        softWrap = false,
                    )
                }
            }
        } else {
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .width(if (draggable) 2.dp else 1.dp)
                    .fillMaxHeight()
                    .background(color),
            )
        }
    }
}

/**
 * Thin accessors over Compose state holders; each reads or writes the wrapped value and adds no
 * logic.
 */
private fun letterpaperCardState(state: State<LetterpaperState>): LetterpaperState = state.value

private fun mmFieldVersion(version: MutableIntState): Int = version.intValue

private fun setMmFieldVersion(version: MutableIntState, value: Int) {
    version.intValue = value
}

private fun mmFieldText(text: MutableState<String>): String = text.value

private fun setMmFieldText(text: MutableState<String>, value: String) {
    text.value = value
}

// Commits the typed millimetre value if it is a whole number, then bumps the version
// so the field resets its text either way.
private fun mmFieldCommit(
    text: MutableState<String>,
    onCommit: (Float) -> Unit,
    version: MutableIntState,
) {
    // Unlike MmField's own commit, this uses toIntOrNull. "12" commits 12f, while "12.5", "12,5"
    // or empty text commit nothing. The version is increased in every case.
    mmFieldText(text).toIntOrNull()?.let { onCommit(it.toFloat()) }
    setMmFieldVersion(version, mmFieldVersion(version) + 1)
}

/**
 * These four return the current value of a rememberUpdatedState holder, matching what DragLine
 * reads inside its gesture.
 */
internal fun dragLineValue(value: State<Float>): Float = value.value

internal fun dragLineScale(scale: State<Float>): Float = scale.value

internal fun dragLineChange(change: State<(Float) -> Unit>): (Float) -> Unit = change.value

internal fun dragLineDone(done: State<() -> Unit>): () -> Unit = done.value

/** Shows the current letterpaper file and the buttons to upload, replace or remove it. */
@Composable
private fun RowScope.letterpaperCardSettingsRow(
    settings: LetterpaperSettings,
    typography: RdTypography,
    colors: RdColors,
    vm:
    LetterpaperCardViewModel,
) {
    // Only the name after the last slash is shown, so "/docs/paper.pdf" becomes "paper.pdf". With
    // no first file the fallback sentence is shown instead.
    val fileLabel = settings.firstFile?.substringAfterLast('/')
        ?: "Kein Briefpapier hochgeladen - es gilt das Standarddesign."
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        BasicText(
            fileLabel,
            style = typography.body.copy(color = if (settings.active) colors.ink else colors.muted),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            val label = if (settings.active) {
                "Briefpapier ersetzen…"
            } else {
                "Briefpapier hochladen…"
            }
            SettingsSecondary(
                label,
                {
                    // Cancelling the chooser yields null, so nothing is imported; a chosen file
                    // goes to importFirst.
                    FileChoosers.openFile("Briefpapier wählen", FILE_TYPES)?.let { vm.importFirst(it) }
                },
            )
            if (settings.active) {
                // Removal only asks for confirmation here; the dialog shows once the state reports
                // confirmRemove.
                SettingsSecondary("Entfernen", AskRemoveAction(vm))
            }
        }
    }
}

// Content of the settings row that chooses the letterpaper for follow pages.
@Composable private fun RowScope.FollowModeContent(s: LetterpaperSettings, vm: LetterpaperCardViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SegmentedControl(FollowMode.entries, s.followMode, { m ->
            // Choosing "own" without a file yet asks for the file first
            if (m == FollowMode.OWN && s.followFile == null) {
                // Cancelling this chooser leaves the follow mode unchanged, since setFollowMode is
                // not called on this path.
                FileChoosers.openFile("Briefpapier für Folgeseiten wählen", FILE_TYPES)?.let(vm::importFollow)
            } else vm.setFollowMode(m)
        }, {
            // The when covers all three FollowMode entries, so adding an entry forces a new label
            // here.
            when (it) {
                FollowMode.SAME -> "Gleiches Briefpapier"
                FollowMode.NONE -> "Ohne Briefpapier"
                FollowMode.OWN -> "Eigenes"
            }
        })
        // The replace button only exists in OWN mode, where a follow file has already been
        // imported.
        if (s.followMode == FollowMode.OWN) SettingsSecondary("Briefpapier für Folgeseiten ersetzen…", onClick = {
            FileChoosers.openFile("Briefpapier für Folgeseiten wählen", FILE_TYPES)?.let(vm::importFollow)
        })
    }
}

@Composable private fun FlowRowScope.PreviewPagesContent(state: LetterpaperState, s: LetterpaperSettings, vm: LetterpaperCardViewModel) {
    // The first preview uses page 0, or null while no image is available yet, which shows the
    // placeholder text.
    LetterpaperPreviewPage("Seite 1", state.pages.getOrNull(0), "first", s, state.addressWindowTouched, vm)
    // The follow page is shown when follow pages use a letterpaper, or when more than one page
    // image exists even in NONE mode.
    if (s.followMode != FollowMode.NONE || state.pages.size > 1)
        // windowTouched is passed as false because only the first page draws the address window.
        LetterpaperPreviewPage("Folgeseite", state.pages.getOrNull(1), "follow", s, false, vm)
}

// Each helper changes one value of the content area and keeps the others.
private fun PdfContentArea.setTop(vm: LetterpaperCardViewModel, value: Float) = vm.setArea(copy(firstTopMm = value))

/**
 * Each setter copies the area this field row was composed with, so a commit replaces exactly one
 * value of that snapshot.
 */
private fun PdfContentArea.setBottom(vm: LetterpaperCardViewModel, value: Float) = vm.setArea(copy(bottomMm = value))

private fun PdfContentArea.setLeft(vm: LetterpaperCardViewModel, value: Float) = vm.setArea(copy(leftMm = value))

private fun PdfContentArea.setRight(vm: LetterpaperCardViewModel, value: Float) = vm.setArea(copy(rightMm = value))

private fun PdfContentArea.setFollowTop(vm: LetterpaperCardViewModel, value: Float) = vm.setArea(copy(followTopMm = value))

// Millimetre fields of the letterpaper content area, followed by the reset button.
@Composable
private fun FlowRowScope.LetterpaperCardFields(area: PdfContentArea, vm: LetterpaperCardViewModel) {
    // Each field shows the stored value rounded to whole millimetres and hands its committed
    // number to the matching area setter.
    MmField("Inhalt beginnt (Seite 1)", "letterpaper-field-firstTop", area.firstTopMm) {
        area.setTop(vm, it)
    }
    MmField("Folgeseiten beginnen", "letterpaper-field-followTop", area.followTopMm) {
        area.setFollowTop(vm, it)
    }
    MmField("Inhalt endet", "letterpaper-field-bottom", area.bottomMm) {
        area.setBottom(vm, it)
    }
    MmField("Rand links", "letterpaper-field-left", area.leftMm) {
        area.setLeft(vm, it)
    }
    MmField("Rand rechts", "letterpaper-field-right", area.rightMm) {
        area.setRight(vm, it)
    }
    Box(modifier = Modifier.padding(top = 18.dp), contentAlignment = Alignment.TopStart) {
        // ResetAreaAction decides the default values; the fields refresh from the new area because
        // their value keys change.
        SettingsSecondary("Standardwerte", onClick = ResetAreaAction(vm))
    }
}

/**
 * Content of the letterpaper settings card: file selection, follow-up pages, return line,
 * mandatory details, notes and, while letterpaper is active, the content area fields.
 */
@Composable
private fun ColumnScope.LetterpaperCardContent(
    state: LetterpaperState,
    vm: LetterpaperCardViewModel,
    settings: LetterpaperSettings,
    typography: RdTypography,
    colors: RdColors,
) {
    // The removal dialog is composed inside the card only while confirmRemove is set; dismissing
    // or cancelling clears it through the view model.
    if (state.confirmRemove) RemoveLetterpaperDialog(state.resetLayoutOnRemove, vm)

    SettingsNote(
        "Drucken Sie Rechnung, Angebot, Auftragsbestätigung, Lieferschein, Gutschrift und " +
            "Mahnung auf Ihr eigenes Briefpapier. Mit Briefpapier zeichnet JalleTix keinen " +
            "eigenen Briefkopf, kein Logo, keinen Absenderblock und keine Fußzeile - das steckt " +
            "in Ihrer Datei.",
    )
    SettingsRow(
        label = "Briefpapier (Seite 1)",
        hint = "PDF, PNG oder JPG in A4 hochkant. Ein PDF mit zwei Seiten liefert Seite 2 " +
            "als Briefpapier für Folgeseiten.",
        content = { letterpaperCardSettingsRow(settings, typography, colors, vm) },
    )
    // Follow pages and the return line only apply once a letterpaper is active, so they are hidden
    // otherwise.
    if (settings.active) {
        SettingsRow(
            label = "Folgeseiten",
            hint = "Briefpapier ab der zweiten Seite",
            content = { FollowModeContent(settings, vm) },
        )
        SettingsToggleRow(
            label = "Rücksendezeile zeigen",
            checked = settings.showReturnLine,
            onCheckedChange = SetShowReturnLineAction(vm),
            hint = "Kleine Absenderzeile über der Empfängeranschrift (DIN 5008). Meist " +
                "steht sie schon auf dem Briefpapier.",
        )
    }

    if (settings.active) MandatoryDetailsRows(state, vm)

    // Each note from the state becomes its own info banner, followed by the feedback line, whether
    // or not a letterpaper is active.
    state.notes.forEach { note -> Banner(note, RdBannerVariant.Info, Modifier.padding(horizontal = 18.dp, vertical = 6.dp)) }
    FeedbackLine(state.feedback, Modifier.padding(horizontal = 18.dp, vertical = 6.dp))

    if (settings.active) {
        // The warning appears alongside the address frame turning into the warning colour in the
        // first preview, as both read addressWindowTouched.
        if (state.addressWindowTouched) {
            Banner(
                message = "Ihr Briefpapier hat Grafik oder Text im Adressfeld (gestrichelter Rahmen). " +
                    "Dort steht die Empfängeranschrift - sie kann schwer lesbar sein.",
                variant = RdBannerVariant.Warning,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp)
                    .testTag("letterpaper-address-warning"),
            )
        }
        SettingsNote(
            "Ziehen Sie die Linien in der Vorschau, um den Bereich für den Inhalt festzulegen - " +
                "oder tragen Sie die Werte unten in Millimetern ein. Der gestrichelte Rahmen ist " +
                "das Adressfenster nach DIN 5008.",
        )
        // FlowRow wraps the fields onto further lines when the card is too narrow.
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            PreviewPagesContent(state, settings, vm)
        }
        // The fields and the preview lines read the same settings.area, so a drag updates the
        // fields and a typed value moves the lines.
        val area = settings.area
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            LetterpaperCardFields(area, vm)
        }
        // The minimum sizes and the print margin stated in these notes are enforced outside this
        // composable; the fields and lines accept any value.
        SettingsNote(
            "Der Druckbereich muss mindestens 90 mm hoch (Folgeseiten 60 mm) und 120 mm breit " +
                "sein; kleinere Werte werden automatisch angepasst.",
            Modifier.padding(horizontal = 18.dp),
        )
        SettingsNote(
            "Zum Papierrand bleiben mindestens 5 mm frei (Druckrand): Rand links und rechts " +
                "mindestens 5 mm, \"Inhalt endet\" höchstens bei 292 mm.",
            Modifier.padding(horizontal = 18.dp),
        )
    }
}

// One A4 preview page of the letterpaper with the draggable margin lines on top.
@Composable
private fun LetterpaperPreviewPage(
    vm: LetterpaperCardViewModel,
    a: PdfContentArea,
    image: ImageBitmap?,
    isFirst: Boolean,
    windowTouched: Boolean,
    id: String,
    typography: RdTypography,
    colors: RdColors,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        // The page fills the 300 dp frame's width and keeps the A4 ratio, so both axes share one
        // scale.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().aspectRatio(PAGE_WIDTH_MM / PAGE_HEIGHT_MM)) {
            // The preview always shows the full A4 width of 210 mm.
            val pxPerMm = constraints.maxWidth / PAGE_WIDTH_MM
            if (image != null) {
                // FillBounds stretches the rendered page to the A4 box, so image pixels map onto
                // the same millimetre grid as the lines.
                Image(
                    bitmap = image,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds,
                )
            } else {
                BasicText(
                    "Vorschau wird erstellt\u2026",
                    modifier = Modifier.align(Alignment.Center),
                    style = typography.small.copy(color = colors.muted),
                )
            }
            if (isFirst) {
                // The address window turns into a warning once the content area reaches into it.
                val frame = if (windowTouched) colors.bannerWarnText else colors.muted
                Canvas(
                    modifier = Modifier.fillMaxSize().semantics { contentDescription = "Seitenvorschau des Briefpapiers" },
                ) {
                    // The frame sits 20 mm from the left and 45 mm from the top and measures 85 ×
                    // 45 mm, all scaled by pxPerMm. Its stroke width of 1 is in pixels, not dp.
                    drawRect(
                        color = frame,
                        topLeft = Offset(20f * pxPerMm, 45f * pxPerMm),
                        size = Size(85f * pxPerMm, 45f * pxPerMm),
                        style = Stroke(width = 1f),
                    )
                }
            }
            // While dragging only the in-memory area changes; releasing the line stores the current area.
            if (isFirst) {
                // On the first page the top line edits firstTopMm; on the follow page it edits
                // followTopMm, and both are always draggable.
                DragLine(
                    "letterpaper-line-firstTop",
                    "Inhalt beginnt",
                    true,
                    a.firstTopMm,
                    pxPerMm,
                    { vm.setArea(a.copy(firstTopMm = it), false) },
                    { vm.setArea(vm.state.value.settings.area) },
                )
            } else {
                DragLine(
                    "letterpaper-line-followTop",
                    "Folgeseiten beginnen",
                    true,
                    a.followTopMm,
                    pxPerMm,
                    { vm.setArea(a.copy(followTopMm = it), false) },
                    { vm.setArea(vm.state.value.settings.area) },
                )
            }
            DragLine(
                "letterpaper-line-bottom-$id",
                "Inhalt endet",
                true,
                a.bottomMm,
                pxPerMm,
                { vm.setArea(a.copy(bottomMm = it), false) },
                { vm.setArea(vm.state.value.settings.area) },
                isFirst,
            )
            DragLine(
                "letterpaper-line-left-$id",
                "Rand links",
                false,
                a.leftMm,
                pxPerMm,
                { vm.setArea(a.copy(leftMm = it), false) },
                { vm.setArea(vm.state.value.settings.area) },
                isFirst,
            )
            // The right margin is measured from the right page edge, the line position from the left.
            DragLine(
                "letterpaper-line-right-$id",
                "Rand rechts",
                false,
                PAGE_WIDTH_MM - a.rightMm,
                pxPerMm,
                { vm.setArea(a.copy(rightMm = PAGE_WIDTH_MM - it), false) },
                { vm.setArea(vm.state.value.settings.area) },
                isFirst,
            )
        }
    }
}
