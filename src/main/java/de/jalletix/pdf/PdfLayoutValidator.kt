/*
 * Checks a measured invoice layout against placement rules and returns every problem found as a
 * blocking issue or a warning. validate first drops hidden blocks from both page lists. It then
 * runs the address-window, printable-margin, overlap, size and note checks in turn, and adds a
 * footer issue when register data was dropped but is required. hasBlocking later decides from the
 * collected list whether anything blocks. Every geometric test shares the EPS_MM tolerance, so
 * edges that meet within 0.6 mm are never reported.
 */
package de.jalletix.pdf

import de.jalletix.model.invoice.PdfLayoutBlock

/**
 * Prueft ein gemessenes Layout und liefert Sperrgruende und Hinweise.
 */
object PdfLayoutValidator {
    /**
     * Slack in millimetres for every edge comparison: an overlap or a margin excess must be larger
     * than 0.6 mm to count, so two blocks sharing an edge 0.5 mm deep pass.
     */
    private const val EPS_MM = 0.6f
    /**
     * Page size in millimetres (A4 portrait), used only by the margin check.
     */
    private const val PAGE_W = 210f
    private const val PAGE_H = 297f

    /** Bloecke mit Text, die im nicht bedruckbaren Rand abgeschnitten wuerden. */
    private val TEXT_BLOCKS = setOf(
        PdfLayoutBlock.COMPANY_HEADER,
        PdfLayoutBlock.SENDER_LINE,
        PdfLayoutBlock.INFO_BLOCK,
        PdfLayoutBlock.TITLE,
        PdfLayoutBlock.INTRO_TEXT,
        PdfLayoutBlock.FOOTER
    )

    /** Bloecke mit Pflichtangaben, die sich nicht ueberdecken duerfen. */
    private val MANDATORY_BLOCKS = setOf(
        PdfLayoutBlock.COMPANY_HEADER,
        PdfLayoutBlock.INFO_BLOCK,
        PdfLayoutBlock.TITLE,
        PdfLayoutBlock.FOOTER
    )

    /**
     * @param registerRequired true ⇔ Handelsregister und Vertretung muessen auf
     *   Geschaeftsbriefen stehen; nur dann ist ihr Wegfall ein Sperrgrund.
     */
    fun validate(
        measure: PdfLayoutMeasure,
        registerRequired: Boolean = false
    ): List<PdfLayoutIssue> {
        val out = ArrayList<PdfLayoutIssue>()
        // Only these filtered lists lose hidden blocks; the window lookup and checkSizes read
        // measure directly and see hidden rects too.
        val l1 = measure.first.filter { it.shown }
        val l2 = measure.follow.filter { it.shown }

        out += checkAddressEnvelope(l1, measure)
        out += checkOnPage(l1 = l1, l2 = l2)
        // Every follow-page rect is reported as page 2, whatever pageCount says.
        for (page in listOf(1 to l1, 2 to l2)) {
            out += checkOverlap(page.second, page.first)
        }
        // Size checks and notes come after the geometry checks, so their issues follow them in the
        // result list.
        out += checkSizes(measure)
        out += checkNotes(measure.notes)

        // Fehlen Handelsregister und Vertretung in der Fusszeile, obwohl die
        // Rechtsform sie verlangt, ist das ein Sperrgrund.
        if (measure.registerDropped && registerRequired) {
            // A dropped register without registerRequired adds no issue of its own here.
            out += PdfLayoutIssue(
                PdfLayoutSeverity.BLOCKING,
                PdfLayoutIssueKind.FOOTER_SQUEEZE,
                PdfLayoutBlock.FOOTER,
                null,
                1,
                "Handelsregister und Vertretung passen nicht mehr in die Fußzeile. Bei Ihrer Rechtsform müssen sie auf Geschäftsbriefen stehen (§ 35a GmbHG, § 80 AktG, § 37a / § 125a HGB). Bitte die Fußzeile breiter oder die Firmenangaben kürzer machen."
            )
        }

        // Issues come out in check order: address window, margins, overlaps on page 1 then page 2,
        // sizes, notes, register.
        return out
    }

