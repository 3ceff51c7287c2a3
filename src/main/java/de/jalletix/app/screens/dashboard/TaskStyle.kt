package de.jalletix.app.screens.dashboard

import de.jalletix.app.navigation.Route
import de.jalletix.ui.components.RdTone

/** Presentation of a dashboard task: icon, tone, target route and an optional list tab. */
internal data class TaskStyle(
    val icon: String,
    val tone: RdTone,
    val route: Route,
    val listTab: Pair<String, String>? = null,
)
