/*
 * Builds the invoice list on top of the shared SalesListViewModel by overriding its row mapping,
 * year choice, status filtering and tab counts, and adds a ZIP export. The tab labels connect tabs
 * and statusFilter, so both must use identical strings. exportZip reloads every filtered id from
 * the database and passes the documents to the export use case.
 */
package de.jalletix.app.screens.sales

import de.jalletix.domain.sales.SalesDocStatus
import de.jalletix.domain.sales.SalesExportUseCase
import de.jalletix.domain.sales.SalesListItem
import de.jalletix.domain.sales.SalesListKind
import de.jalletix.domain.sales.SalesListSummary
import de.jalletix.domain.sales.SalesRepository
import de.jalletix.domain.session.CompanySession

/**
 * ViewModel der Rechnungsliste: Gemeinsamer Listen-Kern in [SalesListViewModel], hier nur die
 * rechnungsspezifischen Bausteine (Zeilen-Mapping, Tabs, Statusfilter, effektives Jahr, Massen-ZIP).
 */
class InvoicesListViewModel(
    session: CompanySession,
    private val exportUseCase: SalesExportUseCase,
) : SalesListViewModel(session, SalesListKind.INVOICES) {

    override fun mapRow(item: SalesListItem): SalesListRow =
        row(item).copy(
            secondaryDate = date(item.dueDate),
            formatText = exportFormatLabel(item.exportFormat),
        )

    /**
     * Keeps the requested year only if it is in years, otherwise takes the first year. For
     * example, 2020 with years [2024, 2023] gives 2024. An empty years list falls back to
     * requested, even when that is null.
     */
    override fun effectiveYear(requested: Int?, years: List<Int>): Int? =
        if (requested != null && requested in years) requested else years.firstOrNull() ?: requested

    /**
     * Any label not matched here, including the all tab, gives null to null.
     */
    override fun statusFilter(tab: String): Pair<Set<SalesDocStatus>?, Set<SalesDocStatus>?> =
        when (tab) {
            "Entwürfe" -> setOf(SalesDocStatus.DRAFT) to null
            "Überfällig" -> setOf(SalesDocStatus.OVERDUE) to null
            "Offen" -> OPEN_STATUSES to null
            "Bezahlt" -> setOf(SalesDocStatus.PAID) to null
            else -> null to null
        }

    override fun tabs(summary: SalesListSummary): List<Pair<String, Int>> = listOf(
        salesStrings.allTab to summary.totalCount.toInt(),
        "Entwürfe" to summary.count(listOf(SalesDocStatus.DRAFT)).toInt(),
        "Offen" to summary.count(OPEN_STATUSES).toInt(),
        "Überfällig" to summary.count(listOf(SalesDocStatus.OVERDUE)).toInt(),
        "Bezahlt" to summary.count(listOf(SalesDocStatus.PAID)).toInt(),
    )

    /** Massen-Export aller gefilterten Belege als ZIP. */
    fun exportZip(): ByteArray {
        val db = session.requireDb()
        // mapNotNull drops ids that have no stored document, so the ZIP can hold fewer files than
        // the filter shows.
        val docs = allFilteredIds().mapNotNull { SalesRepository.findById(db, it) }
        return exportUseCase.renderBulkZip(docs)
    }
}
