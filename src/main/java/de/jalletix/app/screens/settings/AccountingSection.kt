/*
 * Renders the accounting and tax settings as two cards, an info banner and a feedback line, all
 * driven by a view model's state. AccountingSection gets the view model from Koin, collects its
 * state and passes both to AccountingSectionBody. Every control writes back through vm.edit with a
 * copy of the draft, and one save row at the end saves or discards all pending edits. When the
 * draft is locked, the chart of accounts, the profit method and the fiscal-year start become
 * read-only, with a tooltip and lock icon, while the other fields stay editable.
 */
package de.jalletix.app.screens.settings

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.domain.settings.AccountingSettingsService
import de.jalletix.ui.components.Banner
import de.jalletix.ui.components.RdBannerVariant
import de.jalletix.ui.components.RdDropdown
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme
import org.koin.compose.viewmodel.koinViewModel

/**
 * Looked up with the month number minus one, so months 1 to 12 map to indices 0 to 11; for
 * example, month 4 gives index 3, "April".
 */
val MonthNames = listOf(
    "Januar", "Februar", "März", "April", "Mai", "Juni",
    "Juli", "August", "September", "Oktober", "November", "Dezember",
)

/**
 * Passed as the tooltip to the three lockable controls, and only while the draft is locked.
 */
const val LockedTooltip =
    "Nach der ersten Buchung gesperrt: Der Kontenrahmen, die Gewinnermittlung und das " +
        "Geschäftsjahr lassen sich nicht mehr ändern, damit die Buchführung unveränderbar bleibt."

@Composable
fun AccountingSection() {
    val vm = koinViewModel<AccountingSectionViewModel>()
    // collectAsState makes the body recompose whenever the view model emits a new state.
    val state by vm.state.collectAsState()
    AccountingSectionBody(state, vm)
}

