package de.jalletix.app.overlays

import de.jalletix.app.navigation.Route

/** An entry of the command palette. */
internal data class Command(
    val label: String,
    val icon: String,
    val route: Route,
    val keywords: String = "",
    val quick: Boolean = false,
)
