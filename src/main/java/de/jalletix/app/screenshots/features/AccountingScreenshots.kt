/*
 * Declares the four accounting screenshot specs; two of them prepare the booking editor through
 * setup lambdas that reach the dependency graph via the global Koin context. Each setup reads the
 * current company session's database, finds or creates a journal entry, and then replaces the
 * navigator's current route with a BookingEditor carrying that entry's id. This supersedes the
 * spec's own BookingEditor(null) route. If a needed account or entry is missing, the helper
 * returns without navigating.
 */
package de.jalletix.app.screenshots.features

import de.jalletix.app.navigation.AccountingTab
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.screenshots.ScreenshotSpec
import de.jalletix.core.money.Money
import de.jalletix.domain.accounting.JournalService
import de.jalletix.domain.session.CompanySession

import kotlin.time.Clock

import kotlinx.datetime.LocalDate

import org.koin.core.context.GlobalContext

/**
 * Accounting screenshots — journal, booking editor (balanced draft, finalized
 * storno), open items.
 */
public val AccountingScreenshots: List<ScreenshotSpec> = listOf(
    ScreenshotSpec(
        name = "accounting_journal",
        route = Route.Accounting(tab = AccountingTab.Journal),
    ),
    // Balanced draft: a fresh DRAFT created right before rendering.
    ScreenshotSpec(
        name = "accounting_booking_draft_balanced",
        route = Route.BookingEditor(null),
        setup = { createAndOpenBalancedDraft() },
    ),
    // Finalized booking with its storno, opened via its reference.
    ScreenshotSpec(
        name = "accounting_booking_finalized_storno",
        route = Route.BookingEditor(null),
        setup = { openBookingByReference("KA-0927") },
    ),
    ScreenshotSpec(
        name = "accounting_open_items_receivables",
        route = Route.Accounting(tab = AccountingTab.OpenItems),
    ),
)

/** Opens an existing booking via its reference (replaces the backstack entry). */
private fun openBookingByReference(reference: String) {
    val koin = GlobalContext.get()
    val session = koin.get<CompanySession>()
    val db = session.requireDb()
    // Loads at most 1000 entries from offset 0 with the three filters passed as null, then matches
    // the reference in memory, so an entry beyond those rows is not found and the helper returns.
    val entry = db.accountingQueries.selectJournalEntriesByCompany(
        session.requireCompanyId(), null, null, null, 1000L, 0L,
    ).executeAsList().firstOrNull { it.reference == reference } ?: return
    // The matched reference is non-null, so the title is the reference itself.
    koin.get<Navigator>().replace(Route.BookingEditor(entry.id, entry.reference ?: entry.description))
}

/** Creates a balanced DRAFT and opens it in the editor. */
private fun createAndOpenBalancedDraft() {
    val koin = GlobalContext.get()
    val session = koin.get<CompanySession>()
    val db = session.requireDb()
    val companyId = session.requireCompanyId()
    // Uses the first account with the BANK role and gives up silently if the company has none.
    val bankId = db.accountingQueries.selectAccountsByRole(companyId, "BANK")
        .executeAsList().firstOrNull()?.id ?: return
    val suppliesId = db.accountingQueries.selectAccountsByRole(companyId, "OFFICE_SUPPLIES")
        .executeAsList().firstOrNull()?.id ?: return
    // Booking and document date are the same fixed day, while only the creation time below varies
    // per run.
    val date = LocalDate(2026, 9, 28)
    // Debits supplies with 29,40 and credits bank with the same amount, so both sides total 29,40
    // and the draft is balanced.
    val lines = listOf(
        JournalService.ManualLine(suppliesId, Money.parseGerman("29,40"), Money.zero()),
        JournalService.ManualLine(bankId, Money.zero(), Money.parseGerman("29,40")),
    )
    // No guard exists here, so every run of this setup adds another draft.
    val id = JournalService.createManualDraft(
        db = db,
        companyId = companyId,
        bookingDate = date,
        documentDate = date,
        description = "Bürobedarf Rossmann",
        lines = lines,
        now = Clock.System.now(),
    )
    koin.get<Navigator>().replace(Route.BookingEditor(id, "Bürobedarf Rossmann"))
}
