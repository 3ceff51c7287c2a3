package de.jalletix.ui.components

/** Ein Tab samt optionalem Zähler. */
data class PillTab<T>(
    val value: T,
    val label: String,
    val count: Int? = null,
)
