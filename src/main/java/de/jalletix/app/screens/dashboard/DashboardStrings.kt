package de.jalletix.app.screens.dashboard

/** The active dashboard-copy table. */
val DashboardStrings: DashboardStringsSpec = DeDashboardStrings
