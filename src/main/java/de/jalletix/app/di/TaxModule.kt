/*
 * Declares Koin bindings for tax: one singleton use case and a view model whose argument Koin
 * resolves by type.
 */
package de.jalletix.app.di

import de.jalletix.app.screens.tax.TaxViewModel
import de.jalletix.domain.tax.TaxUseCase
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

val taxModule = module {
    single { TaxUseCase(get(), get()) }
    viewModel { TaxViewModel(get()) }
}
