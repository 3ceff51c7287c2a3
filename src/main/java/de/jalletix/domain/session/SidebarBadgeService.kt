/*
 * Computes the sidebar counters by running raw SQL COUNT queries, plus one MIN lookup, through the
 * open company's driver. Each call reads the session and the clock again, so the counts follow the
 * company and date at call time. The dunning count reuses the overdue clause and adds age and
 * draft conditions.
 */
package de.jalletix.domain.session

import app.cash.sqldelight.db.SqlDriver

import de.jalletix.core.ids.AppClock
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.domain.RawSql

import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** Offene Zähler für die Sidebar — mandantengefilterte COUNT-Abfragen über die
 *  aktuell geöffnete Firma. Ohne offene Firma oder ohne Treiber stets Nullen. */
class SidebarBadgeService(
    private val session: CompanySession,
    private val clock: AppClock = SystemAppClock,
) {
    fun counts(): SidebarBadgeCounts {
        val open = session.current.value ?: return SidebarBadgeCounts()
        val driver: SqlDriver = open.driver ?: return SidebarBadgeCounts()
        // Doubling single quotes keeps the id inside the quoted SQL literal it is spliced into:
        // a'b becomes a''b.
        val cid = open.companyId.replace("'", "''")
        // The date's ISO text orders correctly against due_date in a string comparison when
        // due_date uses the same year-month-day form.
        val today = clock.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
        // Gemeinsame Basis: offene Rechnungen der Firma, deren Fälligkeit vor heute liegt.
        // Der Mahnvorschlag zählt davon jene, die die kürzeste konfigurierte Mahnfrist
        // erreicht haben und noch keinen Mahnungsentwurf besitzen.
        val overdueSql = "FROM sales_document sd JOIN open_item oi ON oi.sales_document_id = sd.id " +
            "WHERE sd.company_id = '$cid' AND sd.doc_type " +
            "IN ('RECHNUNG','SCHLUSSRECHNUNG','ABSCHLAGSRECHNUNG') " +
            "AND oi.status IN ('OPEN','PARTIALLY_PAID','OVERDUE') AND sd.due_date IS NOT NULL " +
            "AND sd.due_date < '$today'"
        val overdue = RawSql.queryLong(driver, "SELECT COUNT(*) $overdueSql").toInt()
        // MIN over no rows yields NULL, so -1 marks a company with no dunning levels configured.
        val minDunningDays = RawSql.queryLong(
            driver,
            "SELECT COALESCE(MIN(days_after_due), -1) FROM dunning_level_config WHERE company_id = '$cid'",
        )
        // Age in whole days: an invoice due ten days ago gives 10, which is not counted while the
        // shortest period is 14.
        val dunning = if (minDunningDays < 0L) 0 else RawSql.queryLong(
            driver,
            "SELECT COUNT(*) $overdueSql AND CAST(julianday('$today') - julianday(sd.due_date) " +
                "AS INTEGER) >= $minDunningDays AND NOT EXISTS (SELECT 1 FROM sales_document m " +
                "WHERE m.corrects_document_id = sd.id AND m.doc_type = 'MAHNUNG' " +
                "AND m.status = 'DRAFT')",
        ).toInt()
        val receipts = RawSql.queryLong(
            driver,
            "SELECT COUNT(*) FROM receipt WHERE company_id = '$cid' AND status <> 'GEBUCHT'",
        ).toInt()
        val bank = RawSql.queryLong(
            driver,
            "SELECT COUNT(*) FROM bank_transaction bt " +
                "JOIN bank_account ba ON ba.id = bt.bank_account_id " +
                "WHERE ba.company_id = '$cid' AND bt.status = 'UNMATCHED'",
        ).toInt()
        // Positional order matches the SidebarBadgeCounts constructor: overdue, dunning, receipts,
        // bank.
        return SidebarBadgeCounts(overdue, dunning, receipts, bank)
    }
}
