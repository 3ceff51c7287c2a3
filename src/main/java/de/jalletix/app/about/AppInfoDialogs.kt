/*
 * Hosts the app-wide dialogs and runs the background checks that open them. AppInfoHost reads the
 * shared AppDialogs state and starts three effects: a delayed startup update check, a manual check
 * keyed on the request counter, and a delayed licence check. It then composes whichever dialogs
 * that state marks as open. Update results from UpdateService become an UpdateDialogState in
 * AppDialogs.update, which UpdateDialog renders; closing it clears that field and may dismiss the
 * release. A required release sets AppDialogs.required, which composes ForceUpdateScreen after the
 * other dialogs. The about dialog's update link closes that dialog and bumps the counter, so it
 * goes through the same manual-check path.
 */
package de.jalletix.app.about

import de.jalletix.domain.licensing.LicenseService
import de.jalletix.domain.licensing.LicenseState
import de.jalletix.domain.update.UpdateService
import de.jalletix.domain.update.UpdateStatus
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import de.jalletix.app.screens.licensing.LicenseRequiredDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.koin.compose.koinInject
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.jalletix.ui.components.Modal
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme
import org.jetbrains.skia.Image as SkiaImage
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import de.jalletix.domain.AppInfo
import de.jalletix.domain.update.ReleaseInfo
import de.jalletix.ui.components.PrimaryButton
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Brush
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography
import de.jalletix.ui.components.RdCheckbox
import de.jalletix.ui.components.Spinner

/**
 * "Nach Updates suchen" — fragt den aktuellen Update-Status beim [UpdateService] ab.
 */
private suspend fun checkUpdateStatus(updates: UpdateService): UpdateStatus = updates.check()

/**
 * Only an Available status carries a release to pass here, so a Required release is never handed
 * to UpdateService.dismiss by this file.
 */
private fun dismissUpdate(updates: UpdateService, available: UpdateStatus.Available) {
    updates.dismiss(available.release)
}

/** Closes the update dialog; "nicht mehr erinnern" on an available release dismisses that version. */
private fun onUpdateDialogDismissed(state: UpdateDialogState, dialogs: AppDialogs, updates: UpdateService, dontRemind: Boolean) {
    // The dialog is cleared first and unconditionally, so every close path hides it: Später,
    // Herunterladen, OK and the modal's own dismissal. Only the optional dismissal of the version
    // depends on the status.
    dialogs.update = null
    // The as? cast yields null for UpToDate, Unknown and Required, so dontRemind has an effect
    // only when the dialog showed an Available release.
    val available = state.status as? UpdateStatus.Available
    if (dontRemind && available != null) dismissUpdate(updates, available)
}

/** Ist die Testphase abgelaufen UND der Hinweis heute noch nicht gezeigt worden? Markiert ihn dann als gezeigt. */
private fun endedLicensePromptDue(): Boolean = runCatching {
    // Dependencies come from the global Koin context rather than from parameters. runCatching
    // turns any failure in these lookups or in the preference access into false, so the prompt is
    // simply skipped.
    val di = org.koin.core.context.GlobalContext.get()
    val licenses = di.get<LicenseService>()
    val p = di.get<de.jalletix.domain.settings.AppPreferences>()
    val e = licenses.current()
    // LocalDate.toString gives the ISO yyyy-MM-dd form in the local time zone, so comparing the
    // strings compares calendar days.
    val today = java.time.LocalDate.now().toString()
    // For example, if the stored day is yesterday and the state is TRIAL_ENDED, the prompt is due
    // and today is written. A second call on the same day reads today and returns false.
    val due = e.state == LicenseState.TRIAL_ENDED && p.get("license.endedPromptDay") != today
    // The day is marked as soon as the prompt is found due, before any dialog is shown. A prompt
    // that AppInfoHost then skips because the licence dialog is already open still counts for
    // today.
    if (due) p.put("license.endedPromptDay", today)
    due
}.getOrDefault(false)

