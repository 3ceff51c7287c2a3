package de.jalletix.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner

import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.navigation.Screens
import de.jalletix.app.overlays.CommandPalette
import de.jalletix.app.overlays.CompanyKeyUnavailableHost
import de.jalletix.app.overlays.CorruptionRecoveryHost
import de.jalletix.app.overlays.CrashRecoveryHost
import de.jalletix.app.overlays.ErrorDialogHost
import de.jalletix.app.shell.Shell
import de.jalletix.app.util.SaveNoticeHost
import de.jalletix.domain.session.CompanySession

import androidx.compose.ui.Alignment
import de.jalletix.app.screens.sales.UnsavedDraftsBanner
import org.koin.compose.koinInject

/** Welcome, CompanySetupWizard und RestoreWizard werden ohne Desk-Chrome angezeigt. */
fun Route.isChromeless(): Boolean =
    this is Route.Welcome || this is Route.CompanySetupWizard || this is Route.RestoreWizard

@Composable
fun AppRoot(paletteOpenState: MutableState<Boolean>) {
    val nav = koinInject<Navigator>()
    var paletteOpen by paletteOpenState

    // Vor-Query, mit der die Palette geoeffnet wird.
    var paletteSeed by remember { mutableStateOf("") }
    val openProfile by koinInject<CompanySession>().current.collectAsState()
    // The desk's screens need an open company. Without one (e.g. closed by the integrity check at
    // start) the welcome page stands in for a desk route, as at a start with no company.
    val route = if (openProfile == null && !nav.current.isChromeless()) Route.Welcome else nav.current

    // Leaving for a chromeless route disposes the whole desk tree, including its ViewModel owner.
    if (!route.isChromeless()) {
        // key() baut den gesamten Desk-Baum (und damit den darunter
        // lebenden ViewModel-Owner) bei jedem Profilwechsel frisch auf.
        key(openProfile?.workspaceId) {

            // Eigener ViewModelStore fuer diesen key()-Abschnitt; er wird
            // beim Verlassen des Abschnitts geleert.
            val openOwner = remember {
                // Created inside key(), so each workspaceId gets a fresh owner and no ViewModel is
                // shared between profiles.
                object : ViewModelStoreOwner {
                    override val viewModelStore =
                        ViewModelStore()
                }
            }
            // Clearing on dispose stops the previous profile's ViewModels when the workspace
            // changes or a chromeless route is entered. Without it they would stay alive,
            // unreachable.
            DisposableEffect(openOwner) {
                onDispose { openOwner.viewModelStore.clear() }
            }
            CompositionLocalProvider(
                LocalViewModelStoreOwner provides openOwner,
            ) {
                Shell(
                    navigator = nav,
                    // Seed leer: oeffnet die Palette ohne Vor-Query.
                    onOpenPalette = { paletteSeed = ""; paletteOpen = true },
                    modifier = Modifier.fillMaxSize(),
                    onOpenPaletteWith = { q -> paletteSeed = q; paletteOpen = true },
                )
                CrashRecoveryHost()
                // Autosaved drafts of earlier sessions: a banner top-right over the content.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopEnd) { UnsavedDraftsBanner() }
                if (paletteOpen) CommandPalette(
                    { paletteOpen = false; paletteSeed = "" },
                    initialQuery = paletteSeed,
                )
            }
        }
    } else {
        Screens(route)
    }

    // Palette auch in den Routen ohne Desk-Chrome anzeigen.
    if (paletteOpen && route.isChromeless()) {
        // The chromeless check keeps the palette from being drawn twice, since chrome routes
        // already show it inside the desk tree.
        CommandPalette({ paletteOpen = false; paletteSeed = "" }, initialQuery = paletteSeed)
    }

    // Globale Overlays, unabhaengig von der aktuellen Route.
    CorruptionRecoveryHost()
    CompanyKeyUnavailableHost()
    ErrorDialogHost()
    SaveNoticeHost()
}
