package de.jalletix.domain.sandbox

/**
 * Result of resolving a saved bookmark.
 *
 * @property path absolute path of the resolved folder.
 * @property refreshedData a fresh bookmark blob when the native side supplied one,
 *   or null when the stored one is kept.
 */
data class ResolvedBookmark(val path: String, val refreshedData: String?)
