/*
 * Builds the cash-basis view of one company's ledger for a date range. It reads the journal lines
 * booked in the range and merges them into entries. It then collects the sales and purchase
 * documents those lines reference and resolves each sales document to a group root: the document
 * it corrects, or the partial invoices of an order with a final invoice. The remaining steps map
 * documents to groups, attach metadata, and load every line of those documents up to the range
 * end. Each group gets its events in chronological order for CashBasisData, and the helper
 * floorDiv serves its allocation code.
 */
package de.jalletix.domain.reporting

import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.domain.tax.DateRange
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/** Floor division (rounds toward negative infinity). */
internal fun floorDiv(a: Long, b: Long): Long {
    // Kotlin's division truncates toward zero, so a nonzero remainder with operands of different
    // signs needs one subtracted. For example, -7 / 2 gives q = -3 and remainder -1, so the result
    // is -4, while 7 / 2 stays 3.
    val q = a / b
    return if (a % b != 0L && (a < 0 != b < 0)) q - 1 else q
}

/**
 * Gemeinsame Datenbasis für die Ist-Auswertungen.
 *
 * Lädt die Buchungssätze im Zeitraum als [CbEntry]-/[CbLine]-Domänenmodell — plus eine
 * [CbGroupInfo] je Belegsgruppe und die Vorgeschichte (alle Sätze der beteiligten Belege).
 * Verschmilzt die Zeilen je Buchungssatz.
 *
 * Der Zeitraum wird nur auf das Buchungsdatum (`booking_date`) geschnitten; die Vorgeschichte
 * wird für alle Belege der Gruppen bis einschließlich Enddatum geladen.
 */
object CashBasisLedger {

