/*
 * Registers the backup, restore, export, backup-settings and notification services with Koin as
 * container-wide singletons, plus three view models built on them. Koin resolves each get<T>()
 * lazily, when the instance is first requested, so declaration order here does not matter. Every
 * requested type must still be provided by some loaded module, or creation fails.
 */
package de.jalletix.app.di

import de.jalletix.app.overlays.NotificationsViewModel
import de.jalletix.app.screens.backup.BackupSectionViewModel
import de.jalletix.app.screens.backup.RestoreWizardViewModel
import de.jalletix.app.screens.company.CompanyOpener
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.data.registry.AppRegistryDatabase
import de.jalletix.data.secret.SecretStore
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.backup.BackupKeyStore
import de.jalletix.domain.backup.BackupScheduler
import de.jalletix.domain.backup.BackupService
import de.jalletix.domain.backup.CompanyExportService
import de.jalletix.domain.backup.RestoreService
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.domain.notifications.NotificationService
import de.jalletix.domain.session.CompanySession
import de.jalletix.domain.settings.BackupSettingsService
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

val backupModule =
    module {
        single { NotificationService(get<CompanySession>(), get<AppRegistryDatabase>(), SystemAppClock) }
        single { BackupKeyStore(get<SecretStore>(), get<AppRegistryDatabase>()) }
        single { BackupService(get<CompanySession>(), get<CompanyWorkspaceService>(), get<AppRegistryDatabase>(), get<BackupKeyStore>(), SystemAppClock) }
        single { RestoreService(get<CompanySession>(), get<CompanyWorkspaceService>(), get<AppRegistryDatabase>(), get<SecretStore>(), get<WorkspacePaths>(), get<BackupKeyStore>(), SystemAppClock) }
        // The scheduler receives the same BackupService, BackupKeyStore and NotificationService
        // instances that the view models below get.
        single { BackupScheduler(get<CompanySession>(), get<BackupService>(), get<BackupKeyStore>(), get<NotificationService>(), SystemAppClock) }
        single { CompanyExportService(get<CompanySession>(), SystemAppClock) }
        single { BackupSettingsService(get<CompanySession>(), SystemAppClock) }

        // Unlike the singles above, each viewModel entry builds a new instance per ViewModel
        // owner.
        viewModel { NotificationsViewModel(get<NotificationService>()) }
        viewModel { RestoreWizardViewModel(get<RestoreService>(), get<BackupService>(), get<CompanySession>(), opener = get<CompanyOpener>()) }
        // SystemAppClock is passed directly instead of through get, so changing the clock means
        // editing these lines, not the container.
        viewModel { BackupSectionViewModel(get<CompanySession>(), get<BackupSettingsService>(), get<BackupService>(), get<BackupKeyStore>(), get<NotificationService>(), SystemAppClock) }
    }
