/*
 * Wraps one nullable body string; data class equality compares only that value.
 */
package de.jalletix.data

data class SelectSearchBodyFor(
    val body: String?,
)
