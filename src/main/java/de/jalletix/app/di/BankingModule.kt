/*
 * Koin module that registers the banking services as app-wide singletons and builds each banking
 * screen's view model through Koin's viewModel factory. Every get() call is resolved by
 * constructor parameter type, so each required type must be bound in some loaded module.
 */
package de.jalletix.app.di

import de.jalletix.app.screens.banking.AccountsViewModel
import de.jalletix.app.screens.banking.BankImportWizardViewModel
import de.jalletix.app.screens.banking.BankingContext
import de.jalletix.app.screens.banking.BankingViewModel
import de.jalletix.app.screens.banking.ImportHistoryViewModel
import de.jalletix.app.screens.banking.ReconciliationViewModel
import de.jalletix.app.screens.banking.TransactionsViewModel
import de.jalletix.domain.banking.BankAccountService
import de.jalletix.domain.banking.BankImportService
import de.jalletix.domain.banking.BankTransactionRepository
import de.jalletix.domain.banking.MatchingEngine
import de.jalletix.domain.banking.ReconciliationService
import de.jalletix.domain.banking.demo.BankingDemoData
import de.jalletix.domain.demo.DemoContributor
import org.koin.core.module.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

val bankingModule = module {
    // Each single block is created once, on first request, and that instance is then shared by
    // every consumer that resolves its type.
    single { BankAccountService(get()) }
    single { BankImportService(get(), get()) }
    single { MatchingEngine(get()) }
    single { BankTransactionRepository(get()) }
    single { ReconciliationService(get(), get(), get()) }
    // Because BankingContext is a single, every view model that receives it shares one instance.
    single { BankingContext() }
    viewModel { BankingViewModel(get(), get(), get()) }
    viewModel { ReconciliationViewModel(get(), get(), get(), get(), get(), get()) }
    viewModel { TransactionsViewModel(get(), get(), get()) }
    viewModel { AccountsViewModel(get(), get()) }
    viewModel { ImportHistoryViewModel(get(), get()) }
    // The notification service is optional here
    viewModel { BankImportWizardViewModel(get(), get(), get(), getOrNull()) }
    // The "banking" qualifier tells this DemoContributor apart from other bindings of the same
    // type, so a lookup for it must pass named("banking").
    single<DemoContributor>(named("banking")) { BankingDemoData() }
}
