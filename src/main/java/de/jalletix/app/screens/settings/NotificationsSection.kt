/*
 * Shows the payment-reminder and background settings as two cards of rows. The reminder settings
 * sit in one Compose state, read once from PaymentReminderService. Every reminder row builds a
 * copy with one field changed and hands it to saveReminders, which saves the copy and then reloads
 * the state. The keep-running and autostart toggles work the same way, each updating its own state
 * after a change. A single shared feedback string replaces the Test row's hint with the result of
 * a test notification or of a failed autostart change.
 */
package de.jalletix.app.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import de.jalletix.app.background.Autostart
import de.jalletix.app.background.BackgroundSettings
import de.jalletix.app.background.DesktopNotifier
import de.jalletix.domain.AppInfo
import de.jalletix.domain.notifications.PaymentReminderService
import de.jalletix.domain.notifications.ReminderSettings
import de.jalletix.domain.settings.AppPreferences
import org.koin.compose.koinInject

@Composable
fun NotificationsSection() {
    val reminders = koinInject<PaymentReminderService>()
    val notifier = koinInject<DesktopNotifier>()
    val prefs = koinInject<AppPreferences>()
    // remember keeps one BackgroundSettings across recompositions, so a new wrapper is not built
    // on every redraw.
    val background = remember { BackgroundSettings(prefs) }
    // The service is read only on first composition, so later changes made elsewhere show up only
    // when the section is composed again.
    val settings = remember { mutableStateOf(reminders.settings()) }
    val keepRunning = remember { mutableStateOf(background.keepRunning) }
    val autostart = remember { mutableStateOf(Autostart.isEnabled()) }
    // While this is null, the Test row shows its default hint.
    val feedback = remember { mutableStateOf<String?>(null) }

    SettingsCard(title = "Zahlungserinnerungen") {
        SettingsToggleRow(
            label = "Überfällige Rechnungen melden",
            checked = settings.value.enabled,
            onCheckedChange = { saveReminders(reminders, settings, settings.value.copy(enabled = it)) },
            hint = "Systembenachrichtigung mit Kunde, Rechnungsnummer " +
                "und Betrag – höchstens einmal täglich pro Rechnung"
        )
        // Each option is an hour of the day, so 8 is labelled "8:00 Uhr".
        SettingsSegmentedRow(
            label = "Frühestens ab",
            selected = settings.value.fromHour,
            options = listOf(7, 8, 9, 10),
            onSelect = { saveReminders(reminders, settings, settings.value.copy(fromHour = it)) },
            optionLabel = { "$it:00 Uhr" }
        )
        SettingsSegmentedRow(
            label = "Spätestens bis",
            selected = settings.value.toHour,
            options = listOf(17, 18, 20, 22),
            onSelect = { saveReminders(reminders, settings, settings.value.copy(toHour = it)) },
            optionLabel = { "$it:00 Uhr" },
            hint = "Nachts kommen keine Benachrichtigungen"
        )
        SettingsToggleRow(
            label = "Nur Montag bis Freitag",
            checked = settings.value.weekdaysOnly,
            onCheckedChange = { saveReminders(reminders, settings, settings.value.copy(weekdaysOnly = it)) },
            hint = "Am Wochenende wartet die Erinnerung bis Montag"
        )
        SettingsButtonsRow(
            label = "Test",
            hint = feedback.value ?: "Zeigt eine Beispiel-Benachrichtigung",
            last = true
        ) {
            SettingsSecondary("Test-Benachrichtigung senden", {
                // send returns a Boolean: true gives the "sent, check system permissions" hint and
                // false the "not supported" hint. The invoice text is fixed sample content.
                feedback.value = if (notifier.send(
                        title = "Zahlung überfällig",
                        message = "RE-2026-0001 · Beispielkunde GmbH · 1.190,00 € " +
                            "seit 5 Tagen überfällig"
                    )
                ) {
                    "Gesendet. Erscheint nichts, bitte Benachrichtigungen für " +
                        "JalleTix in den Systemeinstellungen erlauben."
                } else {
                    "Dieses System unterstützt keine Benachrichtigungen über " +
                        "das Infobereich-Symbol."
                }
            }, icon = "notifications")
        }
    }

    SettingsCard(title = "Im Hintergrund") {
        SettingsToggleRow(
            label = "Beim Schließen im Hintergrund weiterlaufen",
            checked = keepRunning.value,
            onCheckedChange = {
                background.keepRunning = it
                keepRunning.value = it
            },
            hint = "Das Fenster schließt, JalleTix bleibt in der Menüleiste " +
                "bzw. im Infobereich – nötig für Erinnerungen. Beenden über das Symbol."
        )
        // Im App-Store-Build ohne verfügbaren Autostart wird die Zeile ausgeblendet.
        if (!AppInfo.isAppStore() || Autostart.isAvailable()) {
            // Outside the App Store build, this row still shows when autostart is unavailable, but
            // it is disabled and carries the "installed app only" hint.
            SettingsToggleRow(
                label = "Mit dem Computer starten",
                checked = autostart.value,
                enabled = Autostart.isAvailable(),
                last = true,
                onCheckedChange = { want ->
                    if (Autostart.setEnabled(want)) {
                        // The toggle reads back the system's actual state instead of trusting the
                        // requested value, so it shows what really took effect.
                        autostart.value = Autostart.isEnabled()
                    } else {
                        // On failure the toggle keeps its old value, and the message appears as
                        // the Test row's hint because that row displays the feedback.
                        feedback.value = "Autostart konnte nicht geändert werden."
                    }
                },
                hint = when {
                    // The App Store case is checked first, so an App Store build with autostart
                    // available gets the Mac login text.
                    AppInfo.isAppStore() ->
                        "Öffnet JalleTix nach der Anmeldung am Mac, " +
                            "damit Erinnerungen auch nach einem Neustart kommen"
                    Autostart.isAvailable() ->
                        "Startet unsichtbar im Hintergrund, damit Erinnerungen " +
                            "auch nach einem Neustart kommen"
                    else -> "Nur in der installierten App verfügbar"
                }
            )
        }
    }
}

/**
 * The settings are saved and then read back instead of assigned directly, so the state holds
 * whatever the service actually stored.
 */
private fun saveReminders(
    reminders: PaymentReminderService,
    settings: MutableState<ReminderSettings>,
    value: ReminderSettings
) {
    reminders.saveSettings(value)
    settings.value = reminders.settings()
}
