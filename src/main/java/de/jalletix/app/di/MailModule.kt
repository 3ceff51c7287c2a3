package de.jalletix.app.di

import de.jalletix.app.screens.mail.SendDocumentViewModel
import de.jalletix.app.screens.settings.EmailSectionViewModel
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.data.secret.SecretStore
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.mail.EmailAccountSource
import de.jalletix.domain.mail.EmailAccountStore
import de.jalletix.domain.mail.EmailTemplateService
import de.jalletix.domain.mail.MailAppLauncher
import de.jalletix.domain.mail.MailTransport
import de.jalletix.domain.mail.SendDocumentUseCase
import de.jalletix.domain.mail.SmtpMailSender
import de.jalletix.domain.settings.AppPreferences
import org.koin.core.module.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module
import java.io.File

/**
 * E-Mail-Senden: die SMTP-Konten-Persistenz
 * ([de.jalletix.domain.mail.EmailAccountStore], mit
 * [SecretStore]), der Transport ([de.jalletix.domain.mail.MailTransport]),
 * der Versand-Use-Case, der Plattform-Mail-Start des Versand-
 * Screens ([de.jalletix.domain.mail.MailAppLauncher], Ordner
 * `tmp/mail` im Workspace-Wurzelverzeichnis) und die beiden ViewModels:
 *
 * - [SendDocumentViewModel]: der Versand-Screen;
 * - [EmailSectionViewModel]: der E-Mail-Bereich in den Einstellungen.
 */
val mailModule: Module = module {
    single { EmailAccountStore(get<AppPreferences>(), get<SecretStore>()) }
    // The source interface resolves to the same store singleton, so readers of accounts and the
    // settings screen writing them share one instance.
    single<EmailAccountSource> { get<EmailAccountStore>() }
    single<MailTransport> { SmtpMailSender() }
    // Files for the mail app land under the workspace root in tmp/mail.
    single { MailAppLauncher(File(get<WorkspacePaths>().root, "tmp/mail")) }
    single { EmailTemplateService(get(), clock = SystemAppClock) }
    // Each get() is resolved by parameter type; the clock is passed directly rather than taken
    // from the container, as in the template service.
    single { SendDocumentUseCase(get(), get(), get(), get(), get(), get(), clock = SystemAppClock) }
    viewModel { SendDocumentViewModel(get()) }
    viewModel { EmailSectionViewModel(get(), get(), get()) }
}
