/*
 * Lets the user move and resize the blocks of the invoice PDF on a scaled A4 preview and saves the
 * result through PdfLayoutEditorViewModel. A settings row pushes the editor route, and the screen
 * collects the view model's state flow and passes each new PdfLayoutEditorState down to the
 * header, page canvas, side panel and footer. Taps, drags, arrow keys and number fields all go
 * back to the view model as calls such as select, nudge, setField and save, and the next state
 * redraws the page. Sizes are kept in millimetres and turned into pixels with a
 * pixels-per-millimetre factor taken from the space the page gets. While the draft is dirty, a
 * leave guard on the navigator holds back navigation and shows a confirm dialog that either runs
 * the held navigation or drops it.
 */
package de.jalletix.app.screens.settings.pdflayout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.screens.settings.SettingsSecondary
import de.jalletix.model.invoice.PdfLayoutBlock
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.testTag
import de.jalletix.app.overlays.ConfirmDialog
import de.jalletix.app.screens.settings.FeedbackLine
import de.jalletix.app.screens.settings.SettingsPrimary
import de.jalletix.app.shortcuts.RegisterShortcuts
import de.jalletix.ui.components.SegmentedControl
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import de.jalletix.pdf.PdfBlockRect
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.tr
import de.jalletix.ui.icon.Icon
import kotlin.math.roundToInt
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.semantics
import de.jalletix.pdf.PdfLayoutSeverity
import de.jalletix.pdf.germanName
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.onPreviewKeyEvent
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.theme.RdColors
import java.util.Locale
import kotlin.math.abs
import androidx.compose.foundation.Image
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.height
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Density
import de.jalletix.ui.theme.RdTypography
import kotlin.math.min
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import de.jalletix.model.invoice.PdfAddressForm
import de.jalletix.model.invoice.PdfPageNumberPosition
import de.jalletix.ui.components.RdDropdown
import androidx.compose.ui.focus.FocusState

// Settings row with the link into the layout editor and a short description.
@Composable
fun PdfLayoutEditorEntry() {
    // The navigator comes from Koin, so this row needs no parameters and can sit in any settings
    // list.
    val navigator: Navigator = koinInject()
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Pushes the editor route. Leaving again goes through the leave guard that the editor body
        // installs.
        SettingsSecondary("Layout anpassen", { navigator.push(Route.PdfLayoutEditor) }, icon = "tune")
        // weight(1f) gives the description the rest of the row after the button, so long text
        // wraps instead of pushing the button out.
        BasicText(
            "Logo, Infoblock, Fußzeile und Tabelle auf der Seite frei verschieben - mit Vorschau auf Ihrer echten Seite.",
            style = typography.small.copy(color = colors.muted),
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Collects the view model's state flow as Compose state, so every emission recomposes the body.
 * The body takes state, view model and navigator as parameters instead of resolving them itself.
 */
@Composable
internal fun PdfLayoutEditorScreen(vm: PdfLayoutEditorViewModel = koinViewModel()) {
    val state by vm.state.collectAsState()
    val navigator: Navigator = koinInject()
    PdfLayoutEditorBody(state, vm, navigator)
}

/**
 * Fixed order of the rows in the "Blöcke" section, with eleven entries. BlockList walks this list,
 * so a block missing here gets no row there.
 */
private val LIST_BLOCKS = listOf(
    PdfLayoutBlock.LOGO, PdfLayoutBlock.COMPANY_HEADER, PdfLayoutBlock.SENDER_LINE,
    PdfLayoutBlock.ADDRESS, PdfLayoutBlock.INFO_BLOCK, PdfLayoutBlock.TITLE,
    PdfLayoutBlock.INTRO_TEXT, PdfLayoutBlock.BODY, PdfLayoutBlock.FOOTER,
    PdfLayoutBlock.PAGE_NUMBER, PdfLayoutBlock.FOLD_MARKS,
)

@Composable
internal fun PdfLayoutEditorBody(state: PdfLayoutEditorState, vm: PdfLayoutEditorViewModel, navigator: Navigator) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // Holds the navigation callback that the guard held back; a non-null value shows the discard
    // dialog. It is kept as a MutableState object because the helpers outside composition
    // (guardLeave, leaveWithoutSaving) read and write it directly.
    val pendingLeaveState = remember { mutableStateOf<(() -> Unit)?>(null) }
    var pendingLeave by pendingLeaveState
    // rememberUpdatedState lets the guard, installed once per navigator, read the current dirty
    // flag without the effect being disposed and installed again on every change.
    val dirty = rememberUpdatedState(state.dirty)
    // Holds back navigation while there are unsaved changes and asks for confirmation instead.
    DisposableEffect(navigator) { leaveGuardEffect(navigator, dirty, pendingLeaveState, this) }
    // Same condition as the Speichern button's enabled flag, so the shortcut and the button agree.
    // When saving is not allowed, null is passed instead of a callback.
    val save: (() -> Unit)? = if (state.dirty && !state.blocked && !state.saving) ({ vm.save() }) else null
    RegisterShortcuts(onSave = save)
    Column(modifier = Modifier.fillMaxSize().padding(start = 28.dp, top = 20.dp, end = 28.dp, bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                BasicText("Layout anpassen", style = typography.pageTitle.copy(color = colors.ink))
                BasicText("Ziehen Sie die Blöcke auf der Seite an die gewünschte Stelle. Die Vorschau zeigt die echte Seite; Rechnungen, die Sie schon ausgestellt haben, ändern sich nicht.", style = typography.small.copy(color = colors.muted))
            }
            // Only two pages exist in the editor: 1 is the first page and 2 stands for all
            // following pages, as pageLabel shows.
            SegmentedControl(options = listOf(1, 2), selected = state.page, onSelect = { vm.setPage(it) }, label = { pageLabel(it) }, modifier = Modifier.testTag("layout-page-toggle"))
            IconAction(icon = "undo", label = "Rückgängig", tag = "layout-undo", enabled = state.canUndo, onClick = { vm.undo() })
            IconAction(icon = "redo", label = "Wiederholen", tag = "layout-redo", enabled = state.canRedo, onClick = { vm.redo() })
        }
        Row(modifier = Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
            Box(modifier = Modifier.weight(1f).fillMaxHeight()) { PageCanvas(state = state, vm = vm) }
            SidePanel(state = state, vm = vm)
        }
        FeedbackLine(feedback = state.feedback)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End), verticalAlignment = Alignment.CenterVertically) {
            if (state.dirty) {
                BasicText("Ungespeicherte Änderungen", modifier = Modifier.testTag("layout-dirty"), style = typography.small.copy(color = colors.muted))
            }
            Box(modifier = Modifier.testTag("layout-cancel")) {
                // Cancel does not throw the draft away itself. It only calls back(), and the label
                // switches to "Abbrechen" while there are unsaved changes.
                SettingsSecondary(text = if (state.dirty) "Abbrechen" else "Schließen", onClick = { navigator.back() })
            }
            Box(modifier = Modifier.testTag("layout-save")) {
                SettingsPrimary(text = "Speichern", onClick = { vm.save() }, enabled = state.dirty && !state.blocked && !state.saving)
            }
        }
    }
    // A local copy is needed because a delegated property cannot be smart-cast, so leave would
    // stay nullable inside the if.
    val leave = pendingLeave
    if (leave != null) {
        // Confirm clears the pending callback and then runs it. Dismiss only clears it, so the
        // user stays on the screen with the draft kept.
        ConfirmDialog(title = "Änderungen verwerfen?", message = "Ihre Änderungen am Layout sind noch nicht gespeichert. Wenn Sie jetzt gehen, gehen sie verloren.", confirmLabel = "Verwerfen", cancelLabel = "Weiter bearbeiten", onConfirm = { leaveWithoutSaving(leave, pendingLeaveState) }, onDismiss = { pendingLeave = null })
    }
}

