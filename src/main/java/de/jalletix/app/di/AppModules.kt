/*
 * Combines the domain core module, the shell services declared here and the feature modules into
 * one Koin module list. Each get() resolves by the type of the constructor parameter, so every
 * such type must be bound somewhere in that list.
 */
package de.jalletix.app.di

import de.jalletix.app.navigation.Navigator
import de.jalletix.app.shell.ShellViewModel
import de.jalletix.app.window.WindowStateStore
import de.jalletix.app.window.WindowStateStoreImpl
import de.jalletix.core.ids.AppClock
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.domain.di.domainCoreModule
import de.jalletix.domain.session.SidebarBadgeService
import org.koin.core.module.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module

/** Shell-level services beyond [domainCoreModule]. */
val shellModule = module {
    single { Navigator() }
    // Bound as the interface, so callers ask for WindowStateStore and never see the
    // implementation.
    single<WindowStateStore> { WindowStateStoreImpl(get()) }
    single { SidebarBadgeService(get()) }
    // SystemAppClock is used as an object, so every AppClock request gets that same instance.
    single<AppClock> { SystemAppClock }
    viewModel {
        // Each of the six get() calls fills one constructor parameter when a view model is
        // created.
        ShellViewModel(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
        )
    }
}

val featureModules: List<Module> =
    listOf(
        companyModule,
        contactsModule,
        catalogModule,
        salesModule,
        purchasesModule,
        documentsModule,
        bankingModule,
        accountingModule,
        taxModule,
        reportingModule,
        backupModule,
        auditModule,
        searchModule,
        licensingModule,
        dashboardModule,
        settingsModule,
        mailModule,
        onboardingModule,
    )

val appModules: List<Module> = listOf(domainCoreModule, shellModule) + featureModules
