/*
 * Describes a wizard step by its title alone, so two steps are equal when their titles match.
 */
package de.jalletix.ui.components

data class WizardStep(val title: String)
