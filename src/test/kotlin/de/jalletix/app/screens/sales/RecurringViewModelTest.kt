/*
 * Creates a monthly recurring template whose start is yesterday, so it is already due. It then
 * drives RecurringViewModel to generate invoices and checks the generated count. It also checks
 * that the template records the generated document and a later next run. The work happens in a
 * SalesCompany set up in a JUnit temporary directory.
 */
package de.jalletix.app.screens.sales

import de.jalletix.domain.sales.RecurringDocumentTemplate
import de.jalletix.domain.sales.RecurringInterval
import de.jalletix.domain.sales.RecurringInvoiceUseCase
import de.jalletix.domain.sales.SalesCompany
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.todayIn
import org.junit.jupiter.api.io.TempDir

class RecurringViewModelTest {
    @TempDir lateinit var root: File

    @Test
    fun `the recurring dialog lists a due template, generates its invoice and moves the next run on`() {
        val c = SalesCompany(root)
        val useCase = RecurringInvoiceUseCase(c.session)
        // Yesterday in the system time zone, so the template is due no matter when the test runs.
        val start = Clock.System.todayIn(TimeZone.currentSystemDefault()).minus(DatePeriod(days = 1))
        useCase.createTemplate("Wartungsvertrag", RecurringDocumentTemplate(c.customerId, lines = emptyList()), RecurringInterval.MONTHLY, start)
        val vm = RecurringViewModel(useCase)
        runBlocking { withTimeout(20_000) { vm.state.first { !it.loading && it.templates.size == 1 } } }

        vm.generateDue()
        // The wait ends only when a count is set and the single template's next run lies after
        // start, which is the moved-on date the test checks.
        val done = runBlocking { withTimeout(20_000) { vm.state.first { it.generatedCount != null && it.templates.single().next_run_date > start } } }
        assertEquals(1, done.generatedCount)
        assertTrue(done.templates.single().last_generated_document_id != null)
    }
}