/**
 * Square 32 dp icon button without visible text. The translated label is used only as content
 * description, and when disabled the icon is tinted faint and rdClickable gets enabled = false.
 */
@Composable
private fun IconAction(
    icon: String,
    label: String,
    tag: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    val colors = RdTheme.colors
    Box(
        modifier = Modifier
            .testTag(tag)
            .size(32.dp)
            .background(colors.surface, RoundedCornerShape(7.dp))
            .border(BorderStroke(1.dp, colors.borderControl), RoundedCornerShape(7.dp))
            .rdClickable(
                enabled = enabled,
                contentDescription = tr(label),
                shape = RoundedCornerShape(7.dp),
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            name = icon,
            size = 18.dp,
            tint = if (enabled) colors.ink else colors.faint
        )
    }
}
/**
 * BoxWithConstraints gives the content its maximum width and height for scaling the page. The
 * focus requester is remembered here so the same instance serves the page's focus and every block
 * overlay.
 */
@Composable
private fun PageCanvas(
    state: PdfLayoutEditorState,
    vm: PdfLayoutEditorViewModel
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    val focus = remember { FocusRequester() }
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter
    ) {
        PageCanvasContent(colors, focus, vm, state, typography, this@BoxWithConstraints)
    }
}
/** Handles arrow-key nudging, undo/redo and Escape on the canvas; returns whether the key was consumed. */
internal fun canvasKey(
    event: KeyEvent,
    vm: PdfLayoutEditorViewModel
): Boolean {
    // Only KeyDown acts, so a single press does not fire a second time on KeyUp.
    if (event.type != KeyEventType.KeyDown) return false
    val fine = event.isShiftPressed
    // With Shift the step is 5, otherwise 1, which matches the hint text of 1 mm and 5 mm per
    // arrow press.
    val step = if (fine) 5f else 1f
    // Meta and Ctrl are treated alike, so both Cmd and Ctrl work as the modifier.
    val ctrl = event.isMetaPressed || event.isCtrlPressed
    return when {
        // Ctrl+Z undoes and Ctrl+Shift+Z redoes; Ctrl+Y on the next line is a second way to redo.
        ctrl && event.key == Key.Z -> { if (event.isShiftPressed) vm.redo() else vm.undo(); true }
        ctrl && event.key == Key.Y -> { vm.redo(); true }
        // Any other modifier combination stays unconsumed and goes on to outer handlers, so arrows
        // with Ctrl do not nudge.
        ctrl -> false
        event.key == Key.DirectionLeft -> { vm.nudge(-step, 0f); true }
        event.key == Key.DirectionRight -> { vm.nudge(step, 0f); true }
        event.key == Key.DirectionUp -> { vm.nudge(0f, -step); true }
        event.key == Key.DirectionDown -> { vm.nudge(0f, step); true }
        // Escape clears the selection, which also hides the selected block's section in the side
        // panel.
        event.key == Key.Escape -> { vm.select(null); true }
        else -> false
    }
}
/**
 * Draws state.live, the rectangle shown while a block is being changed. Position and size come
 * from millimetres times ppm: with ppm 3 and xMm 20 the offset is 60 px, and a 50 mm width becomes
 * 150 px before it is turned into dp.
 */
