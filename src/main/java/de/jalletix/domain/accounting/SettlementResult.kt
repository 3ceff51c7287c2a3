/*
 * Bundles an open item with two Money amounts, one applied and one excess.
 */
package de.jalletix.domain.accounting

import de.jalletix.core.money.Money
import de.jalletix.data.Open_item

data class SettlementResult(
    val item: Open_item,
    val applied: Money,
    val excess: Money,
)
