/*
 * Severity levels for validation findings; only ERROR makes a ValidationReport invalid.
 */
package de.jalletix.einvoice

enum class Severity { ERROR, WARNING, INFO }
