package de.jalletix.app.di

import de.jalletix.app.screens.analysis.AnalysisViewModel
import de.jalletix.app.screens.dashboard.DashboardViewModel
import de.jalletix.core.ids.AppClock
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.domain.reporting.DashboardUseCase
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val dashboardModule = module {
    // Registered under the AppClock type, so lookups for that interface receive SystemAppClock.
    single<AppClock> { SystemAppClock }
    // Both view models below get this one shared instance; Koin resolves its two arguments by
    // type.
    single { DashboardUseCase(get(), get()) }

    viewModel {
        DashboardViewModel(
            dashboardUseCase = get()
        )
    }

    viewModel {
        AnalysisViewModel(
            dashboardUseCase = get()
        )
    }
}
