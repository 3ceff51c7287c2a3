/*
 * Holds one shared composable lambda that renders ImportStatementCta with no arguments.
 */
package de.jalletix.app.screens.banking

import androidx.compose.runtime.Composable

object ComposableSingletonsTransactionsTab {

  internal val lambda49873515: @Composable () -> Unit = { ImportStatementCta() }
}
