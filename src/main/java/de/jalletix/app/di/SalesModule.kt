/*
 * Wires the sales-document layer into Koin: a single PdfRenderer, use cases built on the
 * CompanySession, an export use case built from the render service and the PDF renderer, and
 * ViewModels for the lists and the editor. Each single is created on first request and then
 * shared, so every ViewModel that asks for a use case gets the same instance. CompanySession has
 * no definition here, so it has to be provided by another loaded module or resolution fails.
 * LicenseGate, EInvoiceWriter, DocumentArchiveService and AppDialogs are looked up with getOrNull,
 * so the module still resolves when they are missing.
 */
package de.jalletix.app.di

import de.jalletix.app.about.AppDialogs
import de.jalletix.app.screens.sales.CreditNotesListViewModel
import de.jalletix.app.screens.sales.DeliveryNotesListViewModel
import de.jalletix.app.screens.sales.DunningLevelsViewModel
import de.jalletix.app.screens.sales.DunningListViewModel
import de.jalletix.app.screens.sales.InvoicesListViewModel
import de.jalletix.app.screens.sales.MahnlaufViewModel
import de.jalletix.app.screens.sales.OrdersListViewModel
import de.jalletix.app.screens.sales.QuotesListViewModel
import de.jalletix.app.screens.sales.RecurringViewModel
import de.jalletix.app.screens.sales.SalesEditorViewModel
import de.jalletix.app.screens.sales.SalesListActionsViewModel
import de.jalletix.app.screens.sales.UnsavedDraftsViewModel
import de.jalletix.domain.demo.DemoContributor
import de.jalletix.domain.documents.DocumentArchiveService
import de.jalletix.domain.licensing.LicenseGate
import de.jalletix.domain.sales.DraftSalesDocumentUseCase
import de.jalletix.domain.sales.DunningUseCase
import de.jalletix.domain.sales.FinalizeSalesDocumentUseCase
import de.jalletix.domain.sales.ManualPaymentUseCase
import de.jalletix.domain.sales.RecurringInvoiceUseCase
import de.jalletix.domain.sales.SalesConversionUseCase
import de.jalletix.domain.sales.SalesCorrectionUseCase
import de.jalletix.domain.sales.SalesExportUseCase
import de.jalletix.domain.sales.SalesRenderService
import de.jalletix.domain.sales.demo.SalesDemoData
import de.jalletix.domain.session.CompanySession
import de.jalletix.einvoice.EInvoiceWriter
import de.jalletix.pdf.PdfRenderer
import de.jalletix.pdf.PdfRendererImpl
import org.koin.core.module.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/** Verkaufsbelege: Use-Cases, Renderer und ViewModels. Der PdfRenderer wird hier instanziiert;
 *  EInvoiceWriter und Archiv sind optional. */
val salesModule = module {
    // The renderer is bound to the interface type, so get<PdfRenderer>() in the export definition
    // resolves to this PdfRendererImpl.
    single<PdfRenderer> { PdfRendererImpl() }
    single { DraftSalesDocumentUseCase(get<CompanySession>()) }
    single {
        // layoutCheck = get() is resolved only when this single is first requested, so declaring
        // SalesExportUseCase further down is fine. Both then share the one export instance.
        FinalizeSalesDocumentUseCase(
            session = get<CompanySession>(),
            // Ohne registrierten LicenseGate greift der permissive Gate.
            licenseGate = getOrNull<LicenseGate>() ?: LicenseGate.Permissive,
            layoutCheck = get(),
        )
    }
    // Each of these six use cases needs only the CompanySession, so they can be created in any
    // order.
    single { ManualPaymentUseCase(get<CompanySession>()) }
    single { DunningUseCase(get<CompanySession>()) }
    single { RecurringInvoiceUseCase(get<CompanySession>()) }
    single { SalesConversionUseCase(get<CompanySession>()) }
    single { SalesCorrectionUseCase(get<CompanySession>()) }
    single { SalesRenderService(get<CompanySession>()) }
    // Koin passes null for einvoiceWriter and archive when no definition exists, so
    // SalesExportUseCase must work without either one. The render service and PDF renderer are the
    // shared singles declared above.
    single {
        SalesExportUseCase(
            session = get<CompanySession>(),
            renderService = get<SalesRenderService>(),
            pdfRenderer = get<PdfRenderer>(),
            einvoiceWriter = getOrNull<EInvoiceWriter>(),
            archive = getOrNull<DocumentArchiveService>(),
        )
    }

    // Each viewModel definition builds a new instance for each owner, and get() takes its type
    // from the constructor parameter. The use cases passed in are still the shared singles.
    viewModel { QuotesListViewModel(get()) }
    viewModel { OrdersListViewModel(get()) }
    viewModel { DeliveryNotesListViewModel(get()) }
    viewModel { InvoicesListViewModel(get(), get()) }
    viewModel { CreditNotesListViewModel(get()) }
    viewModel { DunningListViewModel(get()) }
    viewModel { MahnlaufViewModel(get()) }
    viewModel { SalesListActionsViewModel(get(), get(), get()) }
    viewModel { DunningLevelsViewModel(get()) }
    viewModel { RecurringViewModel(get()) }
    viewModel { UnsavedDraftsViewModel(get()) }
    // All dependencies except appDialogs use plain get(), which throws when creating the editor if
    // a definition is missing.
    viewModel {
        // appDialogs is null when AppDialogs has no definition.
        SalesEditorViewModel(
            session = get(),
            draftUseCase = get(),
            finalizeUseCase = get(),
            conversionUseCase = get(),
            correctionUseCase = get(),
            exportUseCase = get(),
            paymentUseCase = get(),
            dunningUseCase = get(),
            renderService = get(),
            // Dialoge sind optional registriert.
            appDialogs = getOrNull<AppDialogs>(),
        )
    }

    // Demo-Daten des Layers, registriert unter named("sales").
    single<DemoContributor>(named("sales")) { SalesDemoData() } bind DemoContributor::class
}
