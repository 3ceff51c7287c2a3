/*
 * Provides a key function that returns null for any item.
 */
package de.jalletix.app.screens.catalog

fun unitsDialogDefaultKey(item: Any?): Any? = null
