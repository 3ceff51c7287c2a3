package de.jalletix.domain.letterpaper

import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.model.invoice.PdfLayout
import de.jalletix.model.invoice.PdfLayoutBlock
import de.jalletix.pdf.PdfContentArea
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Speichert & lädt das [PdfLayout] je Firma; löst den effektiv gültigen Satz samt Altdaten-Migration auf. */
object PdfLayoutStore {
    /**
     * Unknown keys are ignored on reading, and defaults are not written, so the stored JSON holds
     * only values that differ from the defaults.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }

    /** Das explizit gespeicherte Layout der Firma, oder null (auch bei unlesbarem JSON). */
    fun row(db: JalleTixDatabase, companyId: String): PdfLayout? =
        db.pdflayoutQueries.selectCompanyPdfLayout(companyId).executeAsOneOrNull()
            ?.let {
                // Unreadable JSON yields null rather than throwing, so effective() falls back to
                // legacy data or the default.
                runCatching { json.decodeFromString<PdfLayout>(it).normalized() }
                    .getOrNull()
            }

    /** Layout speichern (Text-JSON). */
    fun write(db: JalleTixDatabase, companyId: String, layout: PdfLayout) {
        db.pdflayoutQueries.upsertCompanyPdfLayout(companyId, json.encodeToString(layout.normalized()))
    }

    /**
     * Das für die Ausgabe gültige Layout einer Firma:
     * 1. gespeichertes Layout (Editor/JSON), sonst
     * 2. Migration aus §4-Briefbogen + §5-Rückanschrift (Altdaten), sonst
     * 3. reines Standardlayout.
     */
    fun effective(db: JalleTixDatabase, companyId: String): PdfLayout {
        row(db, companyId)?.let { return it }
        val legacy = db.letterpaperQueries.selectCompanyLetterpaper(companyId).executeAsOneOrNull()
        // Legacy data is migrated only when a first-page file exists. The result is not stored, so
        // it is rebuilt on every call until write() saves a layout.
        if (legacy != null && legacy.first_file != null) {
            // Altdaten gleich in den gültigen Druckbereich zwängen.
            val area = PdfContentArea(
                legacy.first_top_mm.toFloat(),
                legacy.follow_top_mm.toFloat(),
                legacy.bottom_mm.toFloat(),
                legacy.left_mm.toFloat(),
                legacy.right_mm.toFloat(),
            ).constrained()
            // Starting from the default layout, any area value equal to its default stays unset.
            return applyArea(PdfLayout(), area, legacy.show_return_line).normalized()
        }
        return PdfLayout()
    }

    /**
     * Die Zonengrenzen ([PdfContentArea]) aus einem Layout ablesen; fehlende Werte kommen
     * aus den Standardgrenzen.
     */
    fun areaOf(layout: PdfLayout): PdfContentArea {
        val defaults = PdfContentArea()
        val left = layout.bodyLeftMm ?: defaults.leftMm
        return PdfContentArea(
            firstTopMm = layout.block(PdfLayoutBlock.INFO_BLOCK).yMm ?: defaults.firstTopMm,
            followTopMm = layout.followTopMm ?: defaults.followTopMm,
            bottomMm = layout.bottomMm ?: defaults.bottomMm,
            leftMm = left,
            // 210 mm = A4-Blattbreite
            rightMm = layout.bodyWidthMm?.let { 210f - left - it }
                ?: defaults.rightMm,
        )
    }

    /** Ist die Rücksendezeile ausdrücklich sichtbar geschaltet? */
    fun showReturnLine(layout: PdfLayout): Boolean =
        layout.block(PdfLayoutBlock.SENDER_LINE).visible == true

    /**
     * Setzt Zonengrenzen + Rücksende-Schalter in ein bestehendes Layout ein: nur abweichende
     * Werte werden überschrieben, die übrigen bleiben unverändert.
     */
    fun applyArea(
        layout: PdfLayout,
        area: PdfContentArea,
        showReturnLine: Boolean,
    ): PdfLayout {
        // Only values that differ from the effective ones are written, so limits still equal to
        // the defaults stay unset instead of being pinned.
        val current = areaOf(layout)
        var l = layout
        // Width is stored rather than the right margin, e.g. left 25 and right 20 give width 210 -
        // 25 - 20 = 165.
        if (area.leftMm != current.leftMm || area.rightMm != current.rightMm) {
            l = l.copy(
                bodyLeftMm = area.leftMm,
                bodyWidthMm = 210f - area.leftMm - area.rightMm,
            )
        }
        if (area.firstTopMm != current.firstTopMm) {
            l = l.with(
                PdfLayoutBlock.INFO_BLOCK,
                l.block(PdfLayoutBlock.INFO_BLOCK).copy(yMm = area.firstTopMm),
            )
        }
        if (area.followTopMm != current.followTopMm) l = l.copy(followTopMm = area.followTopMm)
        if (area.bottomMm != current.bottomMm) l = l.copy(bottomMm = area.bottomMm)
        // Only an explicit true counts as shown, so hiding stores null instead of false and the
        // placement can fall back to default.
        if (showReturnLine != showReturnLine(layout)) {
            l = l.with(
                PdfLayoutBlock.SENDER_LINE,
                l.block(PdfLayoutBlock.SENDER_LINE)
                    .copy(visible = if (showReturnLine) true else null),
            )
        }
        return l
    }

    /**
     * Das Layout ohne die Briefbogen-Rahmenwerte: Zonengrenzen, Info-Block-Y und
     * Rücksende-Schalter fallen auf Standard zurück; dadurch leer gewordene Platzierungen entfallen.
     */
    fun withoutLetterpaperFrame(layout: PdfLayout): PdfLayout = layout.copy(
        blocks = layout.blocks.mapNotNull { (block, placement) ->
            when (block) {
                // A placement left with only default values is dropped, so the map keeps no empty
                // entries.
                PdfLayoutBlock.INFO_BLOCK ->
                    (block to placement.copy(yMm = null)).takeIf { !it.second.isDefault }

                PdfLayoutBlock.SENDER_LINE ->
                    (block to placement.copy(visible = null)).takeIf { !it.second.isDefault }

                else -> block to placement
            }
        }.toMap(),
        bodyLeftMm = null,
        bodyWidthMm = null,
        followTopMm = null,
        bottomMm = null,
    )
}