    /**
     * True as soon as one issue is BLOCKING; an empty list gives false.
     */
    fun hasBlocking(issues: List<PdfLayoutIssue>): Boolean =
        issues.any { it.severity == PdfLayoutSeverity.BLOCKING }

    // ── Adressfenster ─────────────────────────────────────────────────

    private fun checkAddressEnvelope(
        page1: List<PdfBlockRect>,
        measure: PdfLayoutMeasure
    ): List<PdfLayoutIssue> {
        val out = ArrayList<PdfLayoutIssue>()
        // Without an ADDRESS rect on the first page, neither the window nor the sender line is
        // checked. The window comes from the unfiltered list, so a hidden window still counts.
        val window = measure.rect(PdfLayoutBlock.ADDRESS) ?: return out

        for (r in page1) {
            // The window itself and the sender line are excluded; every other shown first-page
            // block that overlaps the window blocks.
            if (r.block == PdfLayoutBlock.ADDRESS) continue
            // Die Absenderzeile gehoert ins Fenster und wird unten gesondert geprueft.
            if (r.block == PdfLayoutBlock.SENDER_LINE) continue
            if (overlaps(r, window)) {
                out += PdfLayoutIssue(
                    PdfLayoutSeverity.BLOCKING,
                    PdfLayoutIssueKind.ADDRESS_WINDOW,
                    r.block,
                    PdfLayoutBlock.ADDRESS,
                    1,
                    "${r.block.germanName()} liegt im Adressfenster. " +
                        "Im Fenster darf nichts anderes stehen, damit die Anschrift im Briefumschlag lesbar bleibt."
                )
            }
        }

        // A hidden or absent sender line ends the check here.
        val sender = page1.firstOrNull { it.block == PdfLayoutBlock.SENDER_LINE } ?: return out

        val addressTop = measure.addressTextTopMm
        // Without a measured text top there is no recipient area and the sender line is not
        // checked. Otherwise the recipient area spans the window width from addressTop down to
        // window.bottomMm: with bottomMm 90 and addressTop 62 it is 28 mm high. If addressTop lies
        // below the bottom, the height is clamped to 0 instead of going negative.
        if (addressTop != null) {
            // Nur die Empfaengerzeilen: von der Oberkante der Anschrift bis zum Fensterende.
            val envelopeRect = PdfBlockRect(
                PdfLayoutBlock.ADDRESS,
                window.xMm,
                addressTop,
                window.widthMm,
                (window.bottomMm - addressTop).coerceAtLeast(0f)
            )
            // Overprinting the recipients is blocking and wins: the zone warning below is only
            // tested when there is no overlap.
            if (overlaps(sender, envelopeRect)) {
                out += PdfLayoutIssue(
                    PdfLayoutSeverity.BLOCKING,
                    PdfLayoutIssueKind.ADDRESS_WINDOW,
                    PdfLayoutBlock.SENDER_LINE,
                    PdfLayoutBlock.ADDRESS,
                    1,
                    "Die Absenderzeile überdruckt die Anschrift. Sie gehört in die " +
                        "Rücksendezone direkt über den Empfängerzeilen."
                )
            } else if (sender.xMm < window.xMm - EPS_MM ||
                sender.rightMm > window.rightMm + EPS_MM ||
                sender.yMm < window.yMm - EPS_MM ||
                sender.bottomMm > addressTop + EPS_MM
            ) {
                // The return zone is the window width from the window top down to addressTop;
                // leaving it by more than EPS_MM on any side only warns. With addressTop 62, a
                // sender bottom at 62.5 passes and one at 62.7 warns.
                out += PdfLayoutIssue(
                    PdfLayoutSeverity.WARNING,
                    PdfLayoutIssueKind.SENDER_ZONE,
                    PdfLayoutBlock.SENDER_LINE,
                    null,
                    1,
                    "Die Absenderzeile steht außerhalb der Rücksendezone über der " +
                        "Anschrift (DIN 5008) und ist im Fensterumschlag nicht zu sehen."
                )
            }
        }
        return out
    }

