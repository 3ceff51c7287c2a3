package de.jalletix.app.screenshots

import de.jalletix.domain.accounting.ChartOfAccountsSeeder
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.domain.company.NewCompanyRequest
import de.jalletix.domain.demo.DemoSeeder
import de.jalletix.domain.session.CompanySession
import org.koin.core.Koin

/**
 * The first-run state: one fresh, empty company workspace with no demo records,
 * created at the [DemoSeeder]'s fixed time and adopted into the [CompanySession].
 */
suspend fun seedEmptyCompany(koin: Koin) {
    val workspaceService = koin.get<CompanyWorkspaceService>()
    // Only the company itself is created. No demo records are seeded.
    val request = NewCompanyRequest(
        name = "Leerfirma GmbH",
        legalName = "Leerfirma GmbH",
        legalForm = "GmbH",
        accountingMode = "EUER",
        street = "Musterstr. 1",
        postalCode = "04105",
        city = "Leipzig",
        chartOfAccounts = ChartOfAccountsSeeder.Chart.SKR03,
    )
    // Creation time is the DemoSeeder's fixedNow, not the system clock, so this company's
    // timestamps match the demo seeder's fixed time on every run.
    val handle = workspaceService.create(request, "empty", koin.get<DemoSeeder>().fixedNow)
    koin.get<CompanySession>().adopt(handle)
}
