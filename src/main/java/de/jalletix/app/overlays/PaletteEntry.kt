package de.jalletix.app.overlays

import de.jalletix.app.navigation.Route
import de.jalletix.domain.search.SearchHit

/**
 * One row in the command palette. Navigation rows carry a [route]; data rows
 * carry the matched [SearchHit] as [hit].
 */
data class PaletteEntry(
    val group: String,
    val icon: String,
    val title: String,
    val subtitle: String? = null,
    val trailing: String? = null,
    val route: Route? = null,
    val hit: SearchHit? = null,
)
