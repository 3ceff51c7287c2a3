/*
 * Lays out the app's main window: a sidebar whose width animates between 0 and 252 dp, a toolbar,
 * and a content area with popovers and a dialog drawn on top. The content area shows either
 * caller-supplied content or the screen for the navigator's current route. A ShellViewModel from
 * Koin supplies the state that drives sidebar collapse and the unread-notification badge. That
 * status is refreshed on each route change and whenever the notifications popover reports a change
 * or closes. Popover visibility is local remembered state, while the export dialog follows
 * navigator.overlay.
 */
package de.jalletix.app.shell

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.navigation.Screens
import de.jalletix.app.overlays.CompanySwitcherPopover
import de.jalletix.app.overlays.NotificationsPopover
import de.jalletix.app.screens.accounting.DatevExportDialogScreen
import de.jalletix.app.screens.settings.rememberedSettingsSection
import de.jalletix.domain.settings.AppPreferences
import de.jalletix.ui.components.LocalRdListPrefs
import de.jalletix.ui.theme.RdTheme
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * App shell: animated collapsible sidebar, toolbar and the current screen, plus the
 * notifications, company switcher and DATEV export overlays.
 */
@Composable
fun Shell(
    navigator: Navigator,
    onOpenPalette: () -> Unit,
    modifier: Modifier = Modifier,
    /** Optional content shown instead of the current screen. Defaults to the real [Screens]. */
    content: (@Composable () -> Unit)? = null,
    /** Toolbar global-search tap with optional pre-filled query. Defaults to
     * ignoring the query and opening the palette via [onOpenPalette]. */
    onOpenPaletteWith: ((String) -> Unit)? = { _ -> onOpenPalette() },
) {
    val c = RdTheme.colors
    val vm: ShellViewModel = koinViewModel()
    val state by vm.state.collectAsState()
    val px = koinInject<AppPreferences>()
    // AppListPrefs is keyed on px, so it is rebuilt only if the injected AppPreferences instance
    // changes; otherwise the same wrapper reaches every screen through LocalRdListPrefs.
    val listPrefs = remember(px) { AppListPrefs(px) }
    val current = navigator.current
    // Refresh the status each time the current route changes.
    LaunchedEffect(current) {
        vm.refreshStatus()
    }
    // Both flags live only in this composition, not in the view model, so they reset to closed if
    // Shell leaves composition.
    var notificationsOpen by remember { mutableStateOf(false) }
    var companySwitcherOpen by remember { mutableStateOf(false) }
    // The target width flips as soon as sidebarCollapsed changes, and the returned value then
    // eases toward it over several frames.
    val sidebarWidth by animateDpAsState(if (state.sidebarCollapsed) 0.dp else 252.dp)
    Box(modifier.fillMaxSize().background(c.canvas)) {
        Row(Modifier.fillMaxSize()) {
            Box(Modifier.width(sidebarWidth)) {
                // On collapse the Sidebar is removed at once, so only the empty box shrinks to 0;
                // on expand it is composed immediately while the box widens from 0 to 252 dp.
                if (!state.sidebarCollapsed) {
                    Sidebar(
                        state = state, navigator = navigator,
                        onCompanySwitcherClick = { companySwitcherOpen = true },
                        onSettingsClick = {
                            navigator.push(Route.Settings(rememberedSettingsSection(px)))
                        },
                    )
                }
            }
            // weight(1f) gives this column all width the sidebar box does not take, so it grows as
            // the sidebar animates closed.
            Column(Modifier.weight(1f).background(c.surface)) {
                Toolbar(
                    navigator = navigator, hasUnreadNotifications = state.hasUnreadNotifications,
                    onToggleSidebar = { vm.toggleSidebarCollapsed() }, onSearchClick = onOpenPalette,
                    onNotificationsClick = { notificationsOpen = true },
                    onSearchType = onOpenPaletteWith ?: { onOpenPalette() },
                )
                // This inner weight(1f) gives the screen area whatever column height remains below
                // the toolbar.
                Box(Modifier.weight(1f).background(c.canvas)) {
                    CompositionLocalProvider(
                        LocalRdListPrefs provides listPrefs,
                    ) {
                        if (content != null) {
                            content()
                        } else {
                            Screens(navigator.current)
                        }
                    }
                }
            }
        }
        if (notificationsOpen) {
            // onDismiss both closes and refreshes, while onChanged only refreshes, so the unread
            // badge can update while the popover stays open.
            NotificationsPopover(
                onDismiss = {
                    notificationsOpen = false
                    vm.refreshStatus()
                },
                onChanged = { vm.refreshStatus() },
            )
        }
        // Declared after the notifications popover, so if both flags were true this one draws
        // above it.
        if (companySwitcherOpen) {
            CompanySwitcherPopover(
                onDismiss = { companySwitcherOpen = false },
            )
        }
        // DATEV export dialog, shown as an overlay above whichever screen is current.
        if (navigator.overlay == Route.DatevExportDialog) {
            // Declared last in the Box, so it draws above both popovers. onDismiss clears
            // navigator.overlay, which removes it.
            DatevExportDialogScreen(
                onDismiss = { navigator.dismissOverlay() },
            )
        }
    }
}
