/*
 * Runs the generated selectPlLines query for one company between the from and to bounds of a
 * DateRange, builds each row as SelectPlLines, and then copies its columns into a PlLine in the
 * same order, passing only debit and credit through toCents.
 */
package de.jalletix.domain.reporting

import de.jalletix.data.SelectPlLines
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.domain.tax.DateRange
import kotlin.jvm.functions.FunctionN

/** Lädt die festgeschriebenen Ergebnis- und Umsatzsteuer-Zeilen eines Zeitraums als [PlLine]. */
object PlLedger {

    /**
     * Rows keep the order the query returns them in; an empty result gives an empty list.
     */
    @Suppress("UNCHECKED_CAST")
    fun load(db: JalleTixDatabase, companyId: String, range: DateRange): List<PlLine> =
        db.taxQueries.selectPlLines(companyId, range.from, range.to, ::SelectPlLines as FunctionN<SelectPlLines>)
            .executeAsList()
            .map { r ->
                PlLine(
                    r.entry_id, r.booking_date, r.description, r.reference, r.source_entity_type, r.source_entity_id,
                    r.account_number, r.account_name, r.account_type, r.euer_category, r.tax_code,
                    r.sales_document_id, r.document_number, r.customer_id, r.customer_name,
                    r.supplier_document, r.supplier_id, r.supplier_name, toCents(r.debit), toCents(r.credit),
                )
            }
}
