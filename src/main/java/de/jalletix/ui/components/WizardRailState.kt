package de.jalletix.ui.components

/**
 * Ordinals rise Done, Current, Future, so comparisons follow this order.
 */
private enum class WizardRailState { Done, Current, Future }
