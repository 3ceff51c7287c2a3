/*
 * Builds and runs the raw SQL behind the sales document lists: one WHERE clause and one ORDER BY,
 * derived from a SalesListQuery, serve the paged rows, the full ID list and the summary bar.
 * page() selects the page's IDs in a key subquery first and then joins the display columns. The
 * shared clause binds "today" as ?1 and the company as ?2, so the effective status expression EFF
 * can use today wherever it appears. Year bounds and LIMIT/OFFSET follow as anonymous
 * placeholders, so the parameter list must stay in exactly that order.
 */
package de.jalletix.domain.sales

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlPreparedStatement

import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.session.CompanySession

import kotlinx.datetime.LocalDate

/**
 * Listenabfrage des Belegjournals: ein Generator für alle Listenarten mit
 * festen Filterklauseln (Firma, Dokumenttypen, Jahr), wahlweise Status-IN-
 * bzw. NOT-IN-Filter auf dem effektiven Status [EFF], server-seitiger
 * Sortierung und Offset-Paging. Die Summenleiste arbeitet auf allen
 * Treffern (`SalesListSummary`), das Paging nur auf den angezeigten Zeilen.
 * Abfragen laufen auf dem rohen Treiber.
 */
class SalesListService(private val session: CompanySession) {

    /** Eine Seite der Liste: höchstens [limit] Zeilen ab [offset]. */
    fun page(query: SalesListQuery, limit: Int = DEFAULT_PAGE_SIZE, offset: Int = 0): List<SalesListItem> {
        val db = driver()
        // params holds today, company and, with a year filter, the two year bounds; LIMIT and
        // OFFSET are appended later, so their anonymous ? placeholders number after these.
        val (where, params) = whereClause(query)
        // The order is used twice: the inner subquery uses it to pick the page, and the outer
        // query repeats it because the joins do not keep the subquery's row order.
        val order = orderBy(query)
        // The key subquery limits rows first, so the correlated subselects run only for rows on
        // the page. These are the corrected invoice's open amount, an order's invoiced sum net of
        // credits, and a delivery note's line names in position order. The column order must match
        // item().
        val sql = """
            SELECT sd.id, sd.doc_type, sd.status, $EFF, sd.number, sd.issue_date, sd.due_date, sd.valid_until,
                   sd.grand_total_cents, sd.export_format, $CUSTOMER_NAME, sd.reason, sd.dunning_level, sd.dunning_fee_cents,
                   src.number, po.number, cor.number, cor.due_date, bil.number,
                   (SELECT oi.original_amount - oi.paid_amount FROM open_item oi WHERE oi.sales_document_id = sd.corrects_document_id),
                   CASE WHEN sd.doc_type = 'AUFTRAGSBESTAETIGUNG' THEN (
                       SELECT COALESCE(SUM(ab.due_payable_cents - ab.credited_cents), 0) FROM sales_document ab
                       WHERE ab.parent_order_id = sd.id AND ab.doc_type IN ('RECHNUNG', 'ABSCHLAGSRECHNUNG', 'SCHLUSSRECHNUNG') AND ab.status NOT IN ('DRAFT', 'CANCELLED')
                   ) ELSE 0 END,
                   CASE WHEN sd.doc_type = 'LIEFERSCHEIN' THEN (
                       SELECT group_concat(l.name, ', ') FROM (SELECT name FROM sales_line WHERE sales_document_id = sd.id ORDER BY position) l
                   ) END
            FROM (${keySelect(query)} WHERE $where ORDER BY $order LIMIT ? OFFSET ?) k
            JOIN sales_document sd ON sd.id = k.id
            LEFT JOIN customer c ON c.id = sd.customer_id
            LEFT JOIN sales_document src ON src.id = sd.source_document_id
            LEFT JOIN sales_document po ON po.id = sd.parent_order_id
            LEFT JOIN sales_document cor ON cor.id = sd.corrects_document_id
            LEFT JOIN sales_document bil ON bil.id = sd.billed_in_document_id
            ORDER BY $order
        """.trimIndent()
        // LIMIT and OFFSET are the last placeholders in the text, so they must be the last bound
        // values.
        val all = params + listOf(limit.toLong(), offset.toLong())
        // The capacity hint is capped so a very large limit does not preallocate a large list.
        return buildList(limit.coerceAtMost(256)) {
            // A null identifier asks the driver for a fresh statement rather than a cached one,
            // since the SQL text varies with the query.
            db.executeQuery(null, sql, { c ->
                while (c.next().value) add(c.item())
                QueryResult.Unit
            }, all.size, { bindAll(all) }).value
        }
    }

