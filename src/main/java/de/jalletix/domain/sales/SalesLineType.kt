/*
 * Distinguishes three kinds of sales line: item, text and discount.
 */
package de.jalletix.domain.sales

enum class SalesLineType {
    ITEM,
    TEXT,
    DISCOUNT,
}