/**
 * Composes the app's information dialogs (licence, about, update, forced update) and runs the app-level
 * update and licence checks.
 */
@Composable
fun AppInfoHost() {
    // The mutableStateOf-backed properties of the injected AppDialogs make this composable
    // recompose whenever other code changes them, for example when aboutOpen is set to true.
    val dialogs = koinInject<AppDialogs>()
    val updates = koinInject<UpdateService>()
    val scope = rememberCoroutineScope()

    // Silent startup check: a required release blocks the app; an available one prompts only when a reminder is due.
    LaunchedEffect(Unit) {
        // With updates disabled, the startup check is skipped entirely. The manual check below
        // does not test enabled.
        if (!updates.enabled) return@LaunchedEffect
        // Keyed on Unit, this runs once when the host enters composition. If the host leaves
        // composition during the 3 000 ms wait, the coroutine is cancelled and no check happens.
        delay(3_000)
        // The check runs on Dispatchers.IO, and the result is applied back on the effect's own
        // context, where the Compose state is written.
        val status = withContext(Dispatchers.IO) { checkUpdateStatus(updates) }
        when {
            // Required takes precedence and sets only required, not update. An Available release
            // opens the dialog only when shouldRemind agrees. UpToDate and Unknown are ignored
            // here without any message.
            status is UpdateStatus.Required -> dialogs.required = status.release
            status is UpdateStatus.Available && updates.shouldRemind(status.release) ->
                dialogs.update = UpdateDialogState(status, manual = false)
        }
    }

    // Manual check: show a checking dialog, then the result or "up to date".
    LaunchedEffect(dialogs.manualCheckRequested) {
        // A key of 0 is the initial counter value, so nothing is checked on first composition.
        // Each new value restarts this effect and cancels a check that is still in progress.
        if (dialogs.manualCheckRequested == 0) return@LaunchedEffect
        // While checking is true, the dialog shows the spinner and a disabled OK button; the
        // UpToDate status it carries is not shown in that phase.
        dialogs.update = UpdateDialogState(UpdateStatus.UpToDate, manual = true, checking = true)
        val status = withContext(Dispatchers.IO) { checkUpdateStatus(updates) }
        // A required result also raises the forced-update gate. The dialog is still set
        // afterwards, so the manual check reports the result, with checking back to false.
        if (status is UpdateStatus.Required) dialogs.required = status.release
        dialogs.update = UpdateDialogState(status, manual = true)
    }

    // Soft licence prompt after a short delay, unless the licence dialog is already open.
    LaunchedEffect(Unit) {
        // The 4 000 ms wait is counted from the same first composition as the startup update
        // check's 3 000 ms.
        delay(4_000)
        val promptable = withContext(Dispatchers.IO) { endedLicensePromptDue() }
        // requireLicense() is called without a callback, so onLicenseActivated becomes null and
        // activating from this prompt runs no follow-up action.
        if (promptable && !dialogs.licenseOpen) dialogs.requireLicense()
    }

    // Closing the dialog clears the pending callback so that a later prompt cannot run a stale
    // one. onActivated runs the callback once and clears it but does not set licenseOpen to false;
    // here only onDismiss closes the dialog.
    if (dialogs.licenseOpen) {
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
        // Check-for-updates closes the about dialog first and then bumps the counter. That
        // restarts the manual-check effect, which opens the update dialog in its checking state.
        AboutDialog(onDismiss = { dialogs.aboutOpen = false }, onCheckUpdates = { dialogs.aboutOpen = false; dialogs.checkForUpdates() })
    }

    // Each replacement of dialogs.update (checking, then the result) recomposes the same
    // UpdateDialog with the new state. The dismiss lambda captures the state it was created with.
    dialogs.update?.let { state ->
        UpdateDialog(state = state, onDismiss = { dontRemind -> onUpdateDialogDismissed(state, dialogs, updates, dontRemind) })
    }

    // Forced update gate: shown while a required release is set.
    dialogs.required?.let { ForceUpdateScreen(it) }
}