    // ── Deckung ───────────────────────────────────────────────────────

    private fun checkOnPage(
        l1: List<PdfBlockRect>,
        l2: List<PdfBlockRect>
    ): List<PdfLayoutIssue> {
        val out = ArrayList<PdfLayoutIssue>()
        for (page in listOf(1 to l1, 2 to l2)) {
            for (r in page.second) {
                // The address window is judged only by checkAddressEnvelope, never by the margin
                // or overlap checks.
                if (r.block == PdfLayoutBlock.ADDRESS) continue
                // Nicht bedruckbarer Rand bis zur Papierkante.
                val marginMm = 5f
                // Counts as outside when an edge passes the 5 mm margin by more than the
                // tolerance: x below 4.4, right edge beyond 205.6, y below 4.4 or bottom beyond
                // 291.6. A right edge at 205.5 passes.
                val outside = r.xMm < marginMm - EPS_MM ||
                    r.yMm < marginMm - EPS_MM ||
                    r.rightMm > PAGE_W - marginMm + EPS_MM ||
                    r.bottomMm > PAGE_H - marginMm + EPS_MM
                if (!outside) continue
                // Text blocks block. Logo, page number, fold marks, body and header only warn.
                if (r.block in TEXT_BLOCKS) {
                    out += PdfLayoutIssue(
                        PdfLayoutSeverity.BLOCKING,
                        PdfLayoutIssueKind.TEXT_CLIPPED,
                        r.block,
                        null,
                        page.first,
                        "${r.block.germanName()} würde abgeschnitten: Der Text reicht in den Randbereich " +
                            "(weniger als 5 mm bis zur Papierkante), den kein Drucker bedruckt. " +
                            "Bitte weiter in die Seite rücken oder schmaler machen."
                    )
                } else {
                    out += PdfLayoutIssue(
                        PdfLayoutSeverity.WARNING,
                        PdfLayoutIssueKind.OUTSIDE_PRINTABLE_AREA,
                        r.block,
                        null,
                        page.first,
                        "${r.block.germanName()} ragt in den Randbereich (weniger als 5 mm bis zur " +
                            "Papierkante), den die meisten Drucker nicht bedrucken."
                    )
                }
            }
        }
        return out
    }

    private fun checkOverlap(a: List<PdfBlockRect>, pageNo: Int): List<PdfLayoutIssue> {
        val out = ArrayList<PdfLayoutIssue>()
        val blocks = a.filter { it.block != PdfLayoutBlock.ADDRESS }
        // Each unordered pair is tested once, so a pair yields at most one issue, with r1 being
        // the block that comes first in the list.
        for (i in blocks.indices) for (j in i + 1 until blocks.size) {
            val r1 = blocks[i]
            val r2 = blocks[j]
            if (!overlaps(r1, r2)) continue
            // Blocking only when both blocks are mandatory: TITLE over INFO_BLOCK blocks, while
            // TITLE over INTRO_TEXT only warns.
            val forced = r1.block in MANDATORY_BLOCKS && r2.block in MANDATORY_BLOCKS
            out += PdfLayoutIssue(
                if (forced) PdfLayoutSeverity.BLOCKING else PdfLayoutSeverity.WARNING,
                PdfLayoutIssueKind.OVERLAP,
                r1.block,
                r2.block,
                pageNo,
                "${r1.block.germanName()} und ${r2.block.germanName()} überlappen sich." +
                    if (forced) " Pflichtangaben dürfen sich nicht überdecken." else ""
            )
        }
        return out
    }

