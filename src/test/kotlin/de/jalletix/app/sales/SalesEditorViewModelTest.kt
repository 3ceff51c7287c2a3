/*
 * Runs the sales editor's jobs through SalesEditorViewModel, using the services of a SalesCompany
 * fixture. The jobs are building and finalizing an invoice, previewing and exporting it, taking a
 * customer's due date, refusing finalization after the trial, converting a quote and creating a
 * dunning letter. Some calls change state at once and are read from state.value. Others finish in
 * the background and are waited for with awaitState, and navigation() turns callback-based actions
 * into a returned document. The fixture's clock can be moved, which lets tests go past the trial
 * or a due date.
 */
package de.jalletix.app.sales

import de.jalletix.app.about.AppDialogs
import de.jalletix.app.screens.sales.SalesEditorUiState
import de.jalletix.app.screens.sales.SalesEditorViewModel
import de.jalletix.core.error.Outcome
import de.jalletix.domain.contacts.AddressInput
import de.jalletix.domain.contacts.ContactType
import de.jalletix.domain.contacts.CustomerDraft
import de.jalletix.domain.contacts.CustomerRepository
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.sales.SalesCompany
import de.jalletix.domain.sales.SalesDocStatus
import de.jalletix.domain.sales.SalesDocument
import de.jalletix.domain.sales.SalesExportFormat
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.LocalDate
import org.junit.jupiter.api.io.TempDir

/** The sales editor's jobs through SalesEditorViewModel, called as SalesDocumentEditorScreen calls it. */
class SalesEditorViewModelTest {
    @TempDir lateinit var root: File

    /**
     * Passes the fixture's services in constructor order without AppDialogs; only the licence test
     * builds the view model with dialogs.
     */
    private fun SalesCompany.editor() = SalesEditorViewModel(
        session, drafts, finalizer, conversions, corrections, export, payments, dunning, render,
    )

    private fun SalesEditorViewModel.awaitState(until: (SalesEditorUiState) -> Boolean): SalesEditorUiState =
        runBlocking { withTimeout(20_000) { state.first(until) } }

    /**
     * The action receives a callback that completes a future, and the test blocks on that future.
     * If the callback never fires, get() throws a TimeoutException after 20 seconds.
     */
    private fun navigation(start: ((SalesDocument) -> Unit) -> Unit): SalesDocument {
        val target = CompletableFuture<SalesDocument>()
        start { target.complete(it) }
        return target.get(20, TimeUnit.SECONDS)
    }

    @Test
    fun `an invoice with two lines for a customer is finalized, previewed and exported as PDF and XRechnung`() {
        val c = SalesCompany(root)
        val authority = CustomerRepository.create(
            c.session.requireDb(),
            CustomerDraft(
                companyId = c.session.requireCompanyId(), type = ContactType.COMPANY, companyName = "Stadtwerke Beispiel",
                firstName = null, lastName = null,
                billingAddress = AddressInput(street = "Rathausplatz 1", postalCode = "50667", city = "Köln"),
                shippingAddress = null, email = "rechnung@stadtwerke.de", phone = null, website = null,
                vatId = null, taxNumber = null, leitwegId = "05315000-12345-67",
            ),
            "local", c.clock.at,
        )
        val vm = c.editor()
        // Loading a new invoice with a customer id preselects that customer, so the name and
        // export format are set synchronously.
        vm.load(NumberSequenceDocType.RECHNUNG, null, (authority as Outcome.Success).value.id)
        // A customer with a Leitweg-ID starts as XRechnung.
        assertEquals("Stadtwerke Beispiel", vm.state.value.customerName)
        assertEquals(SalesExportFormat.XRECHNUNG, vm.state.value.document!!.exportFormat)

        vm.addLine()
        // addLine finishes in the background, so the test waits for the line count and only then
        // takes the new line's id.
        val first = vm.awaitState { it.document?.lines?.size == 1 }.lines.single().id
        vm.updateLine(first, name = "Elektroinstallation", quantityText = "2", unitPriceText = "100,00")
        vm.addLine()
        val second = vm.awaitState { it.document?.lines?.size == 2 }.lines.last().id
        vm.updateLine(second, name = "Fachbuch", unitPriceText = "50,00", vatRatePercent = 7)
        // 2 × 100,00 at 19% is 238,00 gross, and 50,00 at 7% is 53,50 gross, giving 291,50 in
        // total. The total also shows that the second line's untouched quantity counts as 1.
        val draft = vm.awaitState { it.grossText == "291,50 €" }
        assertEquals(listOf("Elektroinstallation", "Fachbuch"), draft.document!!.lines.map { it.name })

        vm.requestFinalize()
        // requestFinalize shows the number that will be assigned before anything is confirmed.
        assertEquals("RE-2026-0001", vm.state.value.previewNumber)
        vm.confirmFinalize()
        val done = vm.awaitState { it.isFinalized && !it.busy }
        assertEquals(null, done.message)
        assertEquals("RE-2026-0001", done.document!!.number)
        assertEquals(SalesDocStatus.FINALIZED, done.document!!.status)

        // applyPdfPreviewNow renders synchronously. The bytes start with the %PDF header of a PDF
        // file.
        vm.applyPdfPreviewNow()
        val preview = vm.state.value
        assertTrue(preview.showPdfPreview)
        assertEquals("%PDF", preview.pdfBytes!!.copyOfRange(0, 4).decodeToString())

        // With the XRECHNUNG format the export is an XML file named after the number. The state's
        // message is passed as the failure text, so a refused export explains itself.
        val xml = vm.exportForDownload()
        assertEquals("RE-2026-0001.xml", xml?.suggestedFileName, vm.state.value.message)
        // The XML writes the total with a decimal point, unlike the German display text.
        assertTrue("291.50" in xml!!.bytes.decodeToString())
    }