@Composable
private fun GhostRect(rect: PdfBlockRect, ppm: Float) {
    val colors = RdTheme.colors
    // ppm is pixels per millimetre, so sizes are converted from pixels to dp
    Box(
        modifier = Modifier
            .offset {
                IntOffset(
                    x = (rect.xMm * ppm).roundToInt(),
                    y = (rect.yMm * ppm).roundToInt()
                )
            }
            .size(
                width = with(LocalDensity.current) { (rect.widthMm * ppm).toDp() },
                height = with(LocalDensity.current) { (rect.heightMm * ppm).toDp() }
            )
            .background(colors.accent.copy(alpha = 0.18f))
            .border(BorderStroke(1.5.dp, colors.accent))
            .testTag("layout-ghost")
    )
}

// Draws one layout block with its selection border, label, resize handles
// and drag gesture.
@Composable
@Suppress("LongParameterList")
private fun BlockOverlay(
    rect: PdfBlockRect,
    state: PdfLayoutEditorState,
    ppm: Float,
    vm: PdfLayoutEditorViewModel,
    requestFocus: () -> Unit,
) {
    val c = RdTheme.colors
    val typography = RdTheme.typography
    // A block counts as selected only when it is exactly state.selected; at most one overlay has
    // the label and the handles.
    val selected = rect.block == state.selected
    // The block's abilities on this page. They key the pointer input and decide whether resize
    // handles appear.
    val caps = LayoutGeometry.caps(rect, state.page)
    // Takes the issues of the current page that name this block on either side. maxByOrNull picks
    // a BLOCKING one if there is any, otherwise the first warning, and gives null when there are
    // none.
    val issueOnThis =
        state.issues
            .filter { it.page == state.page && (it.block == rect.block || it.other == rect.block) }
            .maxByOrNull { if (it.severity == PdfLayoutSeverity.BLOCKING) 1 else 0 }
    // Order of priority: blocking issue red, then warning, then selected accent, then faded accent
    // for plain blocks.
    val border =
        when {
            issueOnThis?.severity == PdfLayoutSeverity.BLOCKING -> c.toneRedFg
            issueOnThis != null -> c.bannerWarnText
            selected -> c.accent
            else -> c.accent.copy(alpha = 0.45f)
        }
    val density = LocalDensity.current
    // Locked or switched-off blocks get no solid border. The dashed Canvas below draws their
    // outline instead.
    val lockedOrHidden = rect.locked || !rect.shown
    // A floor of 14 dp keeps thin blocks visible and clickable. With ppm 4 a block 2 mm high would
    // be 8 px; at density 2 it is raised to 28 px.
    val minPx = with(density) { 14.dp.toPx() }
    val widthPx = (rect.widthMm * ppm).coerceAtLeast(minPx)
    val heightPx = (rect.heightMm * ppm).coerceAtLeast(minPx)

    // Latest ppm and focus callback, read from inside the long-lived gesture.
    val currentPpm = rememberUpdatedState(ppm)
    val onFocus = rememberUpdatedState(requestFocus)
    val label = rect.block.germanName()
    Box(
        modifier =
            Modifier
                .offset { blockOverlayOffset(rect, ppm) }
                .size(with(density) { widthPx.toDp() }, with(density) { heightPx.toDp() })
                .background(if (selected) c.accent.copy(alpha = 0.10f) else Color.Transparent)
                .then(
                    if (lockedOrHidden) {
                        Modifier
                    } else {
                        Modifier.border(
                            BorderStroke(if (selected) 2.dp else 1.dp, border),
                        )
                    },
                ).testTag("layout-block-${rect.block.name}")
                .semantics { blockOverlaySemantics(label, rect) }
                .pointerInput(rect.block, caps) {
                    // awaitEachGesture runs the handler once per gesture. The ppm is passed as a
                    // lambda so each read during the drag sees the latest scale.
                    awaitEachGesture { blockOverlayTapOrDrag(caps, vm, rect.block, blockOverlayOnFocus(onFocus), { blockOverlayPpm(currentPpm) }) }
                },
    ) {
        // The dashed outline is drawn over the whole box, in the same border colour the solid
        // border would use.
        if (lockedOrHidden) {
            // Dashed border for locked / hidden blocks.
            Canvas(Modifier.fillMaxSize()) { blockOverlayBorder(border) }
        }
        // The name label and the resize handles appear only on the selected block.
        if (selected) {
            BasicText(
                text = label,
                modifier =
                    Modifier
                        .align(Alignment.TopStart)
                        .background(border)
                        .padding(horizontal = 4.dp, vertical = 1.dp),
                style = typography.caption.copy(color = Color.White),
            )
            if (caps.resizeWidth) {
                // Right edge always; body also the left edge.
                ResizeHandle(
                    Alignment.CenterEnd,
                    DragMode.RESIZE_RIGHT,
                    "layout-handle-right",
                    border,
                    rect.block,
                    vm,
                    blockOverlayPpm(currentPpm),
                    blockOverlayOnFocus(onFocus),
                )
                // Only BODY gets the extra left handle. Every other block with resizeWidth can
                // only widen to the right.
                if (rect.block == PdfLayoutBlock.BODY) {
                    ResizeHandle(
                        Alignment.CenterStart,
                        DragMode.RESIZE_LEFT,
                        "layout-handle-left",
                        border,
                        rect.block,
                        vm,
                        blockOverlayPpm(currentPpm),
                        blockOverlayOnFocus(onFocus),
                    )
                }
            }
        }
    }
}

