package de.jalletix.domain.search

import kotlinx.serialization.Serializable

/** Ein Eintrag der zuletzt verwendeten Datensätze. */
@Serializable
data class RecentItem(
    val type: String,
    val id: String,
    val title: String,
    val subtitle: String? = null,
    val ref: String? = null,
)
