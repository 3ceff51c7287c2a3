/*
 * Enumerates three module-internal states in order: Done, Current, Future.
 */
package de.jalletix.ui.components

internal enum class WizardRailState { Done, Current, Future }
