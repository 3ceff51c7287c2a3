package de.jalletix.app.about

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import de.jalletix.app.screens.licensing.LicenseRequiredDialog
import de.jalletix.domain.update.UpdateService
import de.jalletix.domain.update.UpdateStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.koin.compose.koinInject

/**
 * Composes the app's information dialogs (licence, about, update, forced update) and runs the app-level
 * update and licence checks.
 */
@Composable
fun AppInfoHost() {
    val dialogs = koinInject<AppDialogs>()
    val updates = koinInject<UpdateService>()
    val scope = rememberCoroutineScope()

    // Silent startup check: a required release blocks the app; an available one prompts only when a reminder is due.
    LaunchedEffect(Unit) {
        if (!updates.enabled) return@LaunchedEffect
        delay(3_000)
        val status = withContext(Dispatchers.IO) { fetchUpdateStatus(updates) }
        when {
            status is UpdateStatus.Required -> dialogs.setRequired(status.release)
            status is UpdateStatus.Available && updates.shouldRemind(status.release) ->
                dialogs.setUpdate(UpdateDialogState(status, userInitiated = false))
        }
    }

    // Manual check: show a checking dialog, then the result or "up to date".
    LaunchedEffect(dialogs.manualCheckRequested) {
        // manualCheckRequested works as a counter, and 0 means no check has been requested yet.
        // This effect also runs on first composition, so 0 must not start a check. Each increment
        // restarts the effect and cancels any check still running.
        if (dialogs.manualCheckRequested == 0) return@LaunchedEffect
        dialogs.setUpdate(UpdateDialogState(UpdateStatus.UpToDate, userInitiated = true, checking = true))
        val status = withContext(Dispatchers.IO) { fetchLatestUpdateStatus(updates) }
        // A required release opens the forced gate but still falls through, so the manual dialog
        // reports the result as well.
        if (status is UpdateStatus.Required) dialogs.setRequired(status.release)
        dialogs.setUpdate(UpdateDialogState(status, userInitiated = true))
    }

    // Soft licence prompt after a short delay, unless the licence dialog is already open.
    LaunchedEffect(Unit) {
        delay(4_000)
        val promptable = withContext(Dispatchers.IO) { promptForLicense() }
        // licenseOpen is read only after the check returns, since the dialog may have been opened
        // during the delay.
        if (promptable && !dialogs.licenseOpen) dialogs.requireLicense()
    }

    if (dialogs.licenseOpen) {
        // The activation callback is cleared on both paths, so it runs at most once and never
        // carries over to a later opening.
        LicenseRequiredDialog(
            onDismiss = {
                dialogs.licenseOpen = false
                dialogs.onLicenseActivated = null
            },
            onActivated = {
                dialogs.onLicenseActivated?.invoke()
                dialogs.onLicenseActivated = null
            },
        )
    }

    if (dialogs.aboutOpen) {
        AboutDialog(onDismiss = { dialogs.aboutOpen = false }, onCheckUpdates = { dialogs.aboutOpen = false; dialogs.checkForUpdates() })
    }

    dialogs.update?.let { state ->
        UpdateDialog(state = state, onDismiss = { dontRemind -> onUpdateDialogDismissed(state, dialogs, scope, updates, dontRemind) })
    }

    // Forced update gate: shown while a required release is set.
    dialogs.required?.let { ForceUpdateScreen(it) }
}
