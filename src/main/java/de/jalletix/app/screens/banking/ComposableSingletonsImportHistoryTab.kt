/*
 * Keeps composable lambdas as single shared values: one renders nothing, the other shows
 * ImportStatementCta.
 */
package de.jalletix.app.screens.banking

import androidx.compose.runtime.Composable

object ComposableSingletonsImportHistoryTab {

  internal val lambda868328018: @Composable () -> Unit = {}

  internal val lambda586539680: @Composable () -> Unit = { ImportStatementCta() }
}