    /**
     * The steps depend on each other in order: the roots need the sales metadata, the group map
     * needs the roots, and the history query needs the group map's keys.
     */
    internal fun load(
        db: JalleTixDatabase,
        companyId: String,
        range: DateRange,
    ): CashBasisData {
        val q = db.taxQueries

        // 1) Buchungssätze im Zeitraum
        val inRange = q.selectCashBasisLinesInRange(companyId, range.from, range.to).executeAsList()
            .map { r ->
                r.entry_id to (cbLine(
                    r.entry_id, r.booking_date, r.description, r.reference, r.source_entity_type, r.source_entity_id, r.line_id, r.position, toCents(r.debit), toCents(r.credit), r.partner_type, r.document_reference_type, r.document_reference_id, r.account_id, r.account_number, r.account_name, r.account_type, r.euer_category, r.account_role, r.is_money == 1L, r.tax_code, r.tax_kind, r.ustva_kz_base, r.ustva_kz_tax, r.party_name,
                ) to r.created_at)
            }
        // Rows sharing an entry id become one CbEntry, with lines sorted by position and the
        // creation time taken from the first row.
        val entriesInRange = toEntries(inRange)

        // 2) Sales-/Eingangsbelege im Zeitraum-Satz
        val salesIds = linkedSetOf<String>()
        val purchaseIds = linkedSetOf<String>()
        // Any line with a document side has its reference id asserted non-null, so such a line
        // without an id throws.
        for (e in entriesInRange) e.lines.forEach { l ->
            when (l.documentSide) {
                CbSide.SALES -> salesIds += l.documentReferenceId!!
                CbSide.PURCHASE -> purchaseIds += l.documentReferenceId!!
                null -> Unit
            }
        }

        data class SalesMeta(
            val id: String,
            val docType: String,
            val number: String?,
            val corrects: String?,
            val order: String?,
            val recurring: Boolean,
            val due: LocalDate?,
            val customer: String?,
        )

        val salesMeta = HashMap<String, SalesMeta>()
        // Only ids not already cached are queried, in batches of CHUNK, so a second call for the
        // roots fetches just the new documents.
        fun loadSales(ids: Collection<String>) {
            val missing = ids.filter { it !in salesMeta }
            for (chunk in missing.chunked(CHUNK)) {
                for (r in q.selectCashBasisSalesDocs(companyId, chunk).executeAsList()) {
                    salesMeta[r.id] = SalesMeta(
                        r.id, r.doc_type, r.number, r.corrects_document_id,
                        r.parent_order_id, r.recurring_template_id != null, r.due_date,
                        r.customer_name,
                    )
                }
            }
        }
        loadSales(salesIds)

        // 3) Auftrags-Wurzel je Beleg: Schlussrechnung → ihre Abschläge; Folge-Rechnung → Urbeleg
        val roots = linkedSetOf<String>()
        // A document that corrects another is rooted at the corrected document, one level only;
        // otherwise it is its own root.
        for (id in salesIds) roots += salesMeta[id]?.corrects ?: id
        val finalOrders = salesIds.mapNotNull { salesMeta[it] }
            .filter { it.docType == "SCHLUSSRECHNUNG" }
            .mapNotNull { it.order }.toSet()
        // Each order with a final invoice in range adds the ids from selectAbschlaegeForOrders as
        // further roots.
        for (chunk in finalOrders.chunked(CHUNK)) {
            roots += q.selectAbschlaegeForOrders(companyId, chunk).executeAsList()
        }
        loadSales(roots)
        // Documents that correct any root are loaded too, so corrections outside the range still
        // join their root's group.
        for (chunk in roots.chunked(CHUNK)) {
            for (r in q.selectCashBasisCorrectingDocs(companyId, chunk).executeAsList()) {
                salesMeta[r.id] = SalesMeta(
                    r.id, r.doc_type, r.number, r.corrects_document_id,
                    r.parent_order_id, r.recurring_template_id != null, r.due_date,
                    r.customer_name,
                )
            }
        }

        // 4) Beleg → Gruppe (Sales: Folge-Rechnung → Urbeleg-Wurzel; Purchase: sich selbst)
        val docToGroup = HashMap<String, String>()
        for (id in salesIds) docToGroup[id] = "S:" + (salesMeta[id]?.corrects ?: id)
        for (m in salesMeta.values) {
            val root = m.corrects ?: m.id
            if (root in roots) docToGroup[m.id] = "S:$root"
        }
        // Every incoming invoice forms its own group, keyed by its own id.
        for (id in purchaseIds) docToGroup[id] = "P:$id"

        // 5) Zusatz-Info: Datum der Schlussrechnung je Auftrag (für Abschläge), Nummern, Lieferanten
        val orderIds = roots.mapNotNull { salesMeta[it] }
            .filter { it.docType == "ABSCHLAGSRECHNUNG" }
            .mapNotNull { it.order }.toSet()
        // Rows without an issue date are skipped; for an order with several rows, the last one
        // read wins.
        val finalDates = HashMap<String, LocalDate>()
        for (chunk in orderIds.chunked(CHUNK)) {
            for (r in q.selectFinalInvoiceDatesForOrders(companyId, chunk).executeAsList()) {
                val issueDate = r.issue_date
                if (issueDate != null) finalDates[r.parent_order_id!!] = issueDate
            }
        }
        // Nummer, Fälligkeit und Lieferant der Eingangsrechnungen
        val purchaseMeta = HashMap<String, Triple<String?, LocalDate?, String?>>()
        for (chunk in purchaseIds.chunked(CHUNK)) {
            for (r in q.selectCashBasisIncomingInvoices(companyId, chunk).executeAsList()) {
                purchaseMeta[r.id] = Triple(r.invoice_number, r.due_date, r.supplier_name)
            }
        }

        val groupInfo = HashMap<String, CbGroupInfo>()
        for (root in roots) {
            val m = salesMeta[root]
            // Only a partial-invoice root whose order has a dated final invoice gets a date here;
            // all other groups get null.
            val date = m?.order?.let { finalDates[it] }?.takeIf { m?.docType == "ABSCHLAGSRECHNUNG" }
            groupInfo["S:$root"] = CbGroupInfo(
                root, CbSide.SALES, m?.number, m?.customer, m?.docType, date, m?.recurring ?: false, m?.due,
            )
        }
        for (id in purchaseIds) {
            val m = purchaseMeta[id]
            // Purchase groups always use the doc type "INCOMING_INVOICE", no date, and not
            // recurring; a missing metadata row leaves number, supplier and due date null.
            groupInfo["P:$id"] = CbGroupInfo(
                id, CbSide.PURCHASE, m?.first, m?.third, "INCOMING_INVOICE", null, false, m?.second,
            )
        }

        // 6) Vorgeschichte: alle Sätze (Datum ≤ Enddatum) zu den Belegen der Gruppen
        val allDocIds = docToGroup.keys.toList()
        // The same line can come back for several document ids in different chunks, so history is
        // keyed by line id to add each line once.
        val history = LinkedHashMap<String, Pair<CbLine, Instant>>()
        val historyRows = ArrayList<Pair<String, Pair<CbLine, Instant>>>()
        for (chunk in allDocIds.chunked(CHUNK)) {
            for (r in q.selectCashBasisLinesForDocuments(companyId, range.to, chunk).executeAsList()) {
                if (history.containsKey(r.line_id)) continue  // jede Zeile nur 1×
                val line = cbLine(
                    r.entry_id, r.booking_date, r.description, r.reference, r.source_entity_type, r.source_entity_id, r.line_id, r.position, toCents(r.debit), toCents(r.credit), r.partner_type, r.document_reference_type, r.document_reference_id, r.account_id, r.account_number, r.account_name, r.account_type, r.euer_category, r.account_role, r.is_money == 1L, r.tax_code, r.tax_kind, r.ustva_kz_base, r.ustva_kz_tax, r.party_name,
                )
                history[r.line_id] = line to r.created_at
                historyRows += r.entry_id to (line to r.created_at)
            }
        }
        // These entries include the in-range ones again, since the history reaches back before the
        // range start.
        val historyEntries = toEntries(historyRows)
        val groupEvents = HashMap<String, MutableList<CbEntry>>()
        for (e in historyEntries) {
            // Only lines with a document side decide membership, and an entry touching several
            // groups is added to each of their event lists.
            val groups = e.lines.mapNotNull { l -> if (l.documentSide != null) l.documentReferenceId?.let { docToGroup[it] } else null }.toSet()
            for (g in groups) groupEvents.getOrPut(g) { ArrayList() } += e
        }
        // Events are sorted by date, then creation time, then id, so same-day events keep a stable
        // order for the running totals in CashBasisData.
        val ordered = groupEvents.mapValues { (_, list) ->
            list.sortedWith(compareBy({ it.date }, { it.createdAt }, { it.id }))
        }

        return CashBasisData(range, entriesInRange, ordered, groupInfo, docToGroup)
    }

