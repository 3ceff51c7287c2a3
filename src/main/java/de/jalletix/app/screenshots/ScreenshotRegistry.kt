package de.jalletix.app.screenshots

import de.jalletix.app.screenshots.features.getAccountingScreenshots
import de.jalletix.app.screenshots.features.getAuditScreenshots
import de.jalletix.app.screenshots.features.getBackupScreenshots
import de.jalletix.app.screenshots.features.getBankingScreenshots
import de.jalletix.app.screenshots.features.getCatalogScreenshots
import de.jalletix.app.screenshots.features.getCompanyScreenshots
import de.jalletix.app.screenshots.features.getContactsScreenshots
import de.jalletix.app.screenshots.features.getDashboardScreenshots
import de.jalletix.app.screenshots.features.getDatevexportScreenshots
import de.jalletix.app.screenshots.features.getDocumentsScreenshots
import de.jalletix.app.screenshots.features.getLicensingScreenshots
import de.jalletix.app.screenshots.features.getOnboardingScreenshots
import de.jalletix.app.screenshots.features.getPurchasesScreenshots
import de.jalletix.app.screenshots.features.getReportingScreenshots
import de.jalletix.app.screenshots.features.getSalesScreenshots
import de.jalletix.app.screenshots.features.getSearchScreenshots
import de.jalletix.app.screenshots.features.getSettingsScreenshots
import de.jalletix.app.screenshots.features.getTaxScreenshots

/**
 * Every per-feature screenshot catalog, concatenated in a fixed order.
 */
val allFeatureScreenshots: List<ScreenshotSpec> = listOf(
    *getOnboardingScreenshots().toTypedArray(),
    *getCompanyScreenshots().toTypedArray(),
    *getDashboardScreenshots().toTypedArray(),
    *getContactsScreenshots().toTypedArray(),
    *getCatalogScreenshots().toTypedArray(),
    *getSalesScreenshots().toTypedArray(),
    *getPurchasesScreenshots().toTypedArray(),
    *getDocumentsScreenshots().toTypedArray(),
    *getBankingScreenshots().toTypedArray(),
    *getAccountingScreenshots().toTypedArray(),
    *getTaxScreenshots().toTypedArray(),
    *getReportingScreenshots().toTypedArray(),
    *getDatevexportScreenshots().toTypedArray(),
    *getBackupScreenshots().toTypedArray(),
    *getAuditScreenshots().toTypedArray(),
    *getSearchScreenshots().toTypedArray(),
    *getLicensingScreenshots().toTypedArray(),
    *getSettingsScreenshots().toTypedArray(),
)
