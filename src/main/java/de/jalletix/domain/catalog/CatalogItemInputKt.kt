@file:JvmName("CatalogItemInputKt")

package de.jalletix.domain.catalog

/**
 * Normalization for the nullable catalog-item text fields: a null, blank, or
 * whitespace-only value normalizes to null; anything else is trimmed.
 */
fun String?.normalizedOrNull(): String? = this?.trim()?.takeIf { it.isNotEmpty() }
