package de.jalletix.app.di

import de.jalletix.app.screens.contacts.ContactsCsvImportWizardViewModel
import de.jalletix.app.screens.contacts.CustomerEditorViewModel
import de.jalletix.app.screens.contacts.CustomersViewModel
import de.jalletix.app.screens.contacts.SupplierEditorViewModel
import de.jalletix.app.screens.contacts.SuppliersViewModel
import de.jalletix.domain.contacts.demo.ContactsDemoContributor
import de.jalletix.domain.demo.DemoContributor
import de.jalletix.domain.session.CompanySession
import org.koin.core.module.dsl.viewModel
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Koin module for the Contacts slice. Provides the contacts ViewModels and
 * the contacts demo contributor.
 */
val contactsModule: Module = module {
  // CompanySession is not declared in this module, so another loaded module must provide it;
  // otherwise Koin fails when a screen first requests one of these ViewModels. Each owner gets its
  // own instance, kept across configuration changes.
  viewModel { CustomersViewModel(get<CompanySession>()) }
  // No parameters are passed here, so the record to edit cannot reach the editor through its
  // constructor.
  viewModel { CustomerEditorViewModel(get<CompanySession>()) }
  viewModel { SuppliersViewModel(get<CompanySession>()) }
  viewModel { SupplierEditorViewModel(get<CompanySession>()) }

  // Contacts CSV import wizard.
  viewModel { ContactsCsvImportWizardViewModel(get<CompanySession>()) }

  // Demo data contributor for contacts, registered under the "contacts" qualifier.
  single<DemoContributor>(named("contacts")) { ContactsDemoContributor() } bind DemoContributor::class
}
