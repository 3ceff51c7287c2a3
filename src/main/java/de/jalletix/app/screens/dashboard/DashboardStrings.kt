package de.jalletix.app.screens.dashboard

/** The active dashboard-copy table. */
val dashboardStrings: DashboardStringsSpec = DeDashboardStrings
