/*
 * Registers Koin singletons that build the app's core services from one shared set of workspace
 * paths. WorkspacePaths feeds the registry database, the company workspace service and the
 * session, while the secret store and registry feed only the workspace service. DemoSeeder comes
 * last and depends on the workspace service, the session and all registered demo contributors.
 */
package de.jalletix.domain.di

import de.jalletix.data.driver.DriverFactory
import de.jalletix.data.registry.AppRegistryDatabase
import de.jalletix.data.secret.KeyringSecretStore
import de.jalletix.data.secret.SandboxSecretStore
import de.jalletix.data.secret.SecretStore
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.domain.demo.DemoContributor
import de.jalletix.domain.demo.DemoSeeder
import de.jalletix.domain.session.CompanySession
import java.io.File
import org.koin.dsl.module

/**
 * Workspace‑, Secret‑, Registry‑, Company‑, Demo‑Services.
 *
 * Die Systemeigenschaft `rd.dataRoot` entscheidet zwischen Sandbox
 * (angegebenes Datenverzeichnis + Datei‑Geheimnisspeicher) und Produktion
 * (Standardverzeichnis + Keyring).
 */
val domainCoreModule = module {
    // ── Datenverzeichnis ­────────────────────────────────────────────────────
    single<WorkspacePaths> {
        // The secret store below reads this property again on its own, so the two agree only if
        // the property is set before either singleton is first resolved.
        val sandbox = System.getProperty("rd.dataRoot")
        WorkspacePaths(if (sandbox != null) File(sandbox) else WorkspacePaths.defaultRoot())
    }
    // ── Geheimnisspeicher ­───────────────────────────────────────────────────
    single<SecretStore> {
        System.getProperty("rd.dataRoot")
            ?.let { SandboxSecretStore(File(it, "sandbox-secrets.properties")) }
            ?: KeyringSecretStore()
    }
    // ── App‑Registry ­────────────────────────────────────────────────────────
    single<AppRegistryDatabase> {
        // ensureAppRoot runs on the resolved paths before the driver opens registryDbFile.
        val paths = get<WorkspacePaths>().also { it.ensureAppRoot() }
        DriverFactory.openRegistryDatabase(paths.registryDbFile)
    }
    // ── Company / Demo / Session ­────────────────────────────────────────────
    single {
        CompanyWorkspaceService(get<WorkspacePaths>(), get<SecretStore>(), get<AppRegistryDatabase>())
    }
    single {
        CompanySession(get<CompanyWorkspaceService>(), get<WorkspacePaths>())
    }
    single {
        DemoSeeder(
            workspaceService = get<CompanyWorkspaceService>(),
            session = get<CompanySession>(),
            contributors = getAll<DemoContributor>(),
        )
    }
}
