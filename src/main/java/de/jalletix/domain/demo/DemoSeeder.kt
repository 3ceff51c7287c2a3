package de.jalletix.domain.demo

import de.jalletix.domain.accounting.ChartOfAccountsSeeder
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.domain.company.NewCompanyRequest
import de.jalletix.domain.session.CompanySession
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * Creates the demo company workspace, adopts it in the session and lets every contributor seed
 * its slice in ascending [DemoContributor.order]. [fixedToday] and [fixedNow] keep all dates and
 * persisted timestamps deterministic.
 */
class DemoSeeder(
    private val workspaceService: CompanyWorkspaceService,
    private val session: CompanySession,
    private val contributors: List<DemoContributor>,
) {
    /** Fixed "demo today" used as the anchor for all demo dates. */
    val fixedToday: LocalDate = LocalDate(2026, 9, 28)
    /**
     * Same calendar day as fixedToday, at 09:00 UTC.
     */
    val fixedNow: Instant = Instant.parse("2026-09-28T09:00:00Z")

    suspend fun seed(): String {
        // Passing fixedNow keeps the workspace's own timestamps identical on every demo run.
        val handle = workspaceService.create(demoCompanyRequest(), "demo", fixedNow)
        // Must come before building the context, because its db and companyId getters read from
        // the session.
        session.adopt(handle)
        val ctx = DemoContext(session, fixedToday, fixedNow)
        // If a contributor throws, the remaining ones are skipped and the exception leaves seed().
        contributors.sortedBy { it.order }.forEach { it.seed(ctx) }
        return handle.companyId
    }

    /**
     * Hard-coded, so every demo workspace starts with the same company master data.
     */
    private fun demoCompanyRequest(): NewCompanyRequest = NewCompanyRequest(
        "Sonnfeld Licht & Raum", "Sonnfeld Licht & Raum", "Einzelunternehmen", "Jana Sonnfeld",
        "Lindenweg 12", "04105", "Leipzig", "DE",
        "info@sonnfeld-licht.example", "+49 341 5550100",
        taxNumber = "231/245/18830",
        vatId = "DE301772048", taxOffice = "Finanzamt Leipzig II", iban = "DE05860555920010904471",
        bic = "WELADE8LXXX", bankName = "Sparkasse Leipzig",
        defaultCurrency = "EUR", chartOfAccounts = ChartOfAccountsSeeder.Chart.SKR03, accountingMode = "EUER", vatLiable = true,
        kleinunternehmer = false, vatPeriodBasis = "SOLL", defaultPaymentTermDays = 14L,
        ustvaInterval = "QUARTERLY", taxAdviserName = "Steuerberatung Kessler & Brandt", datevConsultantNumber = "1048221",
        datevClientNumber = "20417",
    )
}
