package de.jalletix.app.di

import de.jalletix.app.about.AppDialogs
import de.jalletix.app.background.DesktopNotifier
import de.jalletix.app.screens.licensing.LicensePromptViewModel
// PENDING import de.jalletix.app.screens.settings.AccountingSectionViewModel
// PENDING import de.jalletix.app.screens.settings.CompanySectionViewModel
// PENDING import de.jalletix.app.screens.settings.DataSectionViewModel
// PENDING import de.jalletix.app.screens.settings.LetterpaperCardViewModel
import de.jalletix.app.screens.settings.LicenseSectionViewModel
// PENDING import de.jalletix.app.screens.settings.NumberingSectionViewModel
// PENDING import de.jalletix.app.screens.settings.PdfTemplateGalleryViewModel
import de.jalletix.app.screens.settings.pdflayout.PdfLayoutEditorViewModel
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.data.registry.AppRegistryDatabase
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.AppInfo
import de.jalletix.domain.backup.CompanyExportService
import de.jalletix.domain.letterpaper.LetterpaperService
import de.jalletix.domain.letterpaper.PdfLayoutService
import de.jalletix.domain.licensing.DeviceIdentity
import de.jalletix.domain.licensing.LicenseService
import de.jalletix.domain.logging.AppLogger
import de.jalletix.domain.logging.DiagnosticPackage
import de.jalletix.domain.logging.ErrorReporter
import de.jalletix.domain.notifications.PaymentReminderService
import de.jalletix.domain.recovery.CrashRecoveryService
import de.jalletix.domain.recovery.DraftStore
import de.jalletix.domain.sales.DraftSalesDocumentUseCase
import de.jalletix.domain.sales.SalesExportUseCase
import de.jalletix.domain.sandbox.SecurityScopedFolders
import de.jalletix.domain.session.CompanySession
import de.jalletix.domain.settings.AccountingSettingsService
import de.jalletix.domain.settings.AppPreferences
import de.jalletix.domain.settings.BackupSettingsService
import de.jalletix.domain.settings.CompanyProfileService
import de.jalletix.domain.settings.NumberingSettingsService
import de.jalletix.domain.update.RemoteConfigFetcher
import de.jalletix.domain.update.UpdateService
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

/** Komposition + ViewModels der Einstellungs-/Service-Abschnitte. */
val settingsModule = module {
    // Komposition
    single { AppPreferences(get()) }
    // Security-scoped Recht für den benutzten PDF-Ordner
    single { SecurityScopedFolders(get()) }
    single { AppDialogs() }
    // Einstellungs-Abschnitte
    // PENDING viewModel { CompanySectionViewModel(get()) }
    // PENDING viewModel { NumberingSectionViewModel(get(), get()) }
    // PENDING viewModel { PdfTemplateGalleryViewModel(get()) }
    // Koin resolves `get()` lazily when an instance is created, so declaring this single after the
    // view model that needs it still works.
    single { LetterpaperService(get()) }
    // PENDING viewModel { LetterpaperCardViewModel(get(), get()) }
    single { PdfLayoutService(get(), get()) }
    viewModel { PdfLayoutEditorViewModel(get()) }
    // PENDING viewModel { AccountingSectionViewModel(get()) }
    viewModel { LicenseSectionViewModel(get(), get()) }
    // The clock is passed as `SystemAppClock` rather than resolved via `get()`, so a different
    // clock needs a different constructor call.
    // PENDING viewModel { DataSectionViewModel(get(), get(), get(), get(), SystemAppClock) }
    // Lizenz-Abfrage
    viewModel { LicensePromptViewModel(get()) }
    // Hintergrunddienste
    single { DesktopNotifier() }
    single { PaymentReminderService(get(), get(), get()) }
    // The fetcher is built inline and not registered, so only UpdateService holds it, one instance
    // per UpdateService.
    single { UpdateService(get(), RemoteConfigFetcher(get())) }
    // Firmendaten + Buchhaltung + Nummernkreise
    single { CompanyProfileService(get(), SystemAppClock) }
    single { AccountingSettingsService(get(), SystemAppClock) }
    single { NumberingSettingsService(get(), SystemAppClock) }
    // Fehlerberichte & Diagnosepaket
    single { ErrorReporter() }
    // Log directory and app info are lambdas, so `AppLogger.default` and `AppInfo.version` are
    // read each time a package is built, not when this single is created.
    single {
        DiagnosticPackage(
            logger = { AppLogger.default },
            clock = SystemAppClock,
            extraFacts = { mapOf("Anwendung" to "JalleTix ${AppInfo.version}") },
        )
    }
    // Wiederherstellung nach einem Absturz: gespeicherte Entwürfe
    single { DraftStore(get<WorkspacePaths>().root, SystemAppClock) }
    // Receives the DraftStore declared above, so both work under the same workspace root.
    // `get<DraftSalesDocumentUseCase>()` makes Koin look up that exact registered type.
    single {
        CrashRecoveryService(
            root = get<WorkspacePaths>().root,
            session = get(),
            sales = get<DraftSalesDocumentUseCase>(),
            store = get(),
            clock = SystemAppClock,
        )
    }
}
