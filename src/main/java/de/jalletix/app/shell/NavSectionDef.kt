/*
 * Groups sidebar item definitions into one section whose title may be null.
 */
package de.jalletix.app.shell

data class NavSectionDef(
    val title: String?,
    val items: List<NavItemDef>,
)
