/*
 * Registers with Koin one archive service tied to the company session, the list and viewer view
 * models built on it, and a named demo-data contributor.
 */
package de.jalletix.app.di

import de.jalletix.app.screens.documents.DocumentViewerViewModel
import de.jalletix.app.screens.documents.DocumentsViewModel
import de.jalletix.domain.demo.DemoContributor
import de.jalletix.domain.documents.DocumentArchiveService
import de.jalletix.domain.documents.demo.DocumentsDemoData
import de.jalletix.domain.session.CompanySession
import de.jalletix.einvoice.EInvoiceReader
import org.koin.core.module.dsl.viewModel
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/** Belegarchiv: Dokumentenliste, Viewer und Demodaten. */
val documentsModule: Module = module {
    // Created once per Koin container, so both view models below share the same archive instance.
    single { DocumentArchiveService(get<CompanySession>()) }

    viewModel { DocumentsViewModel(get<DocumentArchiveService>(), get<CompanySession>()) }
    viewModel { DocumentViewerViewModel(get<DocumentArchiveService>(), get<EInvoiceReader>()) }

    // Resolving this binding needs the "documents" qualifier.
    single<DemoContributor>(named("documents")) { DocumentsDemoData() }
}