/** App logo loaded from the bundled icon resource; draws nothing if it cannot be loaded. */
@Composable
private fun AppLogo(size: Dp) {
    // remember without keys loads the image once per call site. A missing resource makes
    // getResourceAsStream return null, and runCatching catches a decode failure; both leave bitmap
    // null.
    val bitmap = remember {
        runCatching {
            // The resource is looked up through the thread's context class loader, and use closes
            // the stream after all its bytes are read.
            val resBytes = Thread.currentThread().contextClassLoader
                .getResourceAsStream("app-icon.png")?.use { it.readBytes() }
            resBytes?.let { SkiaImage.makeFromEncoded(it).toComposeImageBitmap() }
        }.getOrNull()
    }
    // The corner radius is size / 4.5, so 96 dp gives about 21.3 dp. The shadow and the clip use
    // the same shape, so the shadow follows the rounded corners.
    bitmap?.let { img ->
        Image(
            bitmap = img,
            contentDescription = "JalleTix",
            modifier = Modifier
                .size(size)
                .shadow(10.dp, RoundedCornerShape(size / 4.5f))
                .clip(RoundedCornerShape(size / 4.5f)),
        )
    }
}

/**
 * The same onDismiss is handed to the 400 dp Modal and to the content's Schließen button.
 */
@Composable
fun AboutDialog(onDismiss: () -> Unit, onCheckUpdates: () -> Unit) {
    val colors = RdTheme.colors
    val t = RdTheme.typography
    Modal(onDismiss = onDismiss, width = 400.dp) {
        aboutDialogContent(colors, t, onCheckUpdates, onDismiss)
    }
}

/**
 * The icon's contentDescription is null, so only the label text describes the link. Both the icon
 * and the label use the accent colour.
 */
@Composable
private fun AboutLink(icon: String, label: String, onClick: () -> Unit) {
    val colors = RdTheme.colors
    Row(
        modifier = Modifier
            .rdClickable(onClick, shape = RoundedCornerShape(6.dp))
            .padding(horizontal = 4.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, size = 15.dp, tint = colors.accent)
        BasicText(label, style = RdTheme.typography.small.copy(
            color = colors.accent, fontWeight = FontWeight.Medium,
        ))
    }
}

/**
 * askRemember is remembered here, so the checkbox value survives the state change from checking to
 * result for as long as the dialog stays composed.
 */
@Composable
private fun UpdateDialog(state: UpdateDialogState, onDismiss: (Boolean) -> Unit) {
    val colors = RdTheme.colors
    val t = RdTheme.typography
    val askRemember = remember { mutableStateOf(false) }
    // Closing through the Modal always passes false, so only the buttons can dismiss a version.
    // Closing during a manual check does not stop that check, and its result sets dialogs.update
    // again when it arrives.
    Modal(onDismiss = { onDismiss(false) }, width = 440.dp) {
        UpdateDialogContent(state, t, colors, askRemember, onDismiss)
    }
}

/**
 * The forced-update screen: instead of the app, a centred panel stating that the old
 * version can no longer be used — data untouched — with a download button.
 * No close option at all.
 */
