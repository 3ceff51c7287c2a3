/*
 * Holds one preference entry: a key and its string value.
 */
package de.jalletix.registry

data class App_pref(
    val key: String,
    val value_: String,
)
