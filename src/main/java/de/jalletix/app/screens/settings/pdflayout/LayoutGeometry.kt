/*
 * Converts drag and resize gestures on an A4 page, measured in millimetres, into block rectangles
 * and layout changes for the layout editor. caps decides which movements a block allows on a given
 * page. snapMove, snapResizeRight and snapResizeLeft compute a candidate rectangle while dragging.
 * Each snaps to page guides or to other blocks' edges within SNAP_MM, otherwise rounds to whole
 * millimetres, and also returns the guide lines that were hit. When the gesture ends, apply writes
 * the final rectangle into a normalized PdfLayout. patch then copies the new layout back into the
 * existing rectangle list, touching only the blocks whose stored values changed.
 */
package de.jalletix.app.screens.settings.pdflayout

import de.jalletix.model.invoice.PdfBlockPlacement
import de.jalletix.model.invoice.PdfLayout
import de.jalletix.model.invoice.PdfLayoutBlock
import de.jalletix.pdf.PdfBlockRect
import kotlin.math.abs
import kotlin.math.roundToInt

/** Geometrie des DIN-A4-Bogens (mm) für den Layout-Editor. */
internal object LayoutGeometry {
    /**
     * These dimensions are the clamp limits in snapMove and snapResizeRight, so x stays within
     * 0..210 and y within 0..297.
     */
    const val PAGE_W: Float = 210f
    const val PAGE_H: Float = 297f

    /** Magnet-Fangbereich (mm) — wie nah ein Block einer Fanglinie kommen muss, um einzurasten. */
    const val SNAP_MM: Float = 1.5f

    /** Welche Bewegungen dieser Block auf dieser Seite erlaubt; gesperrte oder
     *  ausgeblendete Blöcke bleiben fest. */
    fun caps(rect: PdfBlockRect, page: Int): LayoutCaps {
        // Locked or hidden blocks get the argument-less LayoutCaps, which is the same value
        // returned for blocks that have no case below.
        if (rect.locked || !rect.shown) return LayoutCaps()
        // Page 1 gets its own rules and every other page number falls to the else branch, whereas
        // apply and patch test for page == 2 specifically.
        return if (page == 1) {
            when (rect.block) {
                PdfLayoutBlock.LOGO, PdfLayoutBlock.COMPANY_HEADER, PdfLayoutBlock.INFO_BLOCK ->
                    LayoutCaps(moveX = true, moveY = true, resizeWidth = rect.resizable)
                PdfLayoutBlock.FOOTER ->
                    LayoutCaps(moveX = true, moveY = true, resizeWidth = rect.resizable)
                PdfLayoutBlock.SENDER_LINE, PdfLayoutBlock.TITLE ->
                    LayoutCaps(moveX = true, moveY = true)
                // INTRO_TEXT can only be moved vertically.
                PdfLayoutBlock.INTRO_TEXT -> LayoutCaps(moveY = true)
                // On page 1 BODY can shift sideways and change width, but its top is fixed; only
                // other pages also allow moveY.
                PdfLayoutBlock.BODY -> LayoutCaps(moveX = true, resizeWidth = true)
                else -> LayoutCaps()
            }
        } else {
            when (rect.block) {
                PdfLayoutBlock.BODY -> LayoutCaps(moveX = true, moveY = true, resizeWidth = true)
                else -> LayoutCaps()
            }
        }
    }

    // ---------------------------------------------------------------- Magnet

    /** Fanglinien: Seitenränder und Seitenmitte sowie Kanten und Mitten der übrigen Blöcke. */
    private fun xTargets(others: List<PdfBlockRect>): List<Float> =
        listOf(5f, 105f, 205f) + others.flatMap { listOf(it.xMm, it.xMm + it.widthMm / 2, it.rightMm) }

    /**
     * 148.5 is half of PAGE_H, just as 105 is half of PAGE_W. The values 5 and 292 lie 5 mm inside
     * the top and bottom page edges.
     */
    private fun yTargets(others: List<PdfBlockRect>): List<Float> =
        listOf(5f, 148.5f, 292f) + others.flatMap { listOf(it.yMm, it.yMm + it.heightMm / 2, it.bottomMm) }

