package de.jalletix.app.screens.settings.pdflayout

import androidx.compose.ui.graphics.ImageBitmap
import de.jalletix.app.screens.settings.SettingsFeedback
import de.jalletix.model.invoice.PdfLayout
import de.jalletix.model.invoice.PdfLayoutBlock
import de.jalletix.pdf.PdfBlockRect
import de.jalletix.pdf.PdfLayoutIssue
import de.jalletix.pdf.PdfLayoutSeverity

/** Everything the layout editor shows, in one immutable snapshot. */
internal data class PdfLayoutEditorState(
    val loaded: Boolean = false,
    val saved: PdfLayout = PdfLayout(),
    val draft: PdfLayout = PdfLayout(),
    val page: Int = 1,
    val selected: PdfLayoutBlock? = null,
    /** Block rects of the first page. */
    val first: List<PdfBlockRect> = emptyList(),
    /** Block rects of the follow pages. */
    val follow: List<PdfBlockRect> = emptyList(),
    val pageCount: Int = 1,
    val notes: List<String> = emptyList(),
    val issues: List<PdfLayoutIssue> = emptyList(),
    val images: List<ImageBitmap> = emptyList(),
    /** Whether the template has its own letterhead. */
    val letterhead: Boolean = false,
    val live: PdfBlockRect? = null,
    val guides: SnapGuides = SnapGuides(),
    val canUndo: Boolean = false,
    val canRedo: Boolean = false,
    val choices: List<PreviewChoice> = listOf(PreviewChoice(null, SAMPLE_LABEL)),
    /** Null means the sample invoice. */
    val previewId: String? = null,
    val saving: Boolean = false,
    val feedback: SettingsFeedback? = null,
) {
    /**
     * Both sides are normalized, so two layouts that are equal once normalized do not count as
     * unsaved changes.
     */
    val dirty: Boolean get() = draft.normalized() != saved.normalized()
    /**
     * One blocking issue is enough to block; issues of any other severity never do.
     */
    val blocked: Boolean get() = issues.any { it.severity == PdfLayoutSeverity.BLOCKING }

    /**
     * Every page other than 1 uses the follow rects, so pages 2 and 5 show the same positions.
     */
    val rects: List<PdfBlockRect> get() = if (page == 1) first else follow

    /**
     * Null when the block has no rect on this page; shown() then falls back to the draft and the
     * default.
     */
    fun rect(block: PdfLayoutBlock): PdfBlockRect? = rects.firstOrNull { it.block == block }

    /**
     * Whether a block is drawn: taken from its rect on the current page if there is one,
     * else from the draft's visibility, else from the default.
     */
    fun shown(block: PdfLayoutBlock): Boolean = rect(block)?.shown ?: (draft.block(block).visible ?: defaultShown(block))

    /** Blocks are shown by default, except the sender line on a template with a letterhead. */
    fun defaultShown(block: PdfLayoutBlock): Boolean =
        block != PdfLayoutBlock.SENDER_LINE || !letterhead

    companion object {
        const val SAMPLE_LABEL: String = "Beispielrechnung"
    }
}
