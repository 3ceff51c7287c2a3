/*
 * Registers accounting ViewModel factories and a named demo singleton; resolution fails at
 * creation time unless other loaded modules provide CompanySession and DocumentArchiveService.
 */
package de.jalletix.app.di

import de.jalletix.app.screens.accounting.AccountsViewModel
import de.jalletix.app.screens.accounting.BookingEditorViewModel
import de.jalletix.app.screens.accounting.JournalViewModel
import de.jalletix.app.screens.accounting.OpenItemsViewModel
import de.jalletix.domain.accounting.demo.AccountingDemoData
import de.jalletix.domain.demo.DemoContributor
import de.jalletix.domain.documents.DocumentArchiveService
import de.jalletix.domain.session.CompanySession
import org.koin.core.module.dsl.viewModel
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Koin wiring for the accounting screens: the journal, accounts, open items and
 * booking editor ViewModels, plus the accounting demo contributor.
 */
val accountingModule: Module = module {
    // Each viewModel factory resolves the same CompanySession binding, so these screens share the
    // session instance Koin provides.
    viewModel { JournalViewModel(session = get<CompanySession>()) }
    viewModel { AccountsViewModel(session = get<CompanySession>()) }
    viewModel { OpenItemsViewModel(session = get<CompanySession>()) }
    // Only the booking editor also receives the document archive service.
    viewModel { BookingEditorViewModel(session = get<CompanySession>(), archive = get<DocumentArchiveService>()) }

    // The "accounting" qualifier lets this coexist with other DemoContributor bindings; lookups
    // must pass the same name.
    single<DemoContributor>(named("accounting")) { AccountingDemoData() }
}