    /** Nächster Treffer innerhalb der Fangzone → (delta, ziel). */
    private fun nearest(edges: List<Float>, targets: List<Float>): Pair<Float, Float>? {
        // A null result means no edge came within SNAP_MM of any target.
        var best: Pair<Float, Float>? = null
        for (e in edges) for (t in targets) {
            val d = t - e
            if (abs(d) > SNAP_MM) continue
            // A later pair replaces the current best only if it is at least 1e-4 closer, so ties
            // keep the pair found first. For example, with edges 10.8/50.8/90.8 and targets 10 and
            // 91, target 10 gives -0.8, then target 91 gives 0.2 and wins, returning (0.2, 91).
            if (best == null || abs(d) < abs(best.first) - 1e-4f) best = d to t
        }
        return best
    }

    /**
     * roundToInt sends halves upward, so 12.5 becomes 13 and 12.4 becomes 12.
     */
    private fun round1(v: Float): Float = v.roundToInt().toFloat()

    // ---------------------------------------------------------------- Drag

    /** Verschiebung mit Magnet; ohne Treffer wird auf ganze mm gerundet. */
    fun snapMove(
        rect: PdfBlockRect, dxMm: Float, dyMm: Float,
        others: List<PdfBlockRect>, caps: LayoutCaps,
    ): Pair<PdfBlockRect, SnapGuides> {
        var x = rect.xMm
        var y = rect.yMm
        val vertical = mutableListOf<Float>()
        val horizontal = mutableListOf<Float>()
        if (caps.moveX) {
            // coerceAtLeast(0f) handles blocks wider than the page, where the upper bound would be
            // negative and coerceIn would throw because min exceeds max.
            val raw = (rect.xMm + dxMm).coerceIn(0f, (PAGE_W - rect.widthMm).coerceAtLeast(0f))
            // The left edge, the centre and the right edge are all tested. On a hit the whole
            // block shifts by the delta, so whichever edge matched lands exactly on the target.
            val hit = nearest(listOf(raw, raw + rect.widthMm / 2, raw + rect.widthMm), xTargets(others))
            if (hit != null) { x = raw + hit.first; vertical.add(hit.second) } else x = round1(raw)
        }
        if (caps.moveY) {
            val raw = (rect.yMm + dyMm).coerceIn(0f, (PAGE_H - rect.heightMm).coerceAtLeast(0f))
            val hit = nearest(listOf(raw, raw + rect.heightMm / 2, raw + rect.heightMm), yTargets(others))
            if (hit != null) { y = raw + hit.first; horizontal.add(hit.second) } else y = round1(raw)
        }
        // An axis that caps does not allow keeps the rectangle's original coordinate.
        return rect.copy(xMm = x, yMm = y) to SnapGuides(vertical, horizontal)
    }

    /** Rechter Rand mit Magnet. Bei [keepAspect] skaliert die Höhe mit. */
    fun snapResizeRight(
        rect: PdfBlockRect, dxMm: Float, others: List<PdfBlockRect>, keepAspect: Boolean,
    ): Pair<PdfBlockRect, SnapGuides> {
        // The right edge stays at least 1 mm to the right of the left edge and never goes past the
        // page width.
        val raw = (rect.rightMm + dxMm).coerceIn(rect.xMm + 1f, PAGE_W)
        val hit = nearest(listOf(raw), xTargets(others))
        val right = if (hit != null) raw + hit.first else round1(raw)
        val width = (right - rect.xMm).coerceAtLeast(1f)
        // With keepAspect the height scales by the width ratio, so a 40×20 block dragged to width
        // 60 becomes 60×30. A zero original width leaves the height unchanged.
        val height = if (keepAspect && rect.widthMm > 0f) rect.heightMm * width / rect.widthMm else rect.heightMm
        return rect.copy(widthMm = width, heightMm = height) to
            SnapGuides(listOfNotNull(hit?.second))
    }

    /** Linker Rand mit Magnet; der rechte Rand bleibt stehen. */
    fun snapResizeLeft(
        rect: PdfBlockRect, dxMm: Float, others: List<PdfBlockRect>,
    ): Pair<PdfBlockRect, SnapGuides> {
        // The left edge stays at least 1 mm to the left of the fixed right edge.
        val raw = (rect.xMm + dxMm).coerceIn(0f, rect.rightMm - 1f)
        val hit = nearest(listOf(raw), xTargets(others))
        val left = if (hit != null) raw + hit.first else round1(raw)
        return rect.copy(
            xMm = left,
            widthMm = (rect.rightMm - left).coerceAtLeast(1f),
        ) to SnapGuides(listOfNotNull(hit?.second))
    }

