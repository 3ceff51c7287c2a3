/*
 * Declares Koin bindings for search: one singleton search service and a command palette view
 * model.
 */
package de.jalletix.app.di

import de.jalletix.app.overlays.CommandPaletteViewModel
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.domain.search.SearchService
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

val searchModule = module {
    // The clock is passed in directly as an object rather than looked up with get().
    single { SearchService(get(), get(), SystemAppClock) }
    viewModel { CommandPaletteViewModel(get()) }
}
