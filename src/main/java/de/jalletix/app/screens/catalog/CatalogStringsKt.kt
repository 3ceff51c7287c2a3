/*
 * Binds CatalogStrings to DeCatalogStrings, so every catalog screen reads its text through this
 * one value.
 */
package de.jalletix.app.screens.catalog

val CatalogStrings: CatalogStringsSpec = DeCatalogStrings