// Side panel of the PDF layout editor: the preview, block, page and hints sections,
// and the reset button with its hint.
@Composable
private fun SidePanel(state: PdfLayoutEditorState, vm: PdfLayoutEditorViewModel) {
    // Fixed 330 dp column that scrolls on its own, so a long issue list or an open block section
    // never squeezes the page canvas.
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    Column(
        modifier = Modifier
            .width(330.dp)
            .fillMaxHeight()
            .verticalScroll(rememberScrollState())
            .testTag("layout-panel"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        PanelSection("Vorschau") {
            PreviewSection(state, vm, typography, colors)
        }

        PanelSection("Blöcke") {
            BlockList(state, vm)
        }

        // The block section appears only while a block is selected, titled with its translated
        // German name.
        state.selected?.let { block ->
            PanelSection(tr(block.germanName())) {
                SelectedBlockEntry(block, state, vm)
            }
        }

        PanelSection("Seite") {
            SidePanelFields(state, vm)
        }

        // The "Hinweise" section is left out entirely when there are no issues.
        if (state.issues.isNotEmpty()) {
            PanelSection("Hinweise") {
                SidePanelIssues(state, colors, typography)
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Box(modifier = Modifier.testTag("layout-reset")) {
                SettingsSecondary(
                    if (state.letterhead) "Blöcke auf Standard zurücksetzen" else "Auf Standard zurücksetzen",
                    vm::resetToDefault,
                    // Only enabled while a reset would actually change the draft.
                    enabled = state.draft.normalized() != resetTarget(state.draft, state.letterhead),
                )
            }
            // In letterhead mode the reset keeps the letterhead's print area, and the text says
            // so. Otherwise it resets the text area as well.
            val resetHint = if (state.letterhead) {
                "Setzt Blöcke und Größen auf das Standarddesign zurück. Der Druckbereich Ihres " +
                    "Briefpapiers (Ränder, Beginn und Ende des Inhalts, Rücksendezeile) bleibt; ihn " +
                    "stellen Sie unter Eigenes Briefpapier ein."
            } else {
                "Setzt alle Blöcke, Größen und den Textbereich auf das Standarddesign zurück."
            }
            BasicText(
                resetHint,
                modifier = Modifier.testTag("layout-reset-hint"),
                style = typography.small.copy(color = colors.muted),
            )
        }
    }
}

/**
 * Layout panel as a bordered, titled card (semibold title, card background, border).
 */
@Composable
private fun PanelSection(
    title: String,
    content: @Composable () -> Unit,
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    Column(
        Modifier
            .fillMaxWidth()
            .background(colors.surface, RoundedCornerShape(10.dp))
            .border(BorderStroke(1.dp, colors.borderCard), RoundedCornerShape(10.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        BasicText(
            title,
            style = typography.body.copy(
                color = colors.ink,
                fontWeight = FontWeight.SemiBold,
            ),
        )
        content()
    }
}

/**
 * Small secondary-colored label placed above a control.
 */
@Composable
private fun LabeledControl(
    label: String,
    content: @Composable () -> Unit,
) {
    val colors = RdTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        BasicText(
            label,
            style = RdTheme.typography.small.copy(color = colors.text2),
        )
        content()
    }
}

// Editor panel for the block selected on the page: its position and width fields, and a hint
// about the block.
@Composable
private fun SelectedBlock(
    block: PdfLayoutBlock,
    state: PdfLayoutEditorState,
    vm: PdfLayoutEditorViewModel,
) {
    // Null when the selected block has no rectangle on the current page, for example when it
    // appears only on page 1.
    val rect = state.rect(block)
    if (rect == null) {
        // The block has no rectangle on this page: only a note, no fields.
        BasicText(
            text = if (block == PdfLayoutBlock.FOLD_MARKS) {
                "Die Falzmarken am linken Rand lassen sich nur ein- oder ausschalten."
            } else {
                "Dieser Block steht auf dieser Seite nicht."
            },
            style = RdTheme.typography.small.copy(color = RdTheme.colors.muted),
        )
        return
    }

    // The caps decide which of the three fields are editable: x needs moveX, y needs moveY, width
    // needs resizeWidth.
    val caps = LayoutGeometry.caps(rect, state.page)
    // Three number fields: x, y and width.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        LabeledControl("x (mm)") { SelectedBlockXField(rect, caps, vm, block) }
        LabeledControl("y (mm)") { SelectedBlockYField(rect, caps, vm, block) }
        LabeledControl("Breite (mm)") { SelectedBlockWidthField(rect, caps, vm, block) }
    }

    // The first matching branch wins, so block-specific hints come before the "switched off" case.
    // A hidden LOGO still gets the logo hint, and only blocks without their own hint report being
    // switched off.
    val hint = when {
        block == PdfLayoutBlock.ADDRESS -> "Das Adressfenster ist durch DIN 5008 festgelegt und kann nicht verschoben werden. Im Fenster darf nichts anderes stehen."
        block == PdfLayoutBlock.BODY && state.page == 1 -> "Tabelle und Texte beginnen unterhalb von Titel und Einleitung und enden über der Fußzeile. Links und Breite gelten für alle Seiten."
        block == PdfLayoutBlock.BODY -> "Auf Folgeseiten beginnt die Tabelle hier; die Höhe bis zur Fußzeile ergibt sich daraus."
        block == PdfLayoutBlock.INTRO_TEXT -> "Der Einleitungstext folgt Links und Breite der Tabelle; nur die Höhe lässt sich ändern."
        block == PdfLayoutBlock.PAGE_NUMBER -> "Die Position der Seitenzahl wählen Sie unter \"Seite\"."
        block == PdfLayoutBlock.FOOTER && state.letterhead -> "Auf Ihrem Briefpapier bestimmt der Inhaltsbereich die Lage der Fußzeile."
        block == PdfLayoutBlock.LOGO -> "Das Seitenverhältnis des Logos bleibt erhalten."
        block == PdfLayoutBlock.COMPANY_HEADER -> "Name und Anschrift im Kopf stehen für sich und umbrechen in der gewählten Breite. Ziehen Sie sie nicht unter das Logo."
        !rect.shown -> "Dieser Block ist ausgeschaltet."
        else -> "Mit den Pfeiltasten verschieben Sie den Block um 1 mm, mit Umschalt um 5 mm."
    }
    BasicText(hint, style = RdTheme.typography.caption.copy(color = RdTheme.colors.muted))
}

/**
 * Number field in millimetres that edits a local text buffer and hands a value on only when the
 * user confirms it. The buffer is remembered under shown and tick, so a new model value or a
 * commit replaces typed text with the formatted model value. For example, if shown is "12.5" and
 * the user types "12,54", it parses to 12.54 and fmt gives "12.5", so onCommit is skipped and the
 * field goes back to "12.5".
 */
@Composable
private fun MmInput(
    tag: String,
    valueMm: Float?,
    enabled: Boolean,
    onCommit: (Float) -> Unit,
) {
    // Anzeige mit hoechstens einer Nachkommastelle. Tippen aendert das Modell nicht;
    // uebernommen wird bei Fokusverlust und bei ENTER.
    var tick by remember { mutableIntStateOf(0) }
    // A null value shows an empty field, and committing an empty field parses to nothing and
    // changes nothing.
    val shown = valueMm?.let(::fmt) ?: ""
    val t = remember(shown, tick) { mutableStateOf(shown) }
    fun commit() {
        // A comma is turned into a dot before parsing, so both German and English decimal input
        // work. Text that cannot be parsed is dropped, and the field still resets.
        t.value.replace(',', '.').toFloatOrNull()?.let { if (fmt(it) != shown) onCommit(it) }
        tick++ // Feld resetten (neuer remember-Key)
    }
    RdTextField(
        value = t.value,
        onValueChange = { t.value = it },
        modifier = Modifier
            .width(88.dp)
            .testTag(tag)
            .onFocusChanged { if (!it.isFocused) commit() }
            .onPreviewKeyEvent { ev ->
                if (ev.type == KeyEventType.KeyDown &&
                    (ev.key == Key.Enter || ev.key == Key.NumPadEnter)
                ) { commit(); true } else false
            },
        enabled = enabled,
    )
}

/**
 * Rounds to 0.1 mm and drops the decimal when the value is whole. For example, 12.34 becomes 12.3,
 * shown as "12.3", and 7.96 becomes 8.0, shown as "8". Locale.ROOT always gives a dot, whatever
 * the system locale is.
 */
private fun fmt(v: Float): String {
    // 0,1-mm Raster; ganze Werte ohne Nachkommastelle
    val r = (v * 10f).roundToInt() / 10f
    return if (r == r.roundToInt().toFloat()) r.roundToInt().toString()
    else String.format(Locale.ROOT, "%.1f", r)
}

/**
 * Small accessors that read or write Compose state holders from plain functions outside
 * composition.
 */
private fun pdfLayoutEditorStateOf(stateDelegate: State<PdfLayoutEditorState>): PdfLayoutEditorState = stateDelegate.value

private fun pendingLeaveOf(pendingLeave: MutableState<(() -> Unit)?>): (() -> Unit)? = pendingLeave.value

private fun setPendingLeave(pendingLeave: MutableState<(() -> Unit)?>, function: (() -> Unit)?) {
    pendingLeave.value = function
}

private fun isDirty(dirty: State<Boolean>): Boolean = dirty.value

/**
 * Both read the current value at call time. BlockOverlay calls them from inside its long-lived
 * gesture, so they see values updated after the gesture started.
 */
internal fun blockOverlayPpm(ppmDelegate: State<Float>): Float = ppmDelegate.value

internal fun blockOverlayOnFocus(onFocusDelegate: State<() -> Unit>): () -> Unit = onFocusDelegate.value

private fun mmInputVersion(version: MutableIntState): Int = version.intValue

private fun setMmInputVersion(version: MutableIntState, i: Int) {
    version.intValue = i
}

private fun mmInputText(text: MutableState<String>): String = text.value

private fun setMmInputText(text: MutableState<String>, s: String) {
    text.value = s
}

/**
 * Does the same work as commit() inside MmInput, but on explicit state holders. It parses the
 * buffer with a comma allowed, commits only a value whose formatted form differs from shown, and
 * always bumps the version so the buffer is rebuilt.
 */
private fun commitMmInput(text: MutableState<String>, shown: String, onCommit: (Float) -> Unit, version: MutableIntState) {
    mmInputText(text).replace(',', '.').toFloatOrNull()?.let { if (fmt(it) != shown) onCommit(it) }
    setMmInputVersion(version, mmInputVersion(version) + 1)
}

/**
 * When dirty, stores proceed as the pending leave, which opens the dialog, and returns true. When
 * clean, it returns false and stores nothing.
 */
private fun guardLeave(dirty: State<Boolean>, pendingLeave: MutableState<(() -> Unit)?>, proceed: () -> Unit): Boolean =
    if (isDirty(dirty)) {
        setPendingLeave(pendingLeave, proceed); true
    } else false

/**
 * Installs a guard lambda on the navigator. On dispose it clears leaveGuard only if it still holds
 * this same lambda (checked with ===), so a guard set later by another screen is left in place.
 */
private fun leaveGuardEffect(
    navigator: de.jalletix.app.navigation.Navigator,
    dirty: State<Boolean>,
    pendingLeave: MutableState<(() -> Unit)?>,
    scope: androidx.compose.runtime.DisposableEffectScope,
): androidx.compose.runtime.DisposableEffectResult {
    val guard: (() -> Unit) -> Boolean = { proceed -> guardLeave(dirty, pendingLeave, proceed) }
    navigator.leaveGuard = guard
    return scope.onDispose { if (navigator.leaveGuard === guard) navigator.leaveGuard = null }
}

/**
 * Page 1 gets its own label; every other value counts as the following pages.
 */
private fun pageLabel(it: Int): String = if (it == 1) "Seite 1" else "Folgeseiten"

/**
 * Clears the pending callback before running it, so the dialog closes even when proceed leaves the
 * screen right away.
 */
private fun leaveWithoutSaving(proceed: () -> Unit, pendingLeave: MutableState<(() -> Unit)?>) {
    setPendingLeave(pendingLeave, null)
    proceed()
}

/**
 * Dashed rectangle inset 5 mm from every page edge. With ppm 3 the inset is 15 px on each side, so
 * the rectangle is 30 px smaller than the canvas in both directions.
 */
private fun drawPageBorder(ppm: Float, colors: RdColors, canvas: DrawScope) {
    val m = ppm * 5f
    canvas.drawRect(
        color = colors.borderDashed,
        topLeft = Offset(m, m),
        size = Size(canvas.size.width - m * 2, canvas.size.height - m * 2),
        style = Stroke(1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 6f))),
    )
}

