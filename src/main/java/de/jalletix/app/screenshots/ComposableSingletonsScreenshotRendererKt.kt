/*
 * Holds seven argument-free composable lambdas, each drawing one screen, preview or component
 * gallery, usable as a value wherever a `@Composable () -> Unit` is expected.
 */
package de.jalletix.app.screenshots

import androidx.compose.runtime.Composable
import de.jalletix.app.navigation.Route

@Suppress("all")
public object
/**
 * Each lambda is a field initialised once with the object, so every reader gets the same instance.
 */
ComposableSingletonsScreenshotRendererKt {
  public
  val
  lambda1518220881:
  @Composable
  () -> Unit = {
      de.jalletix.app.screens.dashboard.DashboardScreen(Route.Dashboard) }

  public
  val
  lambda1654467216:
  @Composable
  () -> Unit = {
      de.jalletix.app.screens.sales.InvoicesScreen(Route.Invoices) }

  public
  val
  // Route.Settings is invoked with empty parentheses and relies on its defaults, while the
  // dashboard and invoices routes are passed as they are.
  lambda532188017:
  @Composable
  () -> Unit = {
      de.jalletix.app.screens.settings.SettingsScreen(Route.Settings()) }

  public
  val
  lambda590091182:
  @Composable
  () -> Unit = {
      de.jalletix.app.screenshots.CommandPaletteOverlayPreview() }

  public
  val
  lambda453237881:
  @Composable
  () -> Unit = {
      de.jalletix.app.screenshots.MacChromePreview() }

  public
  val
  lambda380274434:
  @Composable
  () -> Unit = {
      de.jalletix.app.screenshots.WinChromePreviewContent() }

  public
  val
  lambda395941682:
  @Composable
  () -> Unit = {
      de.jalletix.ui.components.Gallery() }
}
