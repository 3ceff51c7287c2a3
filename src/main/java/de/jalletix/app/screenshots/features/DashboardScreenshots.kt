/*
 * Lists one screenshot target: the dashboard route, without setup or teardown.
 */
package de.jalletix.app.screenshots.features

import de.jalletix.app.navigation.Route
import de.jalletix.app.screenshots.ScreenshotSpec

val DashboardScreenshots: List<ScreenshotSpec> = listOf(
    ScreenshotSpec("dashboard", Route.Dashboard),
)
