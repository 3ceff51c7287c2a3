package de.jalletix.domain.reporting

/** Rechnungsseite einer Offene-Posten-Zeile. */
enum class CbSide { SALES, PURCHASE }
