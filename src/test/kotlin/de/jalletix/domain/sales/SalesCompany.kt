/*
 * Builds a full sales environment on a given root folder. It creates a company and a customer at
 * the movable clock's time and opens a session on them. The sales use cases are then wired on that
 * session and clock, with finalization going through the trial licence gate and using the export
 * use case as its layout check. Tests make documents with draft and pass them to finalized, which
 * unwraps the Outcome or throws. The init block must stay above the use-case properties, because
 * Kotlin runs initializers in declaration order and they read session.
 */
package de.jalletix.domain.sales

import de.jalletix.core.error.Outcome
import de.jalletix.core.ids.AppClock
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Quantity
import de.jalletix.core.money.UnitPrice
import de.jalletix.core.money.VatRate
import de.jalletix.data.driver.DriverFactory
import de.jalletix.data.secret.InMemorySecretStore
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.domain.company.NewCompanyRequest
import de.jalletix.domain.contacts.AddressInput
import de.jalletix.domain.contacts.ContactType
import de.jalletix.domain.contacts.CustomerDraft
import de.jalletix.domain.contacts.CustomerRepository
import de.jalletix.domain.licensing.HttpLicenseClient
import de.jalletix.domain.licensing.LicenseLimits
import de.jalletix.domain.licensing.LicenseService
import de.jalletix.domain.licensing.SystemDeviceIdentity
import de.jalletix.domain.licensing.TrialLicenseGate
import de.jalletix.domain.licensing.TrialStore
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.session.CompanySession
import de.jalletix.einvoice.desktop.MustangEInvoiceWriter
import de.jalletix.pdf.PdfRendererImpl
import java.io.File
import kotlin.time.Instant

/**
 * A company created the way the program creates one, with a customer, a clock that tests move and
 * the sales use cases joined as salesModule joins them, behind the trial licence gate.
 */
class SalesCompany(root: File) {
    /**
     * Tests set this instant directly; every use case here shares the one instance, so moving it
     * moves them all.
     */
    class MovableClock(var at: Instant) : AppClock {
        override fun now() = at
    }
    val clock = MovableClock(Instant.parse("2026-03-10T09:00:00Z"))
    private val paths = WorkspacePaths(root)
    val session: CompanySession
    val customerId: String

    init {
        paths.ensureAppRoot()
        val workspace = CompanyWorkspaceService(paths, InMemorySecretStore(), DriverFactory.openRegistryDatabase(paths.registryDbFile))
        // The company is created at the clock's instant, so its records carry the test's start
        // time.
        val handle = workspace.create(
            NewCompanyRequest(
                name = "Muster", legalName = "Muster Elektro GmbH", legalForm = "GmbH", ownerContactPerson = "Eva Muster",
                street = "Hauptstr. 1", postalCode = "10115", city = "Berlin", email = "info@muster.de",
                phone = "030 123456", taxNumber = "30/123/45678", vatId = "DE123456789",
                iban = "DE89370400440532013000", bic = "COBADEFFXXX",
            ),
            now = clock.at,
        )
        // The session adopts the new company; the customer and all use cases below work on its
        // database.
        session = CompanySession(workspace, paths).apply { adopt(handle) }
        val customer = CustomerRepository.create(
            session.requireDb(),
            CustomerDraft(
                companyId = session.requireCompanyId(), type = ContactType.COMPANY, companyName = "Kunde AG",
                firstName = null, lastName = null,
                billingAddress = AddressInput(street = "Marktplatz 2", postalCode = "80331", city = "München"),
                shippingAddress = null, email = "buchhaltung@kunde.de", phone = null, website = null,
                vatId = null, taxNumber = null,
            ),
            "local", clock.at,
        )
        // A failed customer creation stops the setup with the Outcome in the message, instead of
        // leaving customerId unset.
        customerId = (customer as? Outcome.Success ?: error("customer: $customer")).value.id
    }

    /**
     * The licence service is built over the same root and clock by trialLicenses.
     */
    val licenses: LicenseService = trialLicenses(root, clock)
    val drafts = DraftSalesDocumentUseCase(session, clock)
    val render = SalesRenderService(session)
    val export = SalesExportUseCase(session, render, PdfRendererImpl(), MustangEInvoiceWriter(), clock = clock)
    /**
     * Finalization checks the licence through the trial gate and takes the export use case as
     * layoutCheck.
     */
    val finalizer = FinalizeSalesDocumentUseCase(session, clock, TrialLicenseGate(licenses), layoutCheck = export)
    val conversions = SalesConversionUseCase(session, clock)
    val corrections = SalesCorrectionUseCase(session, clock)
    val payments = ManualPaymentUseCase(session, clock)
    val dunning = DunningUseCase(session, clock)

    /**
     * System.nanoTime in the id keeps ids apart for lines that share a position across several
     * drafts of one test.
     */
    fun line(pos: Int, name: String, qty: String, price: String, rate: Int) = SalesLineInput(
        id = "line-$pos-${System.nanoTime()}", position = pos, name = name, quantity = Quantity.of(Decimal.parse(qty)),
        unitCode = "H87", unitPrice = UnitPrice.of(Decimal.parse(price)), vatRate = VatRate.ofInt(rate),
    )

    /** A saved draft of [type] for the customer with [lines]. */
    fun draft(type: NumberSequenceDocType, vararg lines: SalesLineInput): SalesDocument =
        drafts.recalculate(drafts.createDraft(type, customerId), lines.toList())

    /**
     * Returns the finalized document; a Failure throws with its error, so a test stops at the call
     * that failed.
     */
    fun finalized(doc: SalesDocument): SalesDocument =
        when (val r = finalizer.finalize(doc.id)) {
            is Outcome.Success -> r.value
            is Outcome.Failure -> error("finalize failed: ${r.error}")
        }
}

/** Built the way licensingModule builds it, with the trial kept inside the data root [root]. */
fun trialLicenses(root: File, clock: AppClock): LicenseService {
    // The data root is set as rd.dataRoot only while the service is built, and cleared in finally
    // even if construction throws, so later tests do not see it.
    System.setProperty("rd.dataRoot", root.path)
    try {
        val paths = WorkspacePaths(root)
        // The loaded limits supply the server URL for the HTTP licence client.
        val limits = LicenseLimits.load()
        val device = SystemDeviceIdentity(paths)
        return LicenseService(
            paths, clock, device, TrialStore.system(paths, InMemorySecretStore(), device),
            HttpLicenseClient(limits.serverUrl), limits = limits,
        )
    } finally {
        System.clearProperty("rd.dataRoot")
    }
}
