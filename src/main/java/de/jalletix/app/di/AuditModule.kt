/*
 * Registers a shared audit history service and the audit section view model built from it.
 */
package de.jalletix.app.di

import de.jalletix.app.screens.audit.AuditSectionViewModel
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.domain.audit.AuditHistoryService
import org.koin.core.module.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module

val auditModule: Module =
    module {
        single<AuditHistoryService> { AuditHistoryService(get()) }
        // Uses SystemAppClock directly, so any AppClock binding in Koin does not reach this view
        // model.
        viewModel<AuditSectionViewModel> {
            AuditSectionViewModel(
                get(),
                SystemAppClock,
            )
        }
    }