    /** Alle Treffer-IDs in SQL-Sortierung. */
    fun ids(query: SalesListQuery): List<String> {
        // Uses the same clause and order as page() without LIMIT, so the IDs come out in the order
        // of the concatenated pages.
        val (where, params) = whereClause(query)
        return buildList {
            driver().executeQuery(null,
                "${keySelect(query)} WHERE $where ORDER BY ${orderBy(query)}",
                { c ->
                    while (c.next().value) c.getString(0)?.let { add(it) }
                    QueryResult.Unit
                }, params.size, { bindAll(params) }).value
        }
    }

    /**
     * Summenleiste über alle Treffer (unabhängig vom Status-Filter; der
     * Typfilter bleibt wirksam): Anzahl und Bruttosumme je effektivem Status
     * [EFF] (eine Query), dazu die je Liste berechnete Zusatzgröße
     * (Betrag bzw. Anzahl).
     */
    fun summary(query: SalesListQuery): SalesListSummary {
        val db = driver()
        // Statuszahlen ohne Statusfilter, damit sie nicht vom gewählten Status abhängen.
        val base = query.copy(statusIn = null, statusNotIn = null)
        // The base clause still filters by company, document types and year; only the status
        // filters are dropped.
        val (where, params) = whereClause(base)
        // Keeps statuses in the order the grouped rows arrive.
        val byStatus = LinkedHashMap<SalesDocStatus, Pair<Long, Money>>()
        // INDEXED BY makes SQLite fail to prepare the statement if sales_document_list_idx does
        // not exist or cannot be used.
        db.executeQuery(null,
            "SELECT $EFF AS eff, COUNT(*), COALESCE(SUM(sd.grand_total_cents), 0) " +
                "FROM sales_document sd INDEXED BY sales_document_list_idx WHERE $where GROUP BY eff",
            { c ->
                while (c.next().value) {
                    // A status string that is not a SalesDocStatus constant is skipped instead of
                    // failing the whole summary.
                    val status = c.getString(0)?.let { runCatching { SalesDocStatus.valueOf(it) }.getOrNull() } ?: continue
                    // A NULL sum becomes zero through cents().
                    byStatus[status] = (c.getLong(1) ?: 0L) to c.getLong(2).cents()
                }
                QueryResult.Unit
            }, params.size, { bindAll(params) }).value

        // Years depend only on the list kind, not on the selected year.
        val years = years(query.kind)
        var amount: Money = Money.zero()
        var count = 0L
        // Each row adds its corrected invoice's open amount; rows without an open item yield NULL,
        // which SUM ignores.
        val dunningBase = "SELECT COALESCE(SUM((SELECT oi.original_amount - oi.paid_amount " +
            "FROM open_item oi WHERE oi.sales_document_id = p.corrects_document_id)), 0) " +
            "FROM (SELECT sd.id, sd.grand_total_cents, sd.corrects_document_id, sd.billed_in_document_id FROM sales_document sd WHERE $where) p"
        // Yields the kind-specific SQL and whether its single value is a count or a cent amount.
        // For ORDERS, an order of 100000 cents with down payment invoices of 30000 payable and 0
        // credited gives 30000 < 100000, so it counts. Orders with a zero total always count.
        val (sql, wantCount) = when (query.kind) {
            // Auftragsbestätigungen: Summe der Aufträge, die durch
            // Abschlagsrechnungen noch nicht vollständig abgedeckt sind.
            SalesListKind.ORDERS -> "SELECT COALESCE(SUM(p.grand_total_cents), 0) FROM " +
                "(SELECT sd.id, sd.grand_total_cents, sd.corrects_document_id, sd.billed_in_document_id FROM sales_document sd WHERE $where) p " +
                "WHERE p.grand_total_cents = 0 OR (SELECT COALESCE(SUM(ab.due_payable_cents - ab.credited_cents), 0) FROM sales_document ab " +
                "WHERE ab.parent_order_id = p.id AND ab.doc_type = 'ABSCHLAGSRECHNUNG' AND ab.status NOT IN ('DRAFT', 'CANCELLED')) < p.grand_total_cents" to false
            // Mahnungen: offener Betrag der angemahnten Rechnung.
            SalesListKind.DUNNING -> dunningBase to false
            // Lieferscheine: Anzahl der noch nicht berechneten Lieferscheine.
            SalesListKind.DELIVERY_NOTES -> "SELECT COUNT(*) FROM (SELECT sd.id, sd.grand_total_cents, sd.corrects_document_id, sd.billed_in_document_id FROM sales_document sd WHERE $where) p " +
                "WHERE p.billed_in_document_id IS NULL" to true
            else -> null to false
        }
        // For other list kinds the extra amount stays zero and the count stays 0.
        if (sql != null) {
            db.executeQuery(null, sql, { c ->
                if (c.next().value) {
                    val v = c.getLong(0) ?: 0L
                    if (wantCount) count = v else amount = v.cents()
                }
                QueryResult.Unit
            }, params.size, { bindAll(params) }).value
        }
        return SalesListSummary(byStatus, years, amount, count)
    }