    // ── Groessen ──────────────────────────────────────────────────────

    private fun checkSizes(measure: PdfLayoutMeasure): List<PdfLayoutIssue> {
        val out = ArrayList<PdfLayoutIssue>()
        // This reads the unfiltered first-page rect, so the logo checks shown itself. The limit is
        // 9.95 rather than 10, so a measured 9.97 mm still passes.
        measure.rect(PdfLayoutBlock.LOGO)?.let { logo ->
            if (logo.shown && logo.widthMm < 9.95f) {
                out += PdfLayoutIssue(
                    PdfLayoutSeverity.BLOCKING, PdfLayoutIssueKind.TOO_SMALL, PdfLayoutBlock.LOGO, null, 1,
                    "Das Logo muss mindestens 10 mm breit sein."
                )
            }
        }
        // The body rect is not filtered by shown. Its limits of 119.95 mm width and 89.95 mm
        // height allow the same 0.05 mm slack as the logo.
        measure.rect(PdfLayoutBlock.BODY)?.let { body ->
            if (body.widthMm < 119.95f) {
                out += PdfLayoutIssue(
                    PdfLayoutSeverity.BLOCKING, PdfLayoutIssueKind.TOO_SMALL, PdfLayoutBlock.BODY, null, 1,
                    "Die Tabelle muss mindestens 120 mm breit sein."
                )
            }
            if (body.heightMm < 89.95f) {
                // The message cuts the height with toInt, so 89.9 mm is shown as 89 mm.
                out += PdfLayoutIssue(
                    PdfLayoutSeverity.BLOCKING, PdfLayoutIssueKind.BODY_TOO_SHORT, PdfLayoutBlock.BODY, null, 1,
                    "Auf der ersten Seite bleiben nur ${body.heightMm.toInt()} mm " +
                        "für die Tabelle, mindestens 90 mm sind nötig."
                )
            }
        }
        return out
    }

    /**
     * Each note becomes one footer warning on page 1, with the note's text as the message; no
     * notes give no issues.
     */
    private fun checkNotes(notes: List<String>): List<PdfLayoutIssue> =
        notes.map { note ->
            PdfLayoutIssue(
                PdfLayoutSeverity.WARNING,
                PdfLayoutIssueKind.FOOTER_SQUEEZE,
                PdfLayoutBlock.FOOTER,
                null,
                1,
                note
            )
        }

    /** Echte Ueberlappung, Beruehrungen innerhalb der Toleranz zaehlen nicht. */
    private fun overlaps(a: PdfBlockRect, b: PdfBlockRect): Boolean =
        a.xMm < b.rightMm - EPS_MM && b.xMm < a.rightMm - EPS_MM &&
            a.yMm < b.bottomMm - EPS_MM && b.yMm < a.bottomMm - EPS_MM
}

/**
 * German display names for issue messages. Because the when has no else branch, adding an enum
 * constant fails compilation until it gets a name here.
 */
fun PdfLayoutBlock.germanName(): String = when (this) {
    PdfLayoutBlock.LOGO -> "Logo"
    PdfLayoutBlock.COMPANY_HEADER -> "Firmenkopf"
    PdfLayoutBlock.SENDER_LINE -> "Absenderzeile"
    PdfLayoutBlock.INFO_BLOCK -> "Infoblock"
    PdfLayoutBlock.TITLE -> "Titel"
    PdfLayoutBlock.INTRO_TEXT -> "Einleitungstext"
    PdfLayoutBlock.FOOTER -> "Fußzeile"
    PdfLayoutBlock.PAGE_NUMBER -> "Seitenzahl"
    PdfLayoutBlock.FOLD_MARKS -> "Falzmarken"
    PdfLayoutBlock.ADDRESS -> "Adressfenster"
    PdfLayoutBlock.BODY -> "Tabelle und Texte"
    PdfLayoutBlock.HEADER -> "Kopfzeile der Folgeseiten"
}
