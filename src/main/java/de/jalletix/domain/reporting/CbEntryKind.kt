/*
 * Lists the three shapes that CbEntry derives from its lines.
 */
package de.jalletix.domain.reporting

/**
 * MONEY takes precedence: an entry with both kinds of line counts as MONEY.
 */
enum class CbEntryKind { MONEY, DOCUMENT, DIRECT }