    /** Kalenderjahre mit Belegen der Listenart, neueste zuerst. */
    fun years(kind: SalesListKind): List<Int> = buildList {
        // Type names are inlined as literals; only the company is bound.
        val typeList = kind.types.joinToString(",") { "'${it.name}'" }
        // The year is the first four characters of the ISO issue_date, cast to an integer.
        driver().executeQuery(null,
            "SELECT DISTINCT CAST(substr(issue_date, 1, 4) AS INTEGER) y FROM sales_document " +
                "INDEXED BY sales_document_list_idx WHERE company_id = ? AND doc_type IN ($typeList) ORDER BY y DESC",
            { c ->
                while (c.next().value) c.getLong(0)?.let { add(it.toInt()) }
                QueryResult.Unit
            }, 1, { bindString(0, companyId()) }).value
    }

    /**
     * Schlüsselabfrage über `sales_document`; die Kundentabelle wird nur für
     * die Kundensortierung hinzugenommen.
     */
    private fun keySelect(query: SalesListQuery): String =
        "SELECT sd.id AS id FROM sales_document sd" +
            if (query.sort == SalesListSortKey.CUSTOMER) " LEFT JOIN customer c ON c.id = sd.customer_id" else ""

    /** Gemeinsame Klausel + Parameterliste (Firma, Typen, Jahr, Status). */
    private fun whereClause(query: SalesListQuery): Pair<String, List<Any?>> {
        // Order matters: today must be first (?1) and the company second (?2), because EFF and the
        // company clause refer to them by number.
        val params = mutableListOf<Any?>(query.today.toString(), companyId())
        val clauses = mutableListOf("sd.company_id = ?2")
        // The enum names of the kind's types are written into the SQL as literals, not bound.
        clauses += "sd.doc_type IN (${query.kind.types.joinToString(",") { "'${it.name}'" }})"
        // Half-open range on ISO date strings: year y matches from "y-01-01" up to, but not
        // including, "(y+1)-01-01".
        query.year?.let { year ->
            clauses += "sd.issue_date >= ? AND sd.issue_date < ?"
            params += "$year-01-01"
            params += "${year + 1}-01-01"
        }
        // A present but empty inclusion list adds the always-false clause "0", so no rows match.
        query.statusIn?.let { values ->
            // Leere Auswahl = keine Treffer
            clauses += if (values.isEmpty()) "0"
                else "$EFF IN (${values.joinToString(",") { "'${it.name}'" }})"
        }
        // An empty exclusion list adds nothing.
        query.statusNotIn?.takeIf { it.isNotEmpty() }?.let { values ->
            clauses += "$EFF NOT IN (${values.joinToString(",") { "'${it.name}'" }})"
        }
        return clauses.joinToString(" AND ") to params
    }

