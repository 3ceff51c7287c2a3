package de.jalletix.app.screenshots

import de.jalletix.app.screenshots.features.AccountingScreenshots
import de.jalletix.app.screenshots.features.AuditScreenshots
import de.jalletix.app.screenshots.features.BackupScreenshots
import de.jalletix.app.screenshots.features.BankingScreenshots
import de.jalletix.app.screenshots.features.CatalogScreenshots
import de.jalletix.app.screenshots.features.CompanyScreenshots
import de.jalletix.app.screenshots.features.ContactsScreenshots
import de.jalletix.app.screenshots.features.DashboardScreenshots
import de.jalletix.app.screenshots.features.DatevexportScreenshots
import de.jalletix.app.screenshots.features.DocumentsScreenshots
import de.jalletix.app.screenshots.features.LicensingScreenshots
import de.jalletix.app.screenshots.features.OnboardingScreenshots
import de.jalletix.app.screenshots.features.PurchasesScreenshots
import de.jalletix.app.screenshots.features.ReportingScreenshots
import de.jalletix.app.screenshots.features.SalesScreenshots
import de.jalletix.app.screenshots.features.SearchScreenshots
import de.jalletix.app.screenshots.features.SettingsScreenshots
import de.jalletix.app.screenshots.features.TaxScreenshots

/**
 * Every per-feature screenshot catalog, concatenated in a fixed order.
 */
val allFeatureScreenshots: List<ScreenshotSpec> = listOf(
    *OnboardingScreenshots.toTypedArray(),
    *CompanyScreenshots.toTypedArray(),
    *DashboardScreenshots.toTypedArray(),
    *ContactsScreenshots.toTypedArray(),
    *CatalogScreenshots.toTypedArray(),
    *SalesScreenshots.toTypedArray(),
    *PurchasesScreenshots.toTypedArray(),
    *DocumentsScreenshots.toTypedArray(),
    *BankingScreenshots.toTypedArray(),
    *AccountingScreenshots.toTypedArray(),
    *TaxScreenshots.toTypedArray(),
    *ReportingScreenshots.toTypedArray(),
    *DatevexportScreenshots.toTypedArray(),
    *BackupScreenshots.toTypedArray(),
    *AuditScreenshots.toTypedArray(),
    *SearchScreenshots.toTypedArray(),
    *LicensingScreenshots.toTypedArray(),
    *SettingsScreenshots.toTypedArray(),
)
