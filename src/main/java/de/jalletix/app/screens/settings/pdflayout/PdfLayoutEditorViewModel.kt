package de.jalletix.app.screens.settings.pdflayout

import de.jalletix.model.invoice.PdfBlockPlacement
import de.jalletix.model.invoice.PdfLayout
import de.jalletix.model.invoice.PdfLayoutBlock
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.jalletix.app.screens.settings.SettingsFeedback
import de.jalletix.app.screens.settings.asFeedback
import de.jalletix.app.util.AppDispatchers
import de.jalletix.core.error.Outcome
import de.jalletix.domain.letterpaper.PdfLayoutService
import de.jalletix.domain.sales.LayoutPreview
import de.jalletix.domain.sales.SalesDocument
import de.jalletix.model.invoice.PdfAddressForm
import de.jalletix.model.invoice.PdfPageNumberPosition
import de.jalletix.pdf.PdfBlockRect
import de.jalletix.pdf.PdfLayoutIssue
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer

/**
 * The layout a reset goes back to: the defaults, or with a letterhead the draft's body and page
 * margins plus only the info block's height and the sender line's visibility.
 */
fun resetTarget(draft: PdfLayout, letterhead: Boolean): PdfLayout {
    // Without a letterhead every block placement and margin is dropped.
    if (!letterhead) return PdfLayout()
    val current = draft.normalized()
    return PdfLayout(
        blocks = listOfNotNull(
            current.block(PdfLayoutBlock.INFO_BLOCK).yMm?.let { PdfLayoutBlock.INFO_BLOCK to PdfBlockPlacement(yMm = it) },
            current.block(PdfLayoutBlock.SENDER_LINE).visible?.let {
                // Only a set visibility carries over. A null one stays unset, and defaultShown
                // then hides the sender line under a letterhead.
                PdfLayoutBlock.SENDER_LINE to PdfBlockPlacement(visible = it)
            },
        ).toMap(),
        bodyLeftMm = current.bodyLeftMm,
        bodyWidthMm = current.bodyWidthMm,
        followTopMm = current.followTopMm,
        bottomMm = current.bottomMm,
    ).normalized()
}

/**
 * Editor for the PDF layout. The draft lives beside the saved layout, edits to
 * the draft have their own undo/redo history, and every change schedules a
 * debounced preview render.
 */
