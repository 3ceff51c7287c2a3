/*
 * Declares Koin bindings where one shared DashboardUseCase feeds both the dashboard and analysis
 * view models.
 */
package de.jalletix.app.di

import de.jalletix.app.screens.analysis.AnalysisViewModel
import de.jalletix.app.screens.dashboard.DashboardViewModel
import de.jalletix.core.ids.AppClock
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.domain.reporting.DashboardUseCase
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

val dashboardModule = module {
    // Both arguments resolve by type, so modules providing them must be loaded too.
    single { DashboardUseCase(get(), get()) }

    viewModel {
        DashboardViewModel(
            useCase = get()
        )
    }

    viewModel {
        AnalysisViewModel(
            useCase = get()
        )
    }
}