    /** Sortierschlüssel mit Richtung; der Tiebreaker hält die Reihenfolge zwischen den Seiten stabil. */
    private fun orderBy(query: SalesListQuery): String {
        val dir = if (query.ascending) "ASC" else "DESC"
        // Each key is an SQL expression; CUSTOMER relies on the alias c, which keySelect joins
        // only for that sort.
        val key = when (query.sort) {
            SalesListSortKey.ISSUE_DATE -> "sd.issue_date"
            SalesListSortKey.NUMBER -> "sd.number"
            // Matches CUSTOMER_NAME but compares case-insensitively.
            SalesListSortKey.CUSTOMER -> "COALESCE(NULLIF(trim(c.company_name), ''), " +
                "NULLIF(trim(COALESCE(c.first_name, '') || ' ' || COALESCE(c.last_name, '')), ''), " +
                "c.customer_number) COLLATE NOCASE"
            SalesListSortKey.DUE_DATE -> "sd.due_date"
            SalesListSortKey.VALID_UNTIL -> "sd.valid_until"
            SalesListSortKey.AMOUNT -> "sd.grand_total_cents"
            // Correlated subqueries let rows sort by values from the corrected document without a
            // join in the key subquery.
            SalesListSortKey.CORRECTS_NUMBER -> "(SELECT cn.number FROM sales_document cn WHERE cn.id = sd.corrects_document_id)"
            SalesListSortKey.CORRECTS_OUTSTANDING -> "(SELECT oi.original_amount - oi.paid_amount FROM open_item oi " +
                "WHERE oi.sales_document_id = sd.corrects_document_id)"
        }
        // The trailing sd.id is unique, so the order is total and rows with equal keys cannot swap
        // between pages.
        return "$key $dir, sd.issue_date DESC, sd.created_at DESC, sd.id"
    }

    /**
     * The value at list position i is bound to index i; Ints are widened to Long, and everything
     * else is bound as its string form.
     */
    private fun SqlPreparedStatement.bindAll(values: List<Any?>) {
        values.forEachIndexed { i, v ->
            when (v) {
                is Long -> bindLong(i, v)
                is Int -> bindLong(i, v.toLong())
                else -> bindString(i, v.toString())
            }
        }
    }

    /**
     * Reads columns by position in page()'s SELECT. Required columns use !!, and an effective
     * status or export format that is not a known constant falls back to the stored status or PDF.
     */
    private fun SqlCursor.item() = SalesListItem(
        id = getString(0)!!,
        docType = NumberSequenceDocType.valueOf(getString(1)!!),
        status = SalesDocStatus.valueOf(getString(2)!!),
        effectiveStatus = runCatching { SalesDocStatus.valueOf(getString(3)!!) }.getOrDefault(SalesDocStatus.valueOf(getString(2)!!)),
        number = getString(4),
        issueDate = LocalDate.parse(getString(5)!!),
        dueDate = getString(6)?.let(LocalDate::parse),
        validUntil = getString(7)?.let(LocalDate::parse),
        grandTotal = getLong(8).cents(),
        exportFormat = runCatching { SalesExportFormat.valueOf(getString(9)!!) }.getOrDefault(SalesExportFormat.PDF),
        customerName = getString(10),
        reason = getString(11),
        dunningLevel = getLong(12)?.toInt(),
        dunningFee = getLong(13)?.cents(),
        sourceNumber = getString(14),
        parentOrderNumber = getString(15),
        correctsNumber = getString(16),
        correctsDueDate = getString(17)?.let(LocalDate::parse),
        billedInNumber = getString(18),
        correctsOutstanding = getLong(19)?.cents(),
        invoiced = getLong(20).cents(),
        positions = getString(21),
    )

    /**
     * Treats the value as cents with scale 2, e.g. 12345 becomes 123.45; null becomes zero.
     */
    private fun Long?.cents(): Money = Money.of(Decimal.ofUnscaled(this ?: 0L, 2))

    /** Roher Treiber der geöffneten Firma für die Listenabfragen. */
    private fun driver() = checkNotNull(session.requireOpen().driver) { "no raw driver for the open company" }

    private fun companyId() = session.requireCompanyId()

