/*
 * Pre-filled split row: a target key with its starting amount.
 */
package de.jalletix.app.screens.banking

import de.jalletix.core.money.Money

data class SplitRowInit(val targetKey: String, val amount: Money)
