/*
 * Registers Koin bindings for onboarding: one shared import queue, and a view model whose
 * dependencies come from the container.
 */
package de.jalletix.app.di

import de.jalletix.app.screens.onboarding.OnboardingImportQueue
import de.jalletix.app.screens.onboarding.OnboardingInvoicePreview
import de.jalletix.app.screens.onboarding.OnboardingViewModel
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

val onboardingModule = module {
    // Being a single, every view model created below gets this same queue.
    single { OnboardingImportQueue() }
    viewModel {
        // The invoice preview is built here rather than resolved, so each view model has its own.
        OnboardingViewModel(
            workspaceService = get(),
            session = get(),
            keyStore = get(),
            backupSettings = get(),
            importQueue = get(),
            demoSeeder = get(),
            invoicePreview = OnboardingInvoicePreview(get()),
        )
    }
}
