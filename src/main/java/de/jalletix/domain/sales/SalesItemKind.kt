/*
 * Parses item kinds by exact, case-sensitive enum name; null or unknown text gives null.
 */
package de.jalletix.domain.sales

enum class SalesItemKind {
    SERVICE,
    PRODUCT;

    companion object {
        fun parse(value: String?): SalesItemKind? = entries.firstOrNull { it.name == value }
    }
}
