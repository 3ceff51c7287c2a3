/*
 * Shows a modal that lists the companies from the switcher view model's state and marks the row
 * whose id equals the current company id. Tapping a row asks the view model to switch to that
 * company and then closes the modal. Each row shows an avatar built from the name's initials and
 * an optional logo, the name, and either a stored subtitle or the last-opened date. Below a
 * divider, two action rows close the modal and then send navigation to the company setup wizard or
 * the restore wizard. Every tap path in the popover calls onDismiss, so the caller only has to
 * hide the modal.
 */
package de.jalletix.app.overlays

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.koin.compose.viewmodel.koinViewModel
import org.koin.compose.koinInject
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.screens.company.CompanySwitcherViewModel
import de.jalletix.app.util.rememberImageFile
import de.jalletix.core.format.GermanFormat
import de.jalletix.core.format.Initials
import de.jalletix.ui.components.Avatar
import de.jalletix.ui.components.EmptyState
import de.jalletix.ui.components.Modal
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.i18n.tr
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme

/**
 * Firmenumschalter als Modal: listet die registrierten Firmen, markiert die
 * geöffnete und bietet darunter das Anlegen einer Firma und die Wiederherstellung an.
 */
@Composable
fun CompanySwitcherPopover(onDismiss: () -> Unit) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    val s = RdTheme.strings
    // The navigator is used only by the two action rows; switching companies goes through the view
    // model instead.
    val navigator = koinInject<Navigator>()
    val vm = koinViewModel<CompanySwitcherViewModel>()
    // collectAsState makes the popover recompose whenever the view model's state flow emits, so
    // the list, subtitles and check mark follow a switch.
    val state by vm.state.collectAsState()
    Modal(onDismiss = onDismiss, width = 300.dp) {
        Column {
            BasicText(
                s.companySwitcher,
                style = typography.sectionTitle.copy(color = colors.ink),
                modifier = Modifier.padding(bottom = 10.dp),
            )
            // An empty list still falls through to the divider and both actions, so the user can
            // set up or restore a company from here.
            if (state.companies.isEmpty()) {
                // Keine Firmen: Hinweis anzeigen; die Aktionen darunter bleiben erreichbar.
                EmptyState(
                    icon = "group",
                    title = s.placeholderTitle,
                    body = s.placeholderSubtitle,
                )
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    for (company in state.companies) {
                        // If the current id matches no listed company, no row is highlighted and
                        // no check mark is drawn.
                        val selected = company.id == state.currentCompanyId
                        // The radio-button role, together with the selected flag passed to
                        // rdClickable, exposes the rows to accessibility services as a
                        // single-choice group.
                        val clickRole = Role.RadioButton
                        // The modifier order matters: the click shape and the background share the
                        // 8 dp rounded shape, so the press feedback and the highlight line up.
                        // Padding comes last, so the highlight also covers the padded area. On
                        // click, switchTo is called before onDismiss.
                        Row(
                            modifier =
                                Modifier.fillMaxWidth()
                                    .semantics {
                                        // Only the selected row gets a state description; the
                                        // other rows carry just the role and the unselected flag.
                                        if (selected) stateDescription = tr("Geöffnet")
                                    }
                                    .rdClickable(
                                        onClick = {
                                            vm.switchTo(company.id)
                                            onDismiss()
                                        },
                                        role = clickRole,
                                        selected = selected,
                                        shape = RoundedCornerShape(8.dp),
                                    )
                                    .background(
                                        if (selected) colors.selectedRow else Color.Transparent,
                                        RoundedCornerShape(8.dp),
                                    )
                                    .padding(horizontal = 8.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Avatar(
                                initials = Initials.of(company.name),
                                image = rememberImageFile(state.logos[company.id]),
                            )
                            // A weight of 1f gives the text column all the width the avatar and
                            // check icon leave over, so long names are cut off with an ellipsis
                            // rather than pushing the icon out.
                            Column(modifier = Modifier.weight(1f)) {
                                BasicText(
                                    company.name,
                                    style = typography.body.copy(color = colors.ink),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // A subtitle takes priority over the date. With neither a subtitle
                                // nor a last-opened timestamp, the row shows only the name.
                                val subtitle = state.subtitles[company.id]
                                if (subtitle != null) {
                                    BasicText(
                                        subtitle,
                                        style = typography.caption.copy(color = colors.muted),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                } else {
                                    // The instant is converted in the device's default time zone,
                                    // so the displayed day can differ from the UTC date. For
                                    // example, 23:30 UTC on one day shows as the next day under
                                    // UTC+1.
                                    company.last_opened_at?.let { ts ->
                                        val date =
                                            ts
                                                .toLocalDateTime(TimeZone.currentSystemDefault())
                                                .date
                                        BasicText(
                                            "Zuletzt geöffnet: ${GermanFormat.date(date)}",
                                            style = typography.caption.copy(color = colors.muted),
                                        )
                                    }
                                }
                            }
                            if (selected) {
                                Icon(
                                    name = "check",
                                    size = 17.dp,
                                    tint = colors.accent,
                                )
                            }
                        }
                    }
                }
            }
            // Aktionen jenseits des Umschaltens, durch eine Trennlinie von der Auswahl getrennt.
            Box(
                Modifier.fillMaxWidth()
                    .padding(vertical = 8.dp)
                    .border(BorderStroke(1.dp, colors.borderDivider)),
            )
            // Both actions close the modal first and only then pass the wizard route to
            // navigator.resetTo.
            CompanySwitcherAction(
                icon = "add_business",
                label = s.welcomeSetUpCompany,
                onClick = {
                    onDismiss()
                    navigator.resetTo(Route.CompanySetupWizard)
                },
            )
            CompanySwitcherAction(
                icon = "settings_backup_restore",
                label = s.restoreWizardTitle,
                onClick = {
                    onDismiss()
                    navigator.resetTo(Route.RestoreWizard)
                },
            )
        }
    }
}

/**
 * Unlike company rows, action rows have no role, no selection state and no highlight, only a click
 * handler and padding.
 */
@Composable
private fun CompanySwitcherAction(
    icon: String,
    label: String,
    onClick: () -> Unit,
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .rdClickable(onClick = onClick)
                .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon uses the text2 tint, while the company list's check mark uses the accent color.
        Icon(icon, size = 17.dp, tint = colors.text2)
        BasicText(label, style = typography.body.copy(color = colors.ink))
    }
}