    // ---------------------------------------------------------------- Commit

    /** Wandelt eine Rechteck-Bewegung in ein neues [PdfLayout] und normalisiert es.
     *  BODY übernimmt x/Breite und auf Folgeseiten die Oberkante; andere platzierbare
     *  Blöcke speichern ihre Platzierung. */
    fun apply(layout: PdfLayout, before: PdfBlockRect, after: PdfBlockRect, page: Int): PdfLayout {
        // Differences of 0.01 mm or less count as no change, so an unchanged gesture returns the
        // very same layout instance.
        val moved = abs(after.xMm - before.xMm) > 0.01f
        val lowered = abs(after.yMm - before.yMm) > 0.01f
        val resized = abs(after.widthMm - before.widthMm) > 0.01f
        if (!moved && !lowered && !resized) return layout
        // The caps of the starting rectangle filter which of the detected changes are actually
        // stored.
        val caps = caps(before, page)
        return when (before.block) {
            // Left and width are stored together as soon as either of them changed.
            PdfLayoutBlock.BODY -> layout.copy(
                bodyLeftMm = if (moved || resized) after.xMm else layout.bodyLeftMm,
                bodyWidthMm = if (moved || resized) after.widthMm else layout.bodyWidthMm,
                // Die Oberkante wird nur auf Folgeseiten übernommen.
                followTopMm = if (lowered && page == 2 && caps.moveY) after.yMm else layout.followTopMm,
            ).normalized()
            else -> if (!before.block.placeable) return layout else {
                // Placement fields that were not changed, or not permitted by caps, keep their
                // stored value.
                val p = layout.block(before.block)
                val placed = PdfBlockPlacement(
                    xMm = if (moved && caps.moveX) after.xMm else p.xMm,
                    // yMm speichern wir als Y des Ankers; patch rechnet den Versatz wieder heraus.
                    yMm = if (lowered && caps.moveY) after.yMm + after.anchorOffsetMm else p.yMm,
                    widthMm = if (resized && caps.resizeWidth) after.widthMm else p.widthMm,
                    visible = p.visible,
                )
                layout.with(before.block, placed).normalized()
            }
        }
    }

    /** Patcht ein aktualisiertes [PdfLayout] in die Rechteck-Liste, ohne
     *  jedes Rechteck neu zu rechnen — unveränderte Blöcke bleiben, wie sie sind. */
    fun patch(rects: List<PdfBlockRect>, old: PdfLayout, new: PdfLayout, page: Int): List<PdfBlockRect> =
        rects.map { rect ->
            when {
                // bodyLeftMm and bodyWidthMm may be null, in which case the rectangle's current
                // value stays.
                rect.block == PdfLayoutBlock.BODY -> {
                    val left = new.bodyLeftMm
                    val width = new.bodyWidthMm
                    // A new top is applied only on page 2 and only when followTopMm actually
                    // changed.
                    val top = if (page == 2 && old.followTopMm != new.followTopMm) new.followTopMm else null
                    // Unchanged BODY values return the same rectangle instance.
                    if (old.bodyLeftMm == left && old.bodyWidthMm == width && top == null) rect
                    else rect.copy(
                        xMm = left ?: rect.xMm,
                        yMm = top ?: rect.yMm,
                        widthMm = width ?: rect.widthMm,
                    )
                }
                // Platzierbare Blöcke mit geänderter Platzierung übernehmen ihre neue Lage.
                rect.block.placeable && old.block(rect.block) != new.block(rect.block) -> {
                    val p = new.block(rect.block)
                    rect.copy(
                        xMm = p.xMm ?: rect.xMm,
                        yMm = p.yMm?.minus(rect.anchorOffsetMm) ?: rect.yMm,
                        widthMm = p.widthMm ?: rect.widthMm,
                        shown = p.visible ?: rect.shown,
                    )
                }
                else -> rect
            }
        }
}