// ─── Sidebar tabs ────────────────────────────────────────────────────────────

enum class PleSidebarTab(val label: String) {
    Elements("Elements"),
    Layers("Layers"),
    Style("Style"),
    Templates("Templates"),
    Preview("Preview"),
}

// ─── Guides ──────────────────────────────────────────────────────────────────

// Draws the vertical and horizontal guide lines across the whole page canvas.
private fun DrawScope.drawPageGuides(
    state: PdfLayoutEditorState,
    ppm: Float,
) {
    state.guides.verticalMm.forEach { mm ->
        val x = mm.toFloat() * ppm
        drawLine(
            color = Color(0xFFE5338F),
            start = Offset(x, 0f),
            end = Offset(x, size.height),
            strokeWidth = 1.5f,
        )
    }
    state.guides.horizontalMm.forEach { mm ->
        val y = mm.toFloat() * ppm
        drawLine(
            color = Color(0xFFE5338F),
            start = Offset(0f, y),
            end = Offset(size.width, y),
            strokeWidth = 1.5f,
        )
    }
}

/**
 * Snaps a top edge to the first horizontal guide, in list order, that lies within 3 mm of the top
 * or bottom edge. The top is checked before the bottom for each guide. For example, yMm 48, height
 * 20 and a guide at 70: the top is 22 mm away and the bottom only 2 mm, so the result is 50. With
 * no guide close enough, yMm comes back unchanged.
 */