@Composable
private fun ForceUpdateScreen(release: ReleaseInfo) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    // Swallow clicks so they cannot reach the workspace behind.
    Box(
        Modifier.fillMaxSize().background(c.surface).rdClickable(onClick = {}, shape = RoundedCornerShape(0.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // The column is capped at 460 dp and centred by the Box. Nothing on this screen clears
        // dialogs.required.
        Column(
            Modifier.widthIn(max = 460.dp).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AppLogo(88.dp)
            BasicText(
                "Zeit für ein Update",
                style = t.editorTitle.copy(color = c.ink, fontSize = 24.sp, fontWeight = FontWeight.SemiBold),
            )
            // The message combines the installed version from AppInfo with the release's
            // latestVersion.
            BasicText(
                "Diese Version (${AppInfo.version}) kann nicht mehr sicher verwendet werden. Ihre Daten sind " +
                    "weiterhin auf diesem Computer und nichts ist verloren gegangen — installieren Sie " +
                    "JalleTix ${release.latestVersion}, um weiterzuarbeiten.",
                style = t.body.copy(color = c.text2, textAlign = TextAlign.Center),
            )
            // The download button only opens the release URL through AppLinks; the screen itself
            // stays in place.
            PrimaryButton("Neue Version herunterladen", onClick = { AppLinks.open(release.downloadUrl) }, icon = "download")
        }
    }
}

/** Inhalt des Über-Dialogs: Logo, Name, Version, Beschreibung, Links, Copyright und Schließen-Knopf. */
@Composable
private fun aboutDialogContent(
    colors: RdColors,
    typography: RdTypography,
    onCheckUpdates: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Logo auf einem Verlauf von subtle nach surface.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Brush.verticalGradient(listOf(colors.subtle, colors.surface)))
                .padding(top = 26.dp, bottom = 18.dp),
            contentAlignment = Alignment.Center,
        ) {
            AppLogo(96.dp)
        }

        BasicText(
            "JalleTix",
            style = typography.editorTitle.copy(color = colors.ink, fontSize = 24.sp, fontWeight = FontWeight.SemiBold),
        )
        // Versions-Kapsel.
        BasicText(
            "Version ${AppInfo.version}",
            modifier = Modifier
                .padding(top = 4.dp)
                .background(colors.subtle, RoundedCornerShape(20.dp))
                .padding(horizontal = 10.dp, vertical = 3.dp),
            style = typography.small.copy(color = colors.muted),
        )
        // Feste Höchstbreite erzwingt den Umbruch der Beschreibung, zentriert.
        BasicText(
            "Rechnungen und Buchhaltung für Selbstständige — lokal, verschlüsselt, offline.",
            modifier = Modifier.padding(top = 14.dp).widthIn(max = 300.dp),
            style = typography.small.copy(color = colors.text2, textAlign = TextAlign.Center),
        )

        // Links zur Website, zu den häufigen Fragen (Browser) und — außerhalb
        // des App Stores — die manuelle Update-Prüfung.
        Row(
            modifier = Modifier.padding(top = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.Top,
        ) {
            AboutLink("public", "Website", { AppLinks.open("https://app.example") })
            AboutLink("help", "Häufige Fragen", { AppLinks.open("https://app.example/faq") })
            if (!AppInfo.isAppStore()) {
                AboutLink("system_update", "Nach Updates suchen", onCheckUpdates)
            }
        }

        BasicText(
            "© 2026 Musterfirma · Alle Rechte vorbehalten",
            modifier = Modifier.padding(top = 20.dp),
            style = typography.caption.copy(color = colors.textFaint),
        )

        // Schließen-Knopf rechtsbündig.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // The close button calls the same onDismiss that the Modal receives.
            SecondaryButton("Schließen", onDismiss)
        }
    }
}

/** Übernimmt den gewählten Wert in [dontRemind]. */
private fun updateDialogLambda(dontRemind: MutableState<Boolean>, value: Boolean) {
    dontRemind.value = value
}

