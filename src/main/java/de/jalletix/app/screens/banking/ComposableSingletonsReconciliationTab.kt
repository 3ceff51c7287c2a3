/*
 * Holds two shared composable lambdas; both render ImportStatementCta with no arguments, as
 * separate instances.
 */
package de.jalletix.app.screens.banking

import androidx.compose.runtime.Composable

object ComposableSingletonsReconciliationTab {

  internal val lambdaMinus1456262930: @Composable () -> Unit = { ImportStatementCta() }

  internal val lambdaMinus191152776: @Composable () -> Unit = { ImportStatementCta() }
}
