package de.jalletix.app.di

import de.jalletix.app.screens.catalog.CatalogCsvImportWizardViewModel
import de.jalletix.app.screens.catalog.ItemEditorViewModel
import de.jalletix.app.screens.catalog.ItemsViewModel
import de.jalletix.domain.catalog.demo.CatalogDemoContributor
import de.jalletix.domain.demo.DemoContributor
import org.koin.core.module.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Catalog feature: the Items list, the item editor and the CSV import wizard.
 */
val catalogModule = module {
    // Koin's viewModel keeps one instance per ViewModelStore owner, so its state survives
    // configuration changes; each view model takes its single dependency from the container by
    // type.
    viewModel { ItemsViewModel(get()) }
    viewModel { ItemEditorViewModel(get()) }
    viewModel { CatalogCsvImportWizardViewModel(get()) }
    // Demo data for the Catalog feature, registered under the "catalog" qualifier.
    single<DemoContributor>(named("catalog")) { CatalogDemoContributor() } bind DemoContributor::class
}