private fun snapToGuide(yMm: Float, state: PdfLayoutEditorState, elementHeightMm: Float): Float {
    val bottom = yMm + elementHeightMm
    val threshold = 3.0f
    state.guides.horizontalMm.forEach { guideY ->
        if (abs(yMm - guideY) < threshold) return guideY
        if (abs(bottom - guideY) < threshold) return guideY - elementHeightMm
    }
    return yMm
}

/**
 * Holds one point as x and y.
 */
private data class SnapLine(val x: Float, val y: Float)

// Content of the page canvas: an A4 page (210 x 297 mm) scaled to the available space,
// with the preview image, the block overlays, the ghost rectangle and the guides.
@Composable
private fun PageCanvasContent(
    colors: RdColors,
    focus: FocusRequester,
    vm: PdfLayoutEditorViewModel,
    state: PdfLayoutEditorState,
    typography: RdTypography,
    scope: BoxWithConstraintsScope,
) {
    /**
     * The scale is the smaller of width/210 and height/297 in dp per millimetre, with a floor of
     * 0.5. For example, 630 × 594 dp gives 3.0 and 2.0, so the scale is 2 and the page is 420 ×
     * 594 dp.
     */
    val dpPerMm = min(scope.maxWidth.value / 210f, scope.maxHeight.value / 297f).coerceAtLeast(0.5f)
    Box(
        modifier = Modifier
            .width((210f * dpPerMm).dp)
            .height((297f * dpPerMm).dp)
            .background(Color.White)
            .border(BorderStroke(1.dp, colors.borderCard))
            .testTag("layout-page")
            .focusRequester(focus)
            .focusable()
            .onKeyEvent(remember(vm) { PageCanvasKeyHandler(vm) })
            .pointerInput(
                Unit,
                remember(vm) {
                    // A tap on the page background takes keyboard focus for arrow-key nudging and
                    // clears the selection. Taps on a block overlay are handled by that overlay's
                    // own pointer input.
                    PointerInputEventHandler {
                        detectTapGestures(onTap = {
                            focus.requestFocus()
                            vm.select(null)
                        })
                    }
                },
            ),
    ) {
        // Pixels per millimetre on the page.
        val ppm = with(LocalDensity.current) { dpPerMm.dp.toPx() }
        // Preview images are indexed from zero, so page 2 reads index 1. A missing entry shows a
        // text instead of the image.
        val image = state.images.getOrNull(state.page - 1)
        if (image != null) {
            Image(
                image,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds,
            )
        } else {
            BasicText(
                if (state.loaded && state.page == 2) "Dieses Beispiel hat nur eine Seite." else "Vorschau wird erstellt\u2026",
                Modifier.align(Alignment.Center),
                typography.small.copy(color = colors.muted),
            )
        }
        // The dashed margin is drawn above the preview image but below the block overlays.
        Canvas(Modifier.fillMaxSize()) { drawPageBorder(ppm, colors, this) }
        // Children composed later lie on top and receive pointer events first, so the comparator's
        // order decides which overlapping block is drawn above and hit by a click.
        state.rects.sortedWith(PdfBlockRectAreaDescending()).forEach { rect ->
            BlockOverlay(rect, state, ppm, vm, remember { { focus.requestFocus() } })
        }
        // The live rectangle is composed after all overlays, so it shows above them while a block
        // is being changed.
        state.live?.let { GhostRect(it, ppm) }
        // Guides are composed last and so lie above everything else; the canvas is skipped when
        // there are no guides.
        if (!state.guides.isEmpty) {
            Canvas(Modifier.fillMaxSize().testTag("layout-guides")) { drawPageGuides(state, ppm) }
        }
    }
}

