/*
 * Registers Koin bindings for reports and DATEV export, where each singleton use case takes the
 * session and a clock.
 */
package de.jalletix.app.di

import de.jalletix.app.screens.datevexport.DatevExportViewModel
import de.jalletix.app.screens.reporting.ReportsViewModel
import de.jalletix.domain.datevexport.DatevExportUseCase
import de.jalletix.domain.reporting.ReportsUseCase
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

val reportingModule = module {
    single {
        ReportsUseCase(session = get(), clock = get())
    }
    // Each view model instance reuses the one shared use case above.
    viewModel { ReportsViewModel(useCase = get()) }
    single {
        DatevExportUseCase(session = get(), clock = get())
    }
    viewModel { DatevExportViewModel(useCase = get()) }
}
