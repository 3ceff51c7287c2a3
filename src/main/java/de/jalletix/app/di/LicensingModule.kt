package de.jalletix.app.di

import de.jalletix.core.ids.SystemAppClock
import de.jalletix.data.secret.SecretStore
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.AppInfo
import de.jalletix.domain.licensing.DeviceIdentity
import de.jalletix.domain.licensing.HttpLicenseClient
import de.jalletix.domain.licensing.LicenseClient
import de.jalletix.domain.licensing.LicenseGate
import de.jalletix.domain.licensing.LicenseLimits
import de.jalletix.domain.licensing.LicenseService
import de.jalletix.domain.licensing.SystemDeviceIdentity
import de.jalletix.domain.licensing.TrialLicenseGate
import de.jalletix.domain.licensing.TrialStore
import de.jalletix.domain.store.NoopPurchaseBackend
import de.jalletix.domain.store.PurchaseBackend
import de.jalletix.domain.store.StoreKitPurchaseBackend
import java.io.File
import org.koin.dsl.module

/**
 * The trial / license domain: the trial store, device identity, license client,
 * purchase backend, service and gate. The server URL comes from
 * [LicenseLimits.load].
 */
val licensingModule = module {
    single { LicenseLimits.load() }
    single<DeviceIdentity> { SystemDeviceIdentity(get<WorkspacePaths>()) }
    single {
        val paths = get<WorkspacePaths>()
        val secret = get<SecretStore>()
        // The trial store and LicenseService get the same DeviceIdentity single, so both work with
        // one device identity.
        TrialStore.system(paths, secret, get<DeviceIdentity>())
    }
    // The server URL is read once, when Koin first creates this client.
    single<LicenseClient> { HttpLicenseClient(get<LicenseLimits>().serverUrl) }
    // Only the App Store build validates purchases in-store (StoreKit); every other
    // build uses the no-op backend.
    single<PurchaseBackend> {
        if (AppInfo.isAppStore()) {
            // StoreKit purchase state is kept in the "license" directory under the workspace root.
            StoreKitPurchaseBackend.system(File(get<WorkspacePaths>().root, "license"))
        } else {
            NoopPurchaseBackend
        }
    }
    single {
        // purchases is resolved by its inferred parameter type, so it receives the
        // PurchaseBackend single chosen above.
        LicenseService(
            get<WorkspacePaths>(),
            SystemAppClock,
            get<DeviceIdentity>(),
            get<TrialStore>(),
            get<LicenseClient>(),
            limits = get<LicenseLimits>(),
            purchases = get(),
        )
    }
    // The gate wraps the shared LicenseService single.
    single<LicenseGate> { TrialLicenseGate(get<LicenseService>()) }
}
