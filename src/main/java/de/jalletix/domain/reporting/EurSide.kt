package de.jalletix.domain.reporting

/** Seite einer Anlage-EÜR-Zeile. */
enum class EurSide { INCOME, EXPENSE, MEMO }
