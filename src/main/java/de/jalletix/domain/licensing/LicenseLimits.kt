package de.jalletix.domain.licensing

import de.jalletix.domain.AppInfo
import java.util.Properties

/**
 * Produktweite Lizenz-Grenzen (fuer alle Mandanten gleich): Testzeitraum, Test-Rechnungen,
 * max. Geraete pro Lizenz, Lizenz-Server / Shop / Kundenportal.
 *
 * Werte liegen in [de/jalletix/licensing/license-limits.properties]
 * (also `src/main/resources/de/jalletix/licensing/license-limits.properties`)
 * und werden als Ressource aus der App gelesen.
 *
 * Fehlt die Datei oder ein Eintrag, greifen die Kotlin-Defaults unten.
 *
 * Test-UI (localhost): `rd.licenseServer` nur bei **Dev-Build** ([AppInfo.isDevBuild]).
 */
data class LicenseLimits(
    val trialDays: Int = 14,
    val trialInvoices: Int = 30,
    val maxDevices: Int = 2,
    val serverUrl: String = "https://license.invoiceapp.example",
    val shopUrl: String = "https://invoiceapp.example/kaufen",
    val portalUrl: String = "https://license.invoiceapp.example/geraete",
    /** Abstand, ab dem spaetestens der Lizenz-Server noch erreicht worden sein muss (Tage). */
    val checkInDays: Int = 30,
) {
    companion object {
        fun load(): LicenseLimits {
            val props = Properties()
            // If the resource is missing, the stream is null, so nothing is loaded and every field
            // keeps its default. `use` closes the stream after loading.
            LicenseLimits::class.java
                .getResourceAsStream("/de/jalletix/licensing/license-limits.properties")
                ?.use { props.load(it) }
            // Fallback for each entry that is missing or does not parse. Example: "trial.days= 7 "
            // gives 7 after trim, while "abc" gives 14.
            val d = LicenseLimits()
            // rd.licenseServer nur in der Test-UI (Dev-Build), nie in Release.
            val devServer = if (AppInfo.isDevBuild) System.getProperty("rd.licenseServer") else null
            // In a dev build, a set rd.licenseServer takes precedence over server.url.
            return LicenseLimits(
                trialDays = props.getProperty("trial.days")?.trim()?.toIntOrNull() ?: d.trialDays,
                trialInvoices = props.getProperty("trial.invoices")?.trim()?.toIntOrNull() ?: d.trialInvoices,
                maxDevices = props.getProperty("maxDevices")?.trim()?.toIntOrNull() ?: d.maxDevices,
                serverUrl = devServer ?: props.getProperty("server.url")?.trim() ?: d.serverUrl,
                shopUrl = props.getProperty("shop.url")?.trim() ?: d.shopUrl,
                portalUrl = props.getProperty("portal.url")?.trim() ?: d.portalUrl,
            )
        }
    }
}
