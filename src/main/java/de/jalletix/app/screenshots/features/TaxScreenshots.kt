/*
 * Defines two screenshot specs for the tax screen, each opening it on a different tab: Ustva and
 * UstOverview.
 */
package de.jalletix.app.screenshots.features

import de.jalletix.app.navigation.Route
import de.jalletix.app.navigation.TaxTab
import de.jalletix.app.screenshots.ScreenshotSpec

val TaxScreenshots = listOf(
    ScreenshotSpec("tax_ustva_q3", Route.Tax(TaxTab.Ustva)),
    ScreenshotSpec("tax_overview", Route.Tax(TaxTab.UstOverview)),
)