    @Test
    fun `a new invoice whose customer is picked in the editor gets the customer's due date`() {
        val c = SalesCompany(root)
        val vm = c.editor()
        vm.load(NumberSequenceDocType.RECHNUNG, null)
        // A new invoice has no due date until a customer with a payment term is chosen.
        assertNull(vm.state.value.document!!.dueDate)
        vm.setCustomer(c.customerId)
        // The company's default payment term: 14 days from 10.03.2026.
        assertEquals(LocalDate(2026, 3, 24), vm.awaitState { it.document?.customerId == c.customerId }.document!!.dueDate)
    }

    @Test
    fun `past the trial finalizing asks for a licence and retries once it is activated`() {
        val c = SalesCompany(root)
        // The first finalized invoice starts the trial; 30 days later it has run out.
        c.finalized(c.draft(NumberSequenceDocType.RECHNUNG, c.line(1, "Wartung", "1", "80.00", 19)))
        val draft = c.draft(NumberSequenceDocType.RECHNUNG, c.line(1, "Montage", "1", "50.00", 19))
        c.clock.at += 30.days
        // With AppDialogs passed in, the view model can open the licence dialog instead of only
        // showing a message.
        val dialogs = AppDialogs()
        val vm = SalesEditorViewModel(
            c.session, c.drafts, c.finalizer, c.conversions, c.corrections, c.export, c.payments, c.dunning, c.render, dialogs,
        )
        vm.load(NumberSequenceDocType.RECHNUNG, draft.id)
        vm.requestFinalize()
        vm.confirmFinalize()
        awaitLicenceDialog(dialogs, vm)
        val refused = vm.state.value
        // After the refusal the finalize modal is closed and the draft has still not been given a
        // number.
        assertFalse(refused.showFinalizeModal)
        assertFalse(refused.isFinalized)
        assertNull(refused.document!!.number)

        // Still no licence: the retry after the dialog is refused again and asks again.
        dialogs.licenseOpen = false
        // The flag is reset first, so awaitLicenceDialog waits for a fresh opening instead of
        // seeing the old one. onLicenseActivated is the retry hook the dialog calls after
        // activation.
        dialogs.onLicenseActivated!!.invoke()
        awaitLicenceDialog(dialogs, vm)
        assertFalse(vm.state.value.isFinalized)
    }

    private fun awaitLicenceDialog(dialogs: AppDialogs, vm: SalesEditorViewModel) = runBlocking {
        // Polls the plain flag every 20 ms, because AppDialogs is not observed through a flow
        // here. A null message shows the refusal went to the dialog and not to the editor's
        // message line.
        withTimeout(20_000) { while (!dialogs.licenseOpen) delay(20) }
        assertNull(vm.state.value.message)
    }

    @Test
    fun `a quote converts to an invoice draft carrying its lines`() {
        val c = SalesCompany(root)
        val quote = c.finalized(c.draft(NumberSequenceDocType.ANGEBOT, c.line(1, "Beratung", "3", "80.00", 19)))
        val vm = c.editor()
        vm.load(NumberSequenceDocType.ANGEBOT, quote.id)

        val invoice = navigation { vm.convertToInvoice(it) }
        assertEquals(NumberSequenceDocType.RECHNUNG, invoice.docType)
        assertEquals(SalesDocStatus.DRAFT, invoice.status)
        assertEquals(listOf("Beratung"), invoice.lines.map { it.name })
        // The converted draft carries the quote's lines, so its grand total is the same: 3 × 80,00
        // plus 19%.
        assertEquals(quote.grandTotal, invoice.grandTotal)
    }

    @Test
    fun `an overdue invoice gets a dunning letter at the first level`() {
        val c = SalesCompany(root)
        val invoice = c.finalized(c.draft(NumberSequenceDocType.RECHNUNG, c.line(1, "Wartung", "1", "200.00", 19)))
        // Seeds the default dunning levels, which the letter's level 1 is checked against below.
        c.dunning.seedDefaultLevels()
        // Thirty days on, the invoice is past the 14-day payment term that the due-date test
        // shows.
        c.clock.at += 30.days
        val vm = c.editor()
        vm.load(NumberSequenceDocType.RECHNUNG, invoice.id)

        val letter = navigation { vm.createDunning(it) }
        assertEquals(NumberSequenceDocType.MAHNUNG, letter.docType)
        // The letter is linked back to the invoice through correctsDocumentId.
        assertEquals(invoice.id, letter.correctsDocumentId)
        assertEquals(1, letter.dunningLevel)
    }
}