    private fun toEntries(rows: List<Pair<String, Pair<CbLine, Instant>>>): List<CbEntry> =
        rows.groupBy({ it.first }, { it.second }).map { (_, v) ->
            CbEntry(v.map { it.first }.sortedBy { it.position }, v.first().second)
        }

    /**
     * Missing text columns become empty strings, the position narrows to Int, and a blank party
     * name becomes null.
     */
    @Suppress("LongParameterList")
    private fun cbLine(
        entryId: String, bookingDate: LocalDate, description: String?, reference: String?,
        sourceType: String?, sourceId: String?, lineId: String, position: Long,
        debit: Long, credit: Long, partnerType: String?, docRefType: String?, docRefId: String?,
        accountId: String?, accountNumber: String?, accountName: String?, accountType: String?, euerCategory: String?, role: String?, isMoney: Boolean,
        taxCode: String?, taxKind: String?, kzBase: Long?, kzTax: Long?, party: String?,
    ) = CbLine(
        entryId, bookingDate, description.orEmpty(), reference, sourceType, sourceId,
        lineId, position.toInt(), debit, credit, partnerType,
        docRefType, docRefId, accountId.orEmpty(), accountNumber.orEmpty(), accountName.orEmpty(), accountType.orEmpty(), euerCategory, role, isMoney,
        taxCode, taxKind, kzBase, kzTax, party?.takeIf { it.isNotBlank() },
    )

    // Blockgröße für IN-Listen in den Abfragen.
    private const val CHUNK = 400
}
