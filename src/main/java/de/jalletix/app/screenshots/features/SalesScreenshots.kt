/*
 * Declares the screenshot specs for the sales screens: one list screen per document kind, then
 * editor, modal and dialog states. Editor specs start on the matching list route and run a setup
 * lambda that finds a seeded document through openDocument and resets navigation to its editor.
 * The modal and PDF-preview specs set a flag on SalesScreenshotHooks before opening a document,
 * and the Mahnlauf spec sets a flag instead of opening one. customerId turns a customer number
 * into the id the predicates compare against.
 */
package de.jalletix.app.screenshots.features

import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.navigation.SalesDocumentType
import de.jalletix.app.screens.sales.SalesScreenshotHooks
import de.jalletix.app.screenshots.ScreenshotSpec
import de.jalletix.domain.contacts.CustomerRepository
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.sales.SalesDocStatus
import de.jalletix.domain.sales.SalesDocument
import de.jalletix.domain.sales.SalesRepository
import de.jalletix.domain.session.CompanySession
import org.koin.core.context.GlobalContext

/**
 * Sales / document-workflow screens.
 *
 * Editor screens open the first existing document of the given type that
 * matches the predicate.
 */
val SalesScreenshots: List<ScreenshotSpec> =
    listOf(
        ScreenshotSpec(
            name = "sales_invoices_list",
            route = Route.Invoices,
        ),
        ScreenshotSpec(
            name = "sales_quotes_list",
            route = Route.Quotes,
        ),
        ScreenshotSpec(
            name = "sales_orders_list",
            route = Route.Orders,
        ),
        ScreenshotSpec(
            name = "sales_delivery_notes_list",
            route = Route.DeliveryNotes,
        ),
        ScreenshotSpec(
            name = "sales_credit_notes_list",
            route = Route.CreditNotes,
        ),
        ScreenshotSpec(
            name = "sales_dunning_list",
            route = Route.Dunning,
        ),
        ScreenshotSpec(
            name = "sales_invoice_editor_draft",
            route = Route.Invoices,
            setup = {
                val hofmannId = customerId("K-10024")
                openDocument(SalesDocumentType.Invoice, NumberSequenceDocType.RECHNUNG) { doc ->
                    doc.status == SalesDocStatus.DRAFT && doc.customerId == hofmannId
                }
            },
        ),
        ScreenshotSpec(
            name = "sales_invoice_editor_finalized",
            route = Route.Invoices,
            setup = {
                openDocument(SalesDocumentType.Invoice, NumberSequenceDocType.RECHNUNG) { doc ->
                    doc.status != SalesDocStatus.DRAFT
                }
            },
        ),
        ScreenshotSpec(
            name = "sales_quote_editor",
            route = Route.Quotes,
            setup =
                {
                    openDocument(SalesDocumentType.Quote, NumberSequenceDocType.ANGEBOT) { true }
                },
        ),
        ScreenshotSpec(
            name = "sales_order_editor_with_progress",
            route = Route.Orders,
            setup = {
                val stadtwerkeId = customerId("K-10031")
                openDocument(
                    SalesDocumentType.Order,
                    NumberSequenceDocType.AUFTRAGSBESTAETIGUNG,
                ) { doc ->
                    doc.customerId == stadtwerkeId
                }
            },
        ),
        ScreenshotSpec(
            name = "sales_delivery_note_editor_no_prices",
            route = Route.DeliveryNotes,
            setup = {
                openDocument(SalesDocumentType.DeliveryNote, NumberSequenceDocType.LIEFERSCHEIN) { true }
            },
        ),
        ScreenshotSpec(
            name = "sales_credit_note_editor",
            route = Route.CreditNotes,
            setup =
                {
                    openDocument(SalesDocumentType.CreditNote, NumberSequenceDocType.GUTSCHRIFT) { true }
                },
        ),
        ScreenshotSpec(
            name = "sales_dunning_editor",
            route = Route.Dunning,
            setup =
                {
                    openDocument(SalesDocumentType.Dunning, NumberSequenceDocType.MAHNUNG) { true }
                },
        ),
        ScreenshotSpec(
            name = "sales_invoice_finalize_modal",
            route = Route.Invoices,
            setup = {
                val hofmannId = customerId("K-10024")
                SalesScreenshotHooks.openFinalizeModal = true
                openDocument(SalesDocumentType.Invoice, NumberSequenceDocType.RECHNUNG) { doc ->
                    doc.status == SalesDocStatus.DRAFT && doc.customerId == hofmannId
                }
            },
        ),
        ScreenshotSpec(
            name = "sales_invoice_pdf_preview",
            route = Route.Invoices,
            setup = {
                SalesScreenshotHooks.openPdfPreview = true
                openDocument(SalesDocumentType.Invoice, NumberSequenceDocType.RECHNUNG) { doc ->
                    doc.status != SalesDocStatus.DRAFT
                }
            },
        ),
        ScreenshotSpec(
            name = "sales_mahnlauf_dialog",
            route = Route.Dunning,
            setup = {
                SalesScreenshotHooks.openMahnlauf = true
            },
        ),
    )

/**
 * Opens the editor for the first document of one kind that satisfies predicate. type picks the
 * editor route and docType picks the number sequence to list by, so callers pass a matching pair
 * such as Invoice with RECHNUNG.
 */
private fun openDocument(
    type: SalesDocumentType,
    docType: NumberSequenceDocType,
    predicate: (SalesDocument) -> Boolean,
) {
    // Resolves the session and navigator from the global Koin container, so Koin must be started
    // before any setup lambda runs.
    val koin = GlobalContext.get()
    val session = koin.get<CompanySession>()
    val nav = koin.get<Navigator>()
    // Both the database handle and the company id come from the session, and listByType and
    // customerId scope their queries by this same pair.
    val db = session.requireDb()
    val companyId = session.requireCompanyId()
    // Takes the first match in the order listByType returns. For the draft-invoice spec,
    // customerId("K-10024") yields the id, and only a DRAFT document with that customerId
    // qualifies. If no customer has that number, the id is null, so only drafts whose customerId
    // is also null would match. No match returns without navigating.
    val doc = SalesRepository.listByType(db, companyId, docType).firstOrNull(predicate) ?: return
    // Navigates with resetTo to the editor for the found id, passing the document number as
    // displayLabel.
    nav.resetTo(Route.SalesDocumentEditor(type, doc.id, displayLabel = doc.number))
}

/**
 * Looks up a customer by its number in the current company's database and returns its id, or null
 * when getByNumber finds none.
 */
private fun customerId(number: String): String? {
    val session = GlobalContext.get().get<CompanySession>()
    return CustomerRepository.getByNumber(session.requireDb(), session.requireCompanyId(), number)?.id
}