/**
 * The same millimetre-to-pixel offset as blockOverlayOffset, rounded to whole pixels.
 */
private fun Density.ghostRectOffset(rect: PdfBlockRect, ppm: Float): IntOffset =
    IntOffset((rect.xMm * ppm).roundToInt(), (rect.yMm * ppm).roundToInt())

// Lage des Block-Rahmens auf der Vorschau: Millimeter × Pixel pro Millimeter.
private fun Density.blockOverlayOffset(rect: PdfBlockRect, ppm: Float): IntOffset =
    IntOffset((rect.xMm * ppm).roundToInt(), (rect.yMm * ppm).roundToInt())

/**
 * Screen readers get the translated block name plus the formatted position and width, for example
 * "x 20 mm, y 45.5 mm, 80 mm".
 */
private fun SemanticsPropertyReceiver.blockOverlaySemantics(name: String, rect: PdfBlockRect) {
    contentDescription = tr(name)
    stateDescription = "x ${fmt(rect.xMm)} mm, y ${fmt(rect.yMm)} mm, ${fmt(rect.widthMm)} mm"
}

// Gestrichelter Rahmen um den Block.
private fun DrawScope.blockOverlayBorder(border: Color) {
    drawRect(border, style = Stroke(width = 2f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 7f))))
}

@Composable
private fun PreviewSection(
    state: PdfLayoutEditorState, vm: PdfLayoutEditorViewModel,
    type: RdTypography, colors: RdColors,
) {
    // If previewId matches no choice, the first choice is shown as selected.
    val choices = state.choices; val sel = choices.firstOrNull { it.id == state.previewId } ?: choices.first()
    RdDropdown(sel, choices, { vm.choosePreview(it.id) },
        { tr(it.label) }, Modifier.testTag("layout-preview-choice"), "Vorschau mit echter Rechnung")
    BasicText("Wählen Sie eine ausgestellte Rechnung, um das Layout mit echten Daten zu prüfen. Sie wird nur angezeigt und nicht verändert.",
        style = type.caption.copy(color = colors.muted))
}

@Composable
private fun BlockList(state: PdfLayoutEditorState, vm: PdfLayoutEditorViewModel) {
    // One row per entry of LIST_BLOCKS, always in that fixed order, whatever page is shown.
    LIST_BLOCKS.forEach { b -> BlockRow(b, state, vm) }
}

@Composable
private fun SelectedBlockEntry(b: PdfLayoutBlock, state: PdfLayoutEditorState, vm: PdfLayoutEditorViewModel) {
    SelectedBlock(b, state, vm)
}

@Composable
private fun AddressFormSection(state: PdfLayoutEditorState, vm: PdfLayoutEditorViewModel) {
    // FORM_B is labelled "Form B", and every other entry is labelled "Form A".
    SegmentedControl(PdfAddressForm.entries, state.draft.addressForm, vm::setAddressForm, { if (it == PdfAddressForm.FORM_B) "Form B" else "Form A" }, Modifier.testTag("layout-address-form"))
}

