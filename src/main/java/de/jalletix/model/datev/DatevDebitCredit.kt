/*
 * Lists the two booking sides, each mapped to its one-letter code.
 */
package de.jalletix.model.datev

enum class DatevDebitCredit(val code: String) {
    SOLL("S"),
    HABEN("H"),
}
