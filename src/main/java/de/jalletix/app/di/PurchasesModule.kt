/*
 * Registers the purchase feature's object graph with Koin: singletons bound to interfaces for the
 * e-invoice writer, reader and OCR engine, singleton matcher and repositories built from resolved
 * dependencies, view models and a named demo-data contributor. Each get() is resolved by type when
 * its definition is first requested, so the order of declarations does not matter, but every
 * requested type must be bound in some loaded module.
 */
package de.jalletix.app.di

import de.jalletix.app.screens.purchases.ExpenseEditorViewModel
import de.jalletix.app.screens.purchases.ExpensesViewModel
import de.jalletix.app.screens.purchases.IncomingInvoiceDetailViewModel
import de.jalletix.app.screens.purchases.IncomingInvoicesViewModel
import de.jalletix.app.screens.purchases.ReceiptsViewModel
import de.jalletix.domain.demo.DemoContributor
import de.jalletix.domain.documents.DocumentArchiveService
import de.jalletix.domain.purchases.ExpenseRepository
import de.jalletix.domain.purchases.IncomingInvoiceRepository
import de.jalletix.domain.purchases.ReceiptsRepository
import de.jalletix.domain.purchases.SupplierMatcher
import de.jalletix.domain.purchases.demo.PurchasesDemoData
import de.jalletix.domain.purchases.ocr.HeuristicGermanOcrEngine
import de.jalletix.domain.purchases.ocr.OcrEngine
import de.jalletix.domain.session.CompanySession
import de.jalletix.einvoice.EInvoiceReader
import de.jalletix.einvoice.EInvoiceWriter
import de.jalletix.einvoice.desktop.MustangEInvoiceReader
import de.jalletix.einvoice.desktop.MustangEInvoiceWriter
import org.koin.core.module.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Koin wiring for the purchase management feature (incoming e-invoices,
 * expenses, receipts). The writer / reader / OCR engine are bound behind
 * their interfaces, so they can be swapped without touching screens.
 */
val purchasesModule = module {
    // The explicit type argument registers this under EInvoiceWriter, so get() calls that request
    // the interface resolve to it.
    single<EInvoiceWriter> { MustangEInvoiceWriter() }
    single<EInvoiceReader> { MustangEInvoiceReader() }
    single<OcrEngine> { HeuristicGermanOcrEngine() }

    // single builds one instance lazily on its first request and then hands that same instance to
    // every later resolution.
    single { SupplierMatcher(get()) }
    single { IncomingInvoiceRepository(get(), get()) }
    single { ExpenseRepository(get()) }
    single { ReceiptsRepository(get(), get(), get()) }

    // viewModel creates an instance scoped to its owner rather than one shared singleton.
    viewModel { IncomingInvoicesViewModel(get(), get(), get(), get()) }
    viewModel { IncomingInvoiceDetailViewModel(get(), get(), get()) }
    viewModel { ExpensesViewModel(get(), get(), get()) }
    viewModel { ExpenseEditorViewModel(get(), get(), get()) }
    viewModel { ReceiptsViewModel(get(), get(), get(), get(), get(), get()) }

    // The qualifier keeps this binding apart from any other DemoContributor definition; without
    // it, a second unqualified binding of the same type would clash.
    single<DemoContributor>(named("purchases")) { PurchasesDemoData() }
}
