/*
 * Holds fixed demo figures: a list of design documents, each with a type, a formatted number, a
 * customer number and a gross total in cents. It also holds the starting sequence number per
 * document type, and a helper that derives a line net from a wanted gross. Each starting number
 * equals the lowest number in its document group, e.g. RECHNUNG 132 and RE-2026-0132. The single
 * ABSCHLAGSRECHNUNG entry uses the RE number range. LIEFERSCHEIN and MAHNUNG have starting numbers
 * but no documents.
 */
package de.jalletix.domain.sales.demo

import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.numbering.NumberSequenceDocType.ABSCHLAGSRECHNUNG
import de.jalletix.domain.numbering.NumberSequenceDocType.ANGEBOT
import de.jalletix.domain.numbering.NumberSequenceDocType.AUFTRAGSBESTAETIGUNG
import de.jalletix.domain.numbering.NumberSequenceDocType.GUTSCHRIFT
import de.jalletix.domain.numbering.NumberSequenceDocType.LIEFERSCHEIN
import de.jalletix.domain.numbering.NumberSequenceDocType.MAHNUNG
import de.jalletix.domain.numbering.NumberSequenceDocType.RECHNUNG

/**
 * Demo data of the design model.
 */
internal object SalesDemoDesign {

    /**
     * Documents in design order (group: `RE` Rechnungen, `AN` Angebote,
     * `AB` Auftragsbestätigungen, `GS` Gutschriften) with their gross totals.
     */
    val documents: List<DesignDocument> = listOf(
        // Rechnungen
        DesignDocument(RECHNUNG, "RE-2026-0132", "K-10009", grossCents = 107_100L),
        DesignDocument(RECHNUNG, "RE-2026-0133", "K-10024", grossCents = 595_000L),
        DesignDocument(RECHNUNG, "RE-2026-0134", "K-10044", grossCents = 123_450L),
        DesignDocument(RECHNUNG, "RE-2026-0135", "K-10012", grossCents = 238_000L),
        DesignDocument(RECHNUNG, "RE-2026-0136", "K-10047", grossCents = 42_840L),
        DesignDocument(RECHNUNG, "RE-2026-0137", "K-10040", grossCents = 154_700L),
        DesignDocument(RECHNUNG, "RE-2026-0138", "K-10019", grossCents = 321_300L),
        DesignDocument(RECHNUNG, "RE-2026-0139", "K-10050", grossCents = 89_000L),
        DesignDocument(ABSCHLAGSRECHNUNG, "RE-2026-0140", "K-10031", grossCents = 654_500L),
        DesignDocument(RECHNUNG, "RE-2026-0141", "K-10012", grossCents = 238_000L),
        DesignDocument(RECHNUNG, "RE-2026-0142", "K-10024", grossCents = 487_900L),
        // Angebote
        DesignDocument(ANGEBOT, "AN-2026-0053", "K-10044", grossCents = 583_100L),
        DesignDocument(ANGEBOT, "AN-2026-0054", "K-10047", grossCents = 214_200L),
        DesignDocument(ANGEBOT, "AN-2026-0055", "K-10050", grossCents = 89_000L),
        DesignDocument(ANGEBOT, "AN-2026-0056", "K-10031", grossCents = 2_142_000L),
        DesignDocument(ANGEBOT, "AN-2026-0057", "K-10009", grossCents = 374_850L),
        DesignDocument(ANGEBOT, "AN-2026-0058", "K-10024", grossCents = 1_249_500L),
        DesignDocument(ANGEBOT, "AN-2026-0059", "K-10012", grossCents = 142_800L),
        // Auftragsbestätigungen
        DesignDocument(AUFTRAGSBESTAETIGUNG, "AB-2026-0027", "K-10040", grossCents = 154_700L),
        DesignDocument(AUFTRAGSBESTAETIGUNG, "AB-2026-0028", "K-10019", grossCents = 321_300L),
        DesignDocument(AUFTRAGSBESTAETIGUNG, "AB-2026-0029", "K-10024", grossCents = 1_082_900L),
        DesignDocument(AUFTRAGSBESTAETIGUNG, "AB-2026-0030", "K-10050", grossCents = 89_000L),
        DesignDocument(AUFTRAGSBESTAETIGUNG, "AB-2026-0031", "K-10031", grossCents = 2_142_000L),
        // Gutschriften
        DesignDocument(GUTSCHRIFT, "GS-2026-0005", "K-10044", grossCents = 11_900L),
        DesignDocument(GUTSCHRIFT, "GS-2026-0006", "K-10047", grossCents = 42_840L),
        DesignDocument(GUTSCHRIFT, "GS-2026-0007", "K-10019", grossCents = 35_700L),
        DesignDocument(GUTSCHRIFT, "GS-2026-0008", "K-10040", grossCents = 9_520L),
    )

    /** First sequence number per document type. */
    val firstNumbers: Map<NumberSequenceDocType, Long> = mapOf(
        RECHNUNG to 132L,
        ANGEBOT to 53L,
        AUFTRAGSBESTAETIGUNG to 27L,
        LIEFERSCHEIN to 41L,
        GUTSCHRIFT to 5L,
        MAHNUNG to 12L,
    )

    /**
     * Line net (integer cents) for a desired gross total, so that the net plus
     * its VAT, rounded half-up, matches the gross exactly.
     *
     * @param ratePercent `0` returns the gross unchanged, otherwise the rate
     *   against which the gross was calculated.
     */
    fun netCentsForGross(grossCents: Long, ratePercent: Int): Long {
        if (ratePercent == 0) return grossCents
        // Truncating integer division gives a starting guess close to the exact net; e.g. 107_100
        // at 19 gives 10_710_000 / 119 = 90_000, which the loop accepts at once.
        val approx = grossCents * 100 / (100 + ratePercent)
        // Searches outward from approx, trying approx + delta and then approx - delta for delta 0
        // to 5, so the match nearest the guess is returned first; at delta 0 the same value is
        // tried twice.
        for (delta in 0..5) {
            for (candidate in listOf(approx + delta, approx - delta)) {
                // Adding 50 before dividing by 100 rounds a half cent or more up; e.g. net 90_000
                // at 19 gives (1_710_000 + 50) / 100 = 17_100 tax, and 90_000 + 17_100 = 107_100.
                val tax = (candidate * ratePercent + 50) / 100
                if (candidate + tax == grossCents) return candidate
            }
        }
        // Reached when no candidate within 5 cents of the guess matches. At rate 19, each added
        // cent of net raises net plus tax by 1 or 2 cents, so some gross values have no exact net.
        // For 123_450, net 103_739 gives 123_449 and net 103_740 gives 123_451.
        error("no integer-cent net grosses up to $grossCents at $ratePercent %")
    }
}
