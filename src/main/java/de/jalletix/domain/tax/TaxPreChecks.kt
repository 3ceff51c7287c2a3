/*
 * Runs read-only pre-filing checks for one company over a date range and returns one TaxCheck per
 * check. run calls six checks in a fixed order, and each check issues its own queries with the
 * range bounds, so there is no shared read between them. Some checks report only a count, while
 * others also list the affected entry ids.
 */
package de.jalletix.domain.tax

import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.domain.reporting.toCents

/**
 * Vorbereitungsprüfungen vor einer Steuerperiode.
 *
 * Jede Prüfung liest nur; es wird **nichts** nachgebucht oder verändert.
 */
object TaxPreChecks {

    /**
     * Result order follows this list, with one element per check even when its count is zero.
     */
    fun run(db: JalleTixDatabase, companyId: String, range: DateRange): List<TaxCheck> = listOf(
        unmatchedBank(db, companyId, range),
        unbookedReceipts(db, companyId, range),
        missingTaxCodes(db, companyId, range),
        inconsistentVat(db, companyId, range),
        outsidePeriod(db, companyId, range),
        missingDocuments(db, companyId, range),
    )

    /**
     * Count-only check: the query result becomes count and no entryIds are passed.
     */
    fun unmatchedBank(db: JalleTixDatabase, companyId: String, range: DateRange): TaxCheck =
        TaxCheck(
            kind = TaxCheckKind.UNMATCHED_BANK,
            count = db.taxQueries
                .countUnmatchedBankTransactions(companyId, range.from, range.to)
                .executeAsOne(),
        )

    /**
     * Same count-only shape as unmatchedBank.
     */
    fun unbookedReceipts(db: JalleTixDatabase, companyId: String, range: DateRange): TaxCheck =
        TaxCheck(
            kind = TaxCheckKind.UNBOOKED_RECEIPTS,
            count = db.taxQueries.countUnbookedReceipts(companyId, range.from, range.to).executeAsOne(),
        )

    fun missingTaxCodes(db: JalleTixDatabase, companyId: String, range: DateRange): TaxCheck {
        // count is the list size, so it always equals the number of ids.
        val untaxed = db.taxQueries.selectEntriesMissingTaxCode(companyId, range.from, range.to).executeAsList()
        return TaxCheck(
            kind = TaxCheckKind.MISSING_TAX_CODE,
            count = untaxed.size.toLong(),
            entryIds = untaxed.map { it.entry_id },
        )
    }

    fun inconsistentVat(db: JalleTixDatabase, companyId: String, range: DateRange): TaxCheck {
        // Signs are ignored: a tax total converting to 1900 cents against booked -1900 passes,
        // against 1899 it is flagged.
        val sales = db.taxQueries.selectSalesVatCheck(companyId, range.from, range.to).executeAsList()
            .filter { row ->
                Math.abs(toCents(row.tax_total_cents)) != Math.abs(row.booked_vat_cents)
            }
            .map { it.entry_id }
        val input = db.taxQueries.selectIncomingVatCheck(companyId, range.from, range.to).executeAsList()
            .filter { row ->
                // Nur Eingangsbuchungen ohne Ausgangszeilen werden mit der Belegsteuer verglichen.
                row.output_line_count == 0L &&
                    Math.abs(toCents(row.invoice_vat)) != Math.abs(row.booked_vat_cents)
            }
            .map { it.entry_id }
        // Taken without filtering; its elements are entry ids and go straight into the combined
        // list.
        val reverseCharge = db.taxQueries
            .selectForeignSupplierDomesticVat(companyId, range.from, range.to).executeAsList()
        // distinct counts an entry once even when several queries flag it; one found by both the
        // sales and the reverse-charge query adds 1.
        val matches = (sales + input + reverseCharge).distinct()
        return TaxCheck(TaxCheckKind.VAT_INCONSISTENT, matches.size.toLong(), entryIds = matches)
    }

    fun outsidePeriod(db: JalleTixDatabase, companyId: String, range: DateRange): TaxCheck {
        val vat = db.taxQueries.selectVatEntriesOutsidePeriod(companyId, range.from, range.to).executeAsList()
        val undated = db.taxQueries
            .countDraftEntriesInPeriod(companyId, range.from, range.to).executeAsOne()
        // Draft entries add to count but not to entryIds. With 2 VAT entries and 3 drafts, count
        // is 5 and entryIds holds 2 ids.
        return TaxCheck(
            kind = TaxCheckKind.OUTSIDE_PERIOD,
            count = vat.size + undated,
            entryIds = vat.map { it.entry_id },
        )
    }

    /**
     * Loads every entry without a document and filters in memory, so count and entryIds always
     * match.
     */
    fun missingDocuments(db: JalleTixDatabase, companyId: String, range: DateRange): TaxCheck {
        // Nur Buchungen mit Vorsteuer zählen.
        val missing = db.taxQueries.selectEntriesWithoutDocument(companyId, range.from, range.to)
            .executeAsList()
            .filter { it.has_input_vat == 1L }
        // Rows whose has_input_vat is not 1 are dropped before both count and ids are built.
        return TaxCheck(
            kind = TaxCheckKind.MISSING_DOCUMENTS,
            count = missing.size.toLong(),
            entryIds = missing.map { it.entry_id },
        )
    }
}
