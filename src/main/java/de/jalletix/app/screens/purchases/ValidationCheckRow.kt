/*
 * Plain value holder for what one validation check row shows.
 */
package de.jalletix.app.screens.purchases

data class ValidationCheckRow(
    val icon: String,
    val color: Long,
    val title: String,
    val subtitle: String,
)
