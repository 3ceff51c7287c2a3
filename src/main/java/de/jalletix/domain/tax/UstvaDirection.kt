/*
 * Splits catalogue rows into output-side and input-side entries.
 */
package de.jalletix.domain.tax

enum class UstvaDirection { OUTPUT, INPUT }
