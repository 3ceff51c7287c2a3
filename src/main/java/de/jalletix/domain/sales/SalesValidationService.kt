/*
 * Checks a sales document, its seller and its buyer for completeness, and collects one blocking
 * AppError for each failed rule, in the order seller, customer, lines, tax summary. No check stops
 * the others, so several errors can come back together. An empty list means the document can be
 * released. The tax summary is only read here, so it must already be computed before validate is
 * called.
 */
package de.jalletix.domain.sales

import de.jalletix.core.error.AppError
import de.jalletix.model.invoice.Party
import de.jalletix.model.invoice.VatCategoryCode

/**
 * Fachliche Pruefungen eines Ausgangsdokuments.
 * Liefert blockierende Fehler; ein leeres Ergebnis bedeutet: freigabefaehig.
 */
object SalesValidationService {

    fun validate(
        document: SalesDocument,
        seller: Party,
        buyer: Party?,
    ): List<AppError> {
        val errors = mutableListOf<AppError>()
        // Each call appends one error to the local list, always flagged true.
        fun fail(what: String, why: String, fix: String) {
            errors += AppError(what, why, fix, true)
        }

        // Verkaeufer
        if (seller.name.isBlank()) fail("Verkäufername fehlt", "Der Firmenname des Unternehmens ist leer.", "Firmendaten in den Einstellungen vervollständigen.")
        if (seller.address.street.isBlank() || seller.address.postalCode.isBlank() || seller.address.city.isBlank()) {
            fail("Verkäuferadresse unvollständig", "Straße, PLZ oder Ort des Unternehmens fehlen.", "Firmenadresse in den Einstellungen vervollständigen.")
        }
        // Either a tax number or a VAT ID is enough; the check fails only when both are null or
        // blank.
        if (seller.taxNumber.isNullOrBlank() && seller.vatId.isNullOrBlank()) {
            fail("Steuernummer/USt-IdNr fehlt", "Weder Steuernummer noch USt-IdNr sind hinterlegt.", "Steuernummer oder USt-IdNr in den Firmendaten eintragen.")
        }

        // Kunde
        if (buyer == null) {
            // With no buyer, the customer name and address checks are skipped.
            fail("Kunde fehlt", "Dem Dokument ist kein Kunde zugeordnet.", "Einen Kunden auswählen.")
        } else {
            if (buyer.name.isBlank()) fail("Kundenname fehlt", "Der Name des Kunden ist leer.", "Kundendaten vervollständigen.")
            if (buyer.address.street.isBlank() || buyer.address.postalCode.isBlank() || buyer.address.city.isBlank()) {
                fail("Kundenadresse unvollständig", "Straße, PLZ oder Ort des Kunden fehlen.", "Kundenadresse vervollständigen.")
            }
        }

        // Positionen
        if (document.lines.none { it.lineType != SalesLineType.TEXT }) {
            // Fires for an empty line list and also when every line is a TEXT line.
            fail("Keine Positionen", "Das Dokument enthält keine abrechenbare Position.", "Mindestens eine Position hinzufügen.")
        }
        // Numbering counts only ITEM lines, so for lines TEXT, ITEM, ITEM the last one is reported
        // as "Position 2".
        val itemLines = document.lines.filter { it.lineType == SalesLineType.ITEM }
        itemLines.forEachIndexed { idx, line ->
            if (line.name.isBlank()) {
                fail("Position ${idx + 1}: Bezeichnung fehlt", "Diese Position hat keine Bezeichnung.", "Bezeichnung eintragen.")
            }
            // Zero and negative quantities both fail.
            if (!line.quantity.amount.isPositive) {
                fail("Position ${idx + 1}: Menge ungültig", "Die Menge muss größer als 0 sein.", "Menge korrigieren.")
            }
        }

        // Steueruebersicht und Pflichthinweise
        if (document.lines.any { it.lineType != SalesLineType.TEXT } && document.taxSummary.isEmpty()) {
            // Raised only when billable lines exist but no summary rows do.
            fail("Steuerübersicht fehlt", "Für die Positionen konnte keine Steuerübersicht berechnet werden.", "Positionen erneut speichern/berechnen lassen.")
        }
        document.taxSummary.forEach { row ->
            if (row.netBasis.isZero && row.vatAmount.isZero) {
                // A row passes if either amount is non-zero.
                fail("Leere Steuergruppe", "Eine Zeile der Steuerübersicht hat weder Basis- noch Steuerbetrag.", "Positionen prüfen.")
            }
            // Every category except STANDARD and OUT_OF_SCOPE needs a reason text, including
            // ZERO_RATED, EXEMPT and EXPORT. For example, an OUT_OF_SCOPE service row passes
            // without one.
            val needsReason = row.vatCategory != VatCategoryCode.STANDARD && row.vatCategory != VatCategoryCode.OUT_OF_SCOPE
            if (needsReason && row.exemptionReason.isNullOrBlank()) {
                fail(
                    "Pflichthinweis fehlt",
                    "Für die Steuerkategorie ${row.vatCategory} fehlt der gesetzlich vorgeschriebene Hinweistext.",
                    "Hinweistext ergänzen (z. B. §19 UStG, §13b UStG, innergemeinschaftliche Lieferung, Ausfuhr).",
                )
            }
        }

        return errors
    }
}