    /**
     * ORDER_EFF must be declared before EFF because non-const vals initialize in declaration
     * order. The const strings are inlined, so their position does not matter. Example: for an
     * order of 100000 cents with invoices of 60000 (PAID) and 40000 (SENT), not all invoices are
     * paid but one is, so the effective status is PARTIALLY_PAID. If both are PAID and their sum
     * is at least 100000, it is PAID.
     */
    companion object {
        // Default row count for page().
        const val DEFAULT_PAGE_SIZE = 100

        /** Gültige Folgerechnungen eines Auftrags (ohne Entwürfe und Stornos). */
        private const val ORDER_INVOICE =
            "ab.doc_type IN ('RECHNUNG', 'ABSCHLAGSRECHNUNG', 'SCHLUSSRECHNUNG') " +
                "AND ab.status NOT IN ('DRAFT', 'CANCELLED')"

        /**
         * Effektiver Status einer Auftragsbestätigung mit gültigen
         * Folgerechnungen: PAID, wenn alle bezahlt oder gutgeschrieben sind
         * und ihre Summe den Auftrag deckt; PARTIALLY_PAID, wenn mindestens
         * eine (teil)bezahlt ist; sonst der gespeicherte Status.
         */
        private val ORDER_EFF =
            "WHEN sd.doc_type = 'AUFTRAGSBESTAETIGUNG' AND sd.status NOT IN ('DRAFT', 'CANCELLED') " +
                "AND EXISTS (SELECT 1 FROM sales_document ab WHERE ab.parent_order_id = sd.id AND $ORDER_INVOICE) THEN " +
                "(CASE WHEN NOT EXISTS (SELECT 1 FROM sales_document ab WHERE ab.parent_order_id = sd.id AND $ORDER_INVOICE " +
                "AND ab.status NOT IN ('PAID', 'CREDITED')) AND (SELECT SUM(ab.due_payable_cents - ab.credited_cents) FROM sales_document ab " +
                "WHERE ab.parent_order_id = sd.id AND $ORDER_INVOICE) >= sd.grand_total_cents THEN " +
                "'" + SalesDocStatus.PAID.name + "' " +
                "WHEN EXISTS (SELECT 1 FROM sales_document ab WHERE ab.parent_order_id = sd.id AND $ORDER_INVOICE " +
                "AND ab.status IN ('PAID', 'PARTIALLY_PAID', 'CREDITED')) THEN '" + SalesDocStatus.PARTIALLY_PAID.name + "' " +
                "ELSE sd.status END) "

        /**
         * Effektiver Status als SQL-Ausdruck; ?1 = heute. Überfällige
         * Rechnungen werden OVERDUE, gutgeschriebene mit Restbetrag SENT bzw.
         * FINALIZED, abgelaufene versendete Angebote EXPIRED.
         */
        private val EFF = "(CASE " + ORDER_EFF +
            "WHEN sd.doc_type IN ('RECHNUNG', 'ABSCHLAGSRECHNUNG', 'SCHLUSSRECHNUNG') AND sd.due_date IS NOT NULL " +
            "AND sd.due_date < ?1 AND (sd.status IN ('SENT', 'PARTIALLY_PAID', 'FINALIZED', 'OVERDUE') OR " +
            "(sd.status = 'CREDITED' AND $OPEN_AMOUNT > 0)) THEN '" + SalesDocStatus.OVERDUE.name + "' " +
            "WHEN sd.doc_type IN ('RECHNUNG', 'ABSCHLAGSRECHNUNG', 'SCHLUSSRECHNUNG') AND sd.status = 'CREDITED' " +
            "AND $OPEN_AMOUNT > 0 THEN (CASE WHEN sd.sent_at IS NOT NULL THEN '" + SalesDocStatus.SENT.name +
            "' ELSE '" + SalesDocStatus.FINALIZED.name + "' END) " +
            "WHEN sd.doc_type = 'ANGEBOT' AND sd.status = 'SENT' AND sd.valid_until IS NOT NULL AND sd.valid_until < ?1 THEN '" + SalesDocStatus.EXPIRED.name + "' " +
            "ELSE sd.status END)"
        // Remaining amount of an invoice: payable minus paid minus credited. EFF uses it to treat
        // credited invoices with a remainder as still open (OVERDUE, SENT or FINALIZED).
        private const val OPEN_AMOUNT = "(sd.due_payable_cents - sd.paid_cents - sd.credited_cents)"

        /** Angezeigter Kundenname: Firma, sonst Vor- und Nachname, sonst Kundennummer. */
        private const val CUSTOMER_NAME =
            "COALESCE(NULLIF(trim(c.company_name), ''), " +
                "NULLIF(trim(COALESCE(c.first_name, '') || ' ' || COALESCE(c.last_name, '')), ''), " +
                "c.customer_number)"
    }
}