@Composable
fun AccountingSectionBody(state: AccountingSectionState, vm: AccountingSectionViewModel) {
    // Without a draft the early return renders nothing at all: no cards, no banner and no feedback
    // line.
    val d = state.draft ?: return
    // The tip is null while unlocked, so the same WithTooltip wrappers get no text in that case.
    val tip = if (d.locked) LockedTooltip else null

    SettingsCard(title = "Buchhaltung") {
        SettingsRow(
            label = "Kontenrahmen",
            hint = if (d.locked) "Gesperrt nach der ersten Buchung" else "Kann bis zur ersten Buchung geändert werden",
        ) {
            WithTooltip(tip) {
                SegmentedRowContent(
                    options = AccountingSettingsService.CHARTS,
                    selected = d.chartOfAccounts,
                    enabled = !d.locked,
                    onSelect = { v -> vm.edit { it.copy(chartOfAccounts = v) } },
                    label = { if (it == "SKR03") "SKR03" else "SKR04" },
                )
            }
            // The lock icon appears beside the control only when locked, matching the changed hint
            // text.
            if (d.locked) {
                Icon("lock", size = 16.dp, tint = RdTheme.colors.muted)
            }
        }
        SettingsRow(
            label = "Gewinnermittlung",
            hint = if (d.locked) {
                "Gesperrt nach der ersten Buchung, sonst änderten sich die Ergebnisse vergangener Zeiträume"
            } else {
                "Einnahmenüberschussrechnung oder Bilanzierung; kann bis zur ersten Buchung geändert werden"
            },
        ) {
            WithTooltip(tip) {
                SegmentedRowContent(
                    options = AccountingSettingsService.MODES,
                    selected = d.accountingMode,
                    enabled = !d.locked,
                    onSelect = { v -> vm.edit { it.copy(accountingMode = v) } },
                    label = { if (it == "EUER") "EÜR" else "Bilanz" },
                )
            }
            if (d.locked) {
                Icon("lock", size = 16.dp, tint = RdTheme.colors.muted)
            }
        }
        // This row has no locked branch, so it stays editable after the first booking.
        SettingsSegmentedRow(
            label = "Versteuerung",
            options = AccountingSettingsService.BASES,
            selected = d.vatPeriodBasis,
            onSelect = { v -> vm.edit { it.copy(vatPeriodBasis = v) } },
            optionLabel = { if (it == "SOLL") "Soll (vereinbart)" else "Ist (vereinnahmt)" },
            hint = "Wann die Umsatzsteuer entsteht",
        )
        SettingsRow(
            label = "Geschäftsjahr beginnt im",
            hint = if (d.locked) "Gesperrt nach der ersten Buchung" else null,
        ) {
            WithTooltip(tip) {
                // When locked, a read-only field shows just the month name, for example "Januar"
                // for a stored value of 1.
                if (d.locked) {
                    RdDropdownReadOnly(MonthNames[d.fiscalYearStartMonth - 1])
                } else {
                    // The dropdown offers the numbers 1 to 12 and stores the chosen number, while
                    // the label shows the name from MonthNames.
                    RdDropdown(
                        selected = d.fiscalYearStartMonth,
                        options = (1..12).toList(),
                        onSelect = { v -> vm.edit { it.copy(fiscalYearStartMonth = v) } },
                        label = { MonthNames[it - 1] },
                        modifier = Modifier.width(180.dp),
                    )
                }
            }
        }
        SettingsToggleRow(
            label = "Kleinunternehmer (§ 19 UStG)",
            checked = d.kleinunternehmer,
            onCheckedChange = { v -> vm.edit { it.copy(kleinunternehmer = v) } },
            hint = "Keine Umsatzsteuer auf Rechnungen, Hinweis im PDF",
            last = true,
        )
    }

    SettingsCard(title = "Umsatzsteuer & Steuerberatung") {
        SettingsSegmentedRow(
            label = "UStVA-Zeitraum",
            options = AccountingSettingsService.INTERVALS,
            selected = d.ustvaInterval,
            onSelect = { v -> vm.edit { it.copy(ustvaInterval = v) } },
            optionLabel = { if (it == "MONTHLY") "Monatlich" else if (it == "QUARTERLY") "Vierteljährlich" else "Jährlich" },
        )
        SettingsToggleRow(
            label = "Dauerfristverlängerung",
            checked = d.dauerfristverlaengerung,
            onCheckedChange = { v -> vm.edit { it.copy(dauerfristverlaengerung = v) } },
            hint = "UStVA einen Monat später fällig; bei monatlicher Abgabe Sondervorauszahlung (Kz 39) im Dezember",
        )
        SettingsTextRow(
            label = "Steuerberatung",
            value = d.taxAdviserName,
            onValueChange = { v -> vm.edit { it.copy(taxAdviserName = v) } },
            hint = "Name der Kanzlei",
        )
        SettingsTextRow(
            label = "E-Mail der Steuerberatung",
            value = d.taxAdviserEmail,
            onValueChange = { v -> vm.edit { it.copy(taxAdviserEmail = v) } },
        )
        // DATEV numbers accept digits only, capped to their field length
        SettingsTextRow(
            label = "DATEV-Beraternummer",
            value = d.datevConsultantNumber,
            onValueChange = { v -> vm.edit { it.copy(datevConsultantNumber = v.filter(Char::isDigit).take(7)) } },
        )
        // The input is filtered before it reaches the draft, so typing "12a3456789" stores "12345"
        // here and "1234567" in the consultant number.
        SettingsTextRow(
            label = "DATEV-Mandantennummer",
            value = d.datevClientNumber,
            onValueChange = { v -> vm.edit { it.copy(datevClientNumber = v.filter(Char::isDigit).take(5)) } },
        )
        SettingsToggleRow(
            label = "DATEV-Stapel festschreiben",
            checked = d.datevFestschreibung,
            onCheckedChange = { v -> vm.edit { it.copy(datevFestschreibung = v) } },
            hint = "Buchungen werden beim Import in DATEV festgeschrieben (sonst durch die Steuerberatung)",
            last = true,
        )
        // The dirty flag comes from the state rather than the draft, and a single save or discard
        // covers edits made in both cards.
        SettingsSaveRow(
            dirty = state.dirty,
            onSave = { vm.save() },
            onDiscard = { vm.discard() },
        )
    }

    Banner(
        message = "Änderungen an Steuer- und Buchhaltungseinstellungen werden mit Zeitpunkt und altem/neuem Wert im Protokoll festgehalten.",
        variant = RdBannerVariant.Info,
    )

    // Save or discard results reach the user through the state's feedback value, shown below the
    // banner.
    FeedbackLine(state.feedback)
}