// Content of the update dialog: the logo and version line, the status message, the release notes,
// the "do not remind" option and the action buttons.
@Composable
private fun UpdateDialogContent(
    state: UpdateDialogState,
    typography: RdTypography,
    colors: RdColors,
    dontRemind: MutableState<Boolean>,
    onDismiss: (dontRemindThisVersion: Boolean) -> Unit,
) {
    // A required release is offered the way an available one is.
    val release = (state.status as? UpdateStatus.Available)?.release ?: (state.status as? UpdateStatus.Required)?.release
    // release is non-null for Available and Required and null for UpToDate and Unknown. It drives
    // both the body branch and the choice of buttons.
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            AppLogo(size = 52.dp)
            Column {
                // checking is tested first because the checking state carries UpToDate, which
                // would otherwise read as up to date.
                val title = when {
                    state.checking -> "Suche nach Updates …"
                    state.status is UpdateStatus.Available -> "Neue Version verfügbar"
                    state.status is UpdateStatus.Required -> "Update erforderlich"
                    state.status is UpdateStatus.Unknown -> "Keine Verbindung"
                    else -> "JalleTix ist aktuell"
                }
                BasicText(title, style = typography.sectionTitle.copy(color = colors.ink, fontWeight = FontWeight.SemiBold))
                BasicText("Installiert: Version ${AppInfo.version}", style = typography.small.copy(color = colors.muted))
            }
        }

        when {
            // The branches are tested in order: checking, then any release, then Unknown,
            // otherwise up to date. For example, Required with checking false lands in the release
            // branch.
            state.checking -> Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spinner(size = 18.dp)
                BasicText("Einen Moment bitte …", style = typography.small.copy(color = colors.text2))
            }

            release != null -> {
                val r = release
                // For Required, the text is prefixed with the unsupported-version notice naming
                // minSupportedVersion. For Available, the prefix is empty.
                val required = if (state.status is UpdateStatus.Required) "Diese Version wird nicht mehr unterstützt, " +
                    "JalleTix ${r.minSupportedVersion} ist erforderlich. " else ""
                BasicText(
                    required + "JalleTix ${r.latestVersion} ist erschienen. Laden Sie die neue Version herunter und installieren " +
                        "Sie sie über die bisherige — Ihre Firmen, Belege und Ihre Lizenz bleiben dabei erhalten.",
                    style = typography.body.copy(color = colors.text2),
                )
                // Empty or whitespace-only notes are not shown.
                if (r.notes.isNotBlank()) {
                    BasicText(
                        r.notes,
                        modifier = Modifier.fillMaxWidth()
                            .background(colors.subtle, RoundedCornerShape(8.dp))
                            .padding(12.dp),
                        style = typography.small.copy(color = colors.text2),
                    )
                }
                // „Nicht mehr an diese Version erinnern“ gibt es nur bei der automatischen Prüfung.
                if (!state.manual) {
                    // Clicking the row toggles the value, and the checkbox sets it directly. Both
                    // write the same MutableState, so they stay in step.
                    Row(
                        modifier = Modifier.rdClickable(onClick = { dontRemind.value = !dontRemind.value }),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RdCheckbox(dontRemind.value, { dontRemind.value = it }, label = "Nicht mehr an diese Version erinnern")
                        BasicText("Nicht mehr an diese Version erinnern", style = typography.small.copy(color = colors.text2))
                    }
                }
            }

            // Shown for Unknown when no release is set and no check is running.
            state.status is UpdateStatus.Unknown -> BasicText(
                "Der Update-Server ist gerade nicht erreichbar. Bitte prüfen Sie die Internetverbindung und versuchen Sie es später erneut.",
                style = typography.body.copy(color = colors.text2),
            )

            else -> BasicText("Sie verwenden die neueste Version.", style = typography.body.copy(color = colors.text2))
        }

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Update buttons appear only for an available or required release once checking has
                // finished; otherwise a single OK button is shown, and it is disabled while a check is
                // running.
                if (release != null && !state.checking) {
                    // Both update buttons pass the checkbox value. onUpdateDialogDismissed acts on
                    // it only for an Available status.
                    SecondaryButton("Später", onClick = { onDismiss(dontRemind.value) })
                    // Download opens the URL and then closes the dialog. For a Required release,
                    // dialogs.required is left set, so the gate remains.
                    PrimaryButton("Herunterladen", onClick = {
                        AppLinks.open(release.downloadUrl)
                        onDismiss(dontRemind.value)
                    }, icon = "download")
                } else {
                    // OK never dismisses a version. It is disabled while checking is true.
                    PrimaryButton(
                        "OK",
                        onClick = { onDismiss(false) },
                        enabled = !state.checking,
                    )
                }
            }
        }
    }
}