@Composable
private fun PageNumberSection(state: PdfLayoutEditorState, vm: PdfLayoutEditorViewModel) {
    // The when covers all three positions with no else branch, so a new enum entry would stop this
    // from compiling until it gets a label.
    SegmentedControl(PdfPageNumberPosition.entries, state.draft.pageNumberPosition, vm::setPageNumberPosition, { when (it) { PdfPageNumberPosition.TOP_RIGHT -> "Oben"; PdfPageNumberPosition.BOTTOM_CENTER -> "Unten"; PdfPageNumberPosition.FOOTER_RIGHT -> "Fußzeile" } }, Modifier.testTag("layout-pagenumber-position"))
}

@Composable
private fun SidePanelFields(state: PdfLayoutEditorState, vm: PdfLayoutEditorViewModel) {
    // The address form and page number controls are always shown. The end-of-content field appears
    // only in letterhead mode.
    LabeledControl("Adressfenster (DIN 5008)") { AddressFormSection(state, vm) }
    LabeledControl("Seitenzahl") { PageNumberSection(state, vm) }
    if (state.letterhead) {
        // Without an explicit value, the content ends at the bottom edge of the body block.
        val bottom = state.rect(PdfLayoutBlock.BODY)?.let { it.yMm + it.heightMm }
        LabeledControl("Inhalt endet bei (mm)") {
            MmInput(
                tag = "layout-field-bottom",
                valueMm = state.draft.bottomMm ?: bottom,
                enabled = true,
                onCommit = remember(vm) { { v: Float -> vm.setBottom(v) } },
            )
        }
    }
}

@Composable
private fun SidePanelIssues(state: PdfLayoutEditorState, colors: RdColors, typography: RdTypography) {
    Column(modifier = Modifier.testTag("layout-issues"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Blocking issues get the red block icon and red text, and others get the warning icon.
        // Issues of page 2 are prefixed with "Folgeseiten:", since page 2 stands for all following
        // pages.
        state.issues.forEach { issue ->
            val blocking = issue.severity == PdfLayoutSeverity.BLOCKING
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                Icon(if (blocking) "block" else "warning", size = 16.dp, tint = if (blocking) colors.toneRedFg else colors.warnIcon)
                BasicText(
                    text = if (issue.page == 2) "Folgeseiten: ${issue.message}" else issue.message,
                    style = typography.small.copy(color = if (blocking) colors.toneRedFg else colors.ink),
                )
            }
        }
    }
}

/**
 * Thin forwarders that pass a block's visibility or its X value straight to the view model.
 */
private fun BlockRowVisibility(vm: PdfLayoutEditorViewModel, block: PdfLayoutBlock, visible: Boolean) { vm.setVisible(block, visible) }
private fun SelectedBlockXCommit(vm: PdfLayoutEditorViewModel, block: PdfLayoutBlock, value: Float) { vm.setField(block, LayoutField.X, value) }

/** A manual field for a block's X in mm, applied through [PdfLayoutEditorViewModel.setField]. */
@Composable
private fun SelectedBlockXField(
    rect: PdfBlockRect,
    caps: LayoutCaps,
    vm: PdfLayoutEditorViewModel,
    block: PdfLayoutBlock,
) {
    MmInput(
        tag = "layout-field-x",
        valueMm = rect.xMm,
        enabled = caps.moveX,
        onCommit = remember(vm, block) { { v: Float -> vm.setField(block, LayoutField.X, v) } },
    )
}

/** A manual field for a block's top edge Y in mm, applied through [PdfLayoutEditorViewModel.setField]. */
@Composable
private fun SelectedBlockYField(
    rect: PdfBlockRect,
    caps: LayoutCaps,
    vm: PdfLayoutEditorViewModel,
    block: PdfLayoutBlock,
) {
    MmInput(
        tag = "layout-field-y",
        valueMm = rect.yMm,
        enabled = caps.moveY,
        onCommit = remember(vm, block) { { v: Float -> vm.setField(block, LayoutField.Y, v) } },
    )
}

/** A manual field for a block's width in mm, applied through [PdfLayoutEditorViewModel.setField]. */
@Composable
private fun SelectedBlockWidthField(
    rect: PdfBlockRect,
    caps: LayoutCaps,
    vm: PdfLayoutEditorViewModel,
    block: PdfLayoutBlock,
) {
    MmInput(
        tag = "layout-field-width",
        valueMm = rect.widthMm,
        enabled = caps.resizeWidth,
        onCommit = remember(vm, block) { { v: Float -> vm.setField(block, LayoutField.WIDTH, v) } },
    )
}

// Commits the buffered text once the field loses focus, if it differs from the shown value.
private fun mmInputFocusChanged(
    shown: String,
    text: MutableState<String>,
    onCommit: (Float) -> Unit,
    version: MutableIntState,
    state: FocusState,
) {
    // Commits only when focus is gone and the buffer differs from shown. Otherwise nothing
    // happens, not even a version bump.
    if (!state.hasFocus && mmInputText(text) != shown) commitMmInput(text, shown, onCommit, version)
}

/**
 * For example, input "-12,5mm" becomes "12,5": the minus sign and the letters are dropped, and
 * anything past six characters is cut off.
 */
private fun mmInputFilter(text: MutableState<String>, input: String) {
    // Keep digits and decimal separators, cap length.
    val clean = input.filter { it.isDigit() || it == '.' || it == ',' }.take(6)
    setMmInputText(text, clean)
}