internal class PdfLayoutEditorViewModel(
    private val service: PdfLayoutService,
    private val loadDocument: (String) -> SalesDocument? = service::loadDocument,
    private val renderPreview: (PdfLayout, SalesDocument?) -> LayoutPreview =
        { layout, doc -> service.preview(layout, doc) },
    private val saveLayout: (PdfLayout, String?) -> Outcome<List<PdfLayoutIssue>> =
        { layout, previewId -> service.save(layout, previewId) },
) : ViewModel() {

    private val _state = MutableStateFlow(PdfLayoutEditorState())
    val state: StateFlow<PdfLayoutEditorState> = _state.asStateFlow()

    private val undo = ArrayDeque<PdfLayout>()
    private val redo = ArrayDeque<PdfLayout>()

    private var previewJob: Job? = null
    private var choiceJob: Job? = null

    // Document the preview is rendered with; null for the sample invoice.
    @Volatile
    private var previewDoc: SalesDocument? = null

    // Render results are raced, not queued: the newest request always wins.
    private val renderGeneration = AtomicLong()
    private val choiceGeneration = AtomicLong()

    // Drag gesture bookkeeping; snapping always works from the rect the drag
    // began with.
    private var dragBlock: PdfLayoutBlock? = null
    private var dragMode = DragMode.MOVE
    private var dragStart: PdfBlockRect? = null

    init {
        load()
    }

    private fun load() {
        viewModelScope.launch(AppDispatchers.io) {
            // If the saved layout cannot be read, loading stops here and loaded stays false.
            val saved = runCatching { service.current() }.getOrNull() ?: return@launch
            val hasLetterhead = service.letterheadActive()
            // The sample invoice always comes first with a null id. If the candidates fail to
            // load, it is the only choice.
            val choices = listOf(PreviewChoice(null, "Beispielrechnung")) +
                runCatching { service.previewCandidates() }.getOrDefault(emptyList()).map {
                    PreviewChoice(it.id, listOfNotNull(it.number, it.issueDate.toString()).joinToString(" - "))
                }
            _state.update {
                it.copy(saved = saved, draft = saved, letterhead = hasLetterhead, choices = choices, loaded = true)
            }
            schedulePreview(debounceMs = 0)
        }
    }

    // ---- selection and page --------------------------------------------------

    fun select(block: PdfLayoutBlock?) {
        _state.update { it.copy(selected = block) }
    }

    /**
     * Switches page. The selection is kept only if the block has a rect on the
     * new page; any live drag rect and guides are cleared.
     */
    fun setPage(page: Int) {
        _state.update {
            // The rect is looked up on a copy of the state with the new page, so the check runs
            // against the target page rather than the current one.
            val selected = it.selected?.takeIf { block -> it.copy(page = page).rect(block) != null }
            it.copy(page = page, selected = selected, live = null, guides = SnapGuides())
        }
    }

    // ---- dragging and nudging ------------------------------------------------

    /** Capture the rect everything else is measured against. */
    fun beginDrag(block: PdfLayoutBlock, mode: DragMode) {
        val rect = _state.value.rect(block) ?: return
        dragBlock = block
        dragMode = mode
        dragStart = rect
        select(block)
    }

    /**
     * Move the gesture to a cumulative delta. Always relative to [beginDrag], so
     * a long drag cannot accumulate rounding error.
     */
    fun dragBy(dxMm: Float, dyMm: Float) {
        val block = dragBlock ?: return
        val start = dragStart ?: return
        val s = _state.value
        val caps = LayoutGeometry.caps(start, s.page)
        // Only the other visible blocks act as snap targets; the dragged block never snaps to
        // itself.
        val others = s.rects.filter { it.block != block && it.shown }
        val (rect, guides) = when (dragMode) {
            DragMode.MOVE -> LayoutGeometry.snapMove(start, dxMm, dyMm, others, caps)
            DragMode.RESIZE_RIGHT ->
                if (caps.resizeWidth) LayoutGeometry.snapResizeRight(start, dxMm, others, keepAspect = block == PdfLayoutBlock.LOGO)
                else start to SnapGuides()
            DragMode.RESIZE_LEFT ->
                if (caps.resizeWidth) LayoutGeometry.snapResizeLeft(start, dxMm, others)
                else start to SnapGuides()
        }
        _state.update { it.copy(live = rect, guides = guides) }
    }

    /** Commit the live rect as one edit — one undo step per gesture. */
    fun endDrag() {
        val block = dragBlock
        val start = dragStart
        val live = _state.value.live
        // Drag state is cleared first, so a second endDrag without a new beginDrag commits
        // nothing.
        dragBlock = null
        dragStart = null
        _state.update { it.copy(live = null, guides = SnapGuides()) }
        // The edit is measured from the rect the gesture began with, so all intermediate drag
        // positions collapse into one undo step. Nothing is committed if the drag ended without a
        // live rect.
        if (block != null && start != null && live != null) edit(start, live)
    }

    /** Commit a numeric input for one coordinate of [block]. */
    fun setField(block: PdfLayoutBlock, field: LayoutField, valueMm: Float) {
        val current = _state.value.rect(block) ?: return
        val edited = when (field) {
            LayoutField.X -> current.copy(xMm = valueMm)
            LayoutField.Y -> current.copy(yMm = valueMm)
            LayoutField.WIDTH -> current.copy(widthMm = valueMm)
        }
        edit(current, edited)
    }

    /** Nudge the selected block, clamped to the A4 page. */
    fun nudge(dxMm: Float, dyMm: Float) {
        val s = _state.value
        val block = s.selected ?: return
        val current = s.rect(block) ?: return
        val caps = LayoutGeometry.caps(current, s.page)
        // The clamp keeps the whole block on the 210 × 297 mm page. For example, a block 50 mm
        // wide at x = 155 nudged by +10 stops at x = 160.
        val edited = current.copy(
            xMm = if (caps.moveX) (current.xMm + dxMm).coerceIn(0f, 210f - current.widthMm) else current.xMm,
            yMm = if (caps.moveY) (current.yMm + dyMm).coerceIn(0f, 297f - current.heightMm) else current.yMm,
        )
        edit(current, edited)
    }

    private fun edit(before: PdfBlockRect, after: PdfBlockRect) {
        val s = _state.value
        val next = LayoutGeometry.apply(s.draft, before, after, s.page)
        // An edit that leaves the draft unchanged, such as a clamped nudge at the page edge, adds
        // no undo step.
        if (next != s.draft) commit(next)
    }

    // ---- options and toggles -------------------------------------------------

    /**
     * Show or hide a block. With letterhead paper active, logo and footer are
     * left as they are; a value equal to the block's default is stored as null.
     */
    fun setVisible(block: PdfLayoutBlock, visible: Boolean) {
        val s = _state.value
        if (!block.placeable || block.alwaysVisible) return
        if (s.letterhead && (block == PdfLayoutBlock.LOGO || block == PdfLayoutBlock.FOOTER)) return

        val placement = s.draft.block(block)
        // A value equal to the block's default is stored as null, so toggling a block back to its
        // default restores the same draft as before.
        val next = if (visible == s.defaultShown(block)) null else visible
        if (placement.visible == next) return
        commit(s.draft.with(block, placement.copy(visible = next)).normalized())
    }

    fun setPageNumberPosition(position: PdfPageNumberPosition) {
        val draft = _state.value.draft
        if (draft.pageNumberPosition != position) commit(draft.copy(pageNumberPosition = position))
    }

    fun setAddressForm(form: PdfAddressForm) {
        val draft = _state.value.draft
        if (draft.addressForm != form) commit(draft.copy(addressForm = form))
    }

    fun setBottom(valueMm: Float) {
        val draft = _state.value.draft
        val next = draft.copy(bottomMm = valueMm).normalized()
        if (next != draft) commit(next)
    }

    /** Back to the default layout for the current letterhead setting. */
    fun resetToDefault() {
        val draft = _state.value.draft
        val fresh = resetTarget(draft, _state.value.letterhead)
        // The comparison uses the normalized draft, so a reset that would only change
        // normalization adds no undo step.
        if (draft.normalized() != fresh) commit(fresh)
    }

    // ---- undo and redo -------------------------------------------------------

    private fun commit(next: PdfLayout) {
        val s = _state.value
        undo.addLast(s.draft)
        // Once more than 100 steps are stored, the oldest one is dropped.
        if (undo.size > UNDO_LIMIT) undo.removeFirst()
        // Any new edit discards the redo branch.
        redo.clear()
        apply(next, s)
    }

    fun undo() {
        val previous = undo.removeLastOrNull() ?: return
        redo.addLast(_state.value.draft)
        apply(previous, _state.value)
    }

    fun redo() {
        val next = redo.removeLastOrNull() ?: return
        undo.addLast(_state.value.draft)
        apply(next, _state.value)
    }

    private fun apply(next: PdfLayout, before: PdfLayoutEditorState) {
        _state.update {
            it.copy(
                draft = next,
                // Patch the measured rects so they follow the draft until the
                // next render re-measures them.
                first = LayoutGeometry.patch(it.first, before.draft, next, page = 1),
                follow = LayoutGeometry.patch(it.follow, before.draft, next, page = 2),
                canUndo = undo.isNotEmpty(),
                canRedo = redo.isNotEmpty(),
                feedback = null,
            )
        }
        schedulePreview()
    }

    // ---- preview -------------------------------------------------------------

    fun choosePreview(id: String?) {
        choiceJob?.cancel()
        val generation = choiceGeneration.incrementAndGet()
        choiceJob = viewModelScope.launch(AppDispatchers.io) {
            val document = id?.let { runCatching { loadDocument(it) }.getOrNull() }
            // Cancelling the previous job does not interrupt a load that is already running, so
            // this generation check keeps a slow earlier load from overwriting a newer choice.
            if (generation != choiceGeneration.get() || !isActive) return@launch
            previewDoc = document
            _state.update { it.copy(previewId = document?.id) }
            schedulePreview(debounceMs = 0)
        }
    }

    private fun schedulePreview(debounceMs: Long = PREVIEW_DEBOUNCE_MS) {
        previewJob?.cancel()
        // The generation is bumped before launching, so any render still running from an earlier
        // request becomes stale right away, even if it finishes after this one starts.
        val generation = renderGeneration.incrementAndGet()
        previewJob = viewModelScope.launch(AppDispatchers.io) {
            if (debounceMs > 0) delay(debounceMs)
            if (!isActive) return@launch
            renderNow(generation)
        }
    }

    private suspend fun renderNow(generation: Long) {
        val layout = _state.value.draft
        val document = previewDoc
        val rendered = runCatching {
            val preview = renderPreview(layout, document)
            val pages = Loader.loadPDF(preview.pdf).use { pdf ->
                val renderer = PDFRenderer(pdf)
                (0 until minOf(2, pdf.numberOfPages)).map { index ->
                    renderer.renderImageWithDPI(index, RENDER_DPI).toComposeImageBitmap()
                }
            }
            preview to pages
        }

        rendered.fold(
            onSuccess = { (preview, pages) ->
                // A newer render, another draft or another document has
                // superseded this one; a stale image must never paint over it.
                if (generation != renderGeneration.get() || _state.value.draft != layout || previewDoc !== document) {
                    return
                }
                _state.update {
                    it.copy(
                        first = preview.measure.first,
                        follow = preview.measure.follow,
                        pageCount = preview.measure.pageCount,
                        notes = preview.measure.notes,
                        issues = preview.issues,
                        images = pages,
                    )
                }
            },
            onFailure = {
                if (generation != renderGeneration.get()) return
                _state.update {
                    it.copy(feedback = SettingsFeedback("Die Vorschau konnte nicht erstellt werden.", error = true))
                }
            },
        )
    }

    // ---- save ----------------------------------------------------------------

    /** Persists the normalized draft. */
    fun save(onSaved: () -> Unit = {}) {
        // The layout is captured before the coroutine starts, so edits made while saving are not
        // included in this save.
        val layout = _state.value.draft.normalized()
        _state.update { it.copy(saving = true, feedback = null) }
        viewModelScope.launch(AppDispatchers.io) {
            // The preview id is read when the coroutine runs, not when save was called.
            when (val result = saveLayout(layout, _state.value.previewId)) {
                is Outcome.Success -> {
                    val issues = result.value
                    _state.update {
                        it.copy(
                            saving = false,
                            // The saved layout now matches the draft.
                            saved = layout,
                            feedback = SettingsFeedback(
                                if (issues.isEmpty()) "Layout gespeichert."
                                else "Layout gespeichert. Bitte die Hinweise prüfen.",
                            ),
                        )
                    }
                    onSaved()
                }
                is Outcome.Failure -> _state.update {
                    it.copy(saving = false, feedback = result.error.asFeedback())
                }
            }
        }
    }

    private companion object {
        const val UNDO_LIMIT = 100
        /**
         * Each new edit restarts this 300 ms wait, so a burst of edits renders only once.
         */
        const val PREVIEW_DEBOUNCE_MS = 300L
        /**
         * At 110 dpi an A4 page renders at about 909 × 1286 px.
         */
        const val RENDER_DPI = 110f
    }
}
