/*
 * Runs the customer and supplier editors, the contacts CSV wizard and the customer list against a
 * freshly created company, reading results back through CustomerRepository or a list view model.
 * openTestSession builds that company in a new temporary workspace; the catalog tests import it
 * too. Each test class opens one session per instance and closes it after each test, so no data
 * carries over between tests.
 */
package de.jalletix.app.screens.contacts

import de.jalletix.app.navigation.ContactImportEntity
import de.jalletix.data.driver.DriverFactory
import de.jalletix.data.secret.InMemorySecretStore
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.domain.company.NewCompanyRequest
import de.jalletix.domain.contacts.ContactKind
import de.jalletix.domain.contacts.CustomerRepository
import de.jalletix.domain.session.CompanySession
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Opens a fresh company in a temporary workspace, as the app's session does. */
internal fun openTestSession(): CompanySession {
    val paths = WorkspacePaths(Files.createTempDirectory("contacts-vm").toFile()).also { it.ensureAppRoot() }
    // An in-memory secret store, so the company's key lives only as long as this workspace
    // service.
    val workspaces = CompanyWorkspaceService(paths, InMemorySecretStore(), DriverFactory.openRegistryDatabase(paths.registryDbFile))
    return CompanySession(workspaces, paths).also {
        // adopt takes the result of create directly, so the new company is the session's open
        // company when the helper returns.
        it.adopt(workspaces.create(NewCompanyRequest(name = "Muster", legalName = "Muster GmbH", street = "Hauptstr. 1", postalCode = "10115", city = "Berlin")))
    }
}

class ContactsViewModelsTest {
    private val session = openTestSession()

    @AfterTest
    fun close() = session.close()

    /**
     * Fills and saves a new customer; the tags text holds an empty entry and stray spaces, which
     * the first test expects to end up as exactly two trimmed tags.
     */
    private fun newCustomer(name: String, email: String): CustomerEditorUiState {
        val vm = CustomerEditorViewModel(session)
        vm.load(null)
        vm.setCompanyName(name)
        vm.setEmail(email)
        vm.setStreet("Karl-Liebknecht-Str. 118"); vm.setPostalCode("04275"); vm.setCity("Leipzig")
        vm.setContactPersonName("Jonas Hofmann")
        vm.setTagsText("Stammkunde, , B2B ")
        vm.save()
        return vm.state.value
    }

    @Test
    fun `the customer editor saves a new customer with contact person and tags, and a second one with the same e-mail shows the first as duplicate`() {
        val saved = newCustomer("Hofmann Bau GmbH", "j.hofmann@hofmann-bau.de")
        assertTrue(saved.saved)
        assertNull(saved.error)
        val id = saved.customerId!!
        assertEquals(listOf("Jonas Hofmann"), CustomerRepository.contactPersons(session.requireDb(), ContactKind.CUSTOMER, id).map { it.name })
        assertEquals(setOf("Stammkunde", "B2B"), CustomerRepository.tagsFor(session.requireDb(), ContactKind.CUSTOMER, id).map { it.name }.toSet())

        // Typing an e-mail already stored lists that customer as a duplicate while the new form is
        // still unsaved.
        val second = CustomerEditorViewModel(session)
        second.load(null)
        second.setEmail("j.hofmann@hofmann-bau.de")
        assertEquals(listOf(id), second.state.value.duplicates.map { it.id })

        // Loaded for editing, the same e-mail must not flag the customer as a duplicate of itself.
        val edited = CustomerEditorViewModel(session)
        edited.load(id)
        assertEquals("Hofmann Bau GmbH", edited.state.value.companyName)
        edited.setEmail("j.hofmann@hofmann-bau.de")
        assertTrue(edited.state.value.duplicates.isEmpty(), "the customer being edited is no duplicate of itself")
    }

    @Test
    fun `the customer editor reports an invalid e-mail and saves nothing`() {
        // "kein-mail" has no @, so save ends with an error, not saved and not saving, and the
        // first customer page stays empty.
        val state = newCustomer("Kaiser & Partner", "kein-mail")
        assertTrue(!state.saved && !state.saving && state.error != null)
        assertEquals(0, CustomerRepository.page(session.requireDb(), session.requireCompanyId(), false, null, 50, 0).size)
    }

    @Test
    fun `the supplier editor saves a new supplier with bank data and warns of a second one with the same IBAN`() {
        val vm = SupplierEditorViewModel(session)
        vm.load(null)
        vm.setName("Elektro Großhandel Nord")
        vm.setIban("DE89370400440532013000")
        vm.setPaymentTermsDaysText("30")
        vm.save()
        val saved = vm.state.value
        assertTrue(saved.saved, saved.error.toString())

        val second = SupplierEditorViewModel(session)
        second.load(null)
        second.setIban("DE89370400440532013000")
        // The same IBAN on a second new supplier yields exactly one duplicate, the supplier saved
        // above.
        assertEquals(1, second.state.value.duplicates.size)
    }

    @Test
    fun `the contacts CSV wizard imports a customer file with one bad row and reports the count`() {
        val vm = ContactsCsvImportWizardViewModel(session)
        vm.init(ContactImportEntity.Customer)
        // The second row has no company name, so its preview carries the error "Name fehlt" and
        // only the first row is imported.
        vm.loadFile(
            "kunden.csv",
            ("Firma,Straße,PLZ,Ort,E-Mail\n" +
                "Hofmann Bau GmbH,Karl-Liebknecht-Str. 118,04275,Leipzig,j.hofmann@hofmann-bau.de\n" +
                ",Nikolaistraße 27,04109,Leipzig,info@example.de\n").toByteArray(),
        )
        // With a file loaded the wizard may go on.
        assertTrue(vm.canProceed())
        // Three steps reach the preview; the fourth imports and lands on the last step.
        vm.goNext(); vm.goNext(); vm.goNext()
        assertEquals(listOf(emptyList(), listOf("Name fehlt")), vm.state.value.customerPreview.map { it.errors })
        vm.goNext()
        assertEquals(1, vm.state.value.importedCount)
        assertEquals(CONTACTS_IMPORT_STEP_COUNT - 1, vm.state.value.stepIndex)
        // After the import goBack keeps the wizard on the last step.
        vm.goBack()
        assertEquals(CONTACTS_IMPORT_STEP_COUNT - 1, vm.state.value.stepIndex, "no way back after the import")

        val list = CustomersViewModel(session).also { it.refresh() }
        assertEquals(listOf("Hofmann Bau GmbH"), list.state.value.customers.map { it.companyName })
    }

    @Test
    fun `the customer list keeps a note on the selected customer, archives it into the archived tab and restores it`() {
        val id = newCustomer("Hofmann Bau GmbH", "j.hofmann@hofmann-bau.de").customerId!!
        val vm = CustomersViewModel(session)
        // The list view model picks the first customer without any select call.
        assertEquals(id, vm.state.value.selectedId, "the first customer is selected on first load")
        vm.select(id)
        // The note body is stored trimmed and the input field is cleared.
        vm.setNewNoteText("  Rückruf am Montag ")
        vm.addNote()
        assertEquals("", vm.state.value.newNoteText)
        assertEquals(listOf("Rückruf am Montag"), vm.state.value.notes.map { it.body })

        // Archiving moves the customer to the archived tab; restore brings it back to the active
        // one.
        vm.archive(id)
        assertTrue(vm.state.value.customers.isEmpty())
        vm.setArchivedTab(true)
        assertEquals(listOf(id), vm.state.value.customers.map { it.id })
        vm.restore(id)
        vm.setArchivedTab(false)
        assertEquals(listOf(id), vm.state.value.customers.map { it.id })
    }
}
