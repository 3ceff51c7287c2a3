/*
 * Renders the bank accounts tab: a modal for adding or editing an account's bank connection, and
 * the body that lists account cards or shows an empty state. The dialog only reads
 * AccountFormState and AccountsUiState and passes user input to AccountsViewModel, so it changes
 * on screen only when the view model publishes a new state. The form runs in order: choosing a
 * country enables the institution search, and a set countryId shows the connection config and
 * picks the footer's connect action. The body gets per-account callbacks from its caller and binds
 * each account's id before passing them to AccountCard.
 */
package de.jalletix.app.screens.banking

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.jalletix.app.navigation.BankingTab
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.ui.components.DashedButton
import de.jalletix.ui.components.Modal
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.RdTypography


// ──────────────────────────────────────────────────────────────────────────────
// Account form (add / edit)
// ──────────────────────────────────────────────────────────────────────────────

@Composable
private fun AccountFormDialog(
    form: AccountFormState,
    state: AccountsUiState,
    viewModel: AccountsViewModel,
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography

    // Dismissing the modal calls closeForm, the same call the Cancel button makes, so both ways
    // out reset the form in one place.
    Modal(
        onDismiss = { viewModel.closeForm() },
        width = 520.dp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 22.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The error text is a polite live region, so screen readers announce it when it
            // appears without cutting off current speech.
            if (form.error != null) {
                BasicText(
                    text = form.error,
                    style = typography.small.copy(color = colors.destructive),
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colors.destructiveLight, RoundedCornerShape(8.dp))
                        .padding(horizontal = 12.dp, vertical = 10.dp)
                        .semantics { liveRegion = LiveRegionMode.Polite },
                )
            }

            // GoCardless country
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                FormLabel("Bank (GoCardless)")
                // The option list starts with an empty code as a placeholder. For example, with
                // one country DE the options are ("", "– wählen –") and ("DE", flag and name).
                // onChange always sets the country code, but setFormInstitution is called only
                // when the code matches a loaded country, so picking the placeholder skips it.
                Select(
                    value = form.country,
                    options = listOf("" to "– wählen –") + state.countries.map { it.code to "${it.flag} ${it.name}" },
                    placeholder = "– wählen –",
                    onChange = { code ->
                        viewModel.setFormCountry(code)
                        state.countries.find { it.code == code }?.let { viewModel.setFormInstitution(it) }
                    },
                    fullWidth = true,
                )
            }

            // Institution search
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                FormLabel("Institution")
                // Typing has no effect while form.country is empty: the change is dropped, and the
                // field keeps showing form.institutionName until a country is chosen.
                AutocompleteDropdown(
                    searchValue = form.institutionName,
                    onSearchChange = { value ->
                        if (form.country != "") {
                            // The typed text is stored before the lookup starts. Results come back
                            // through state.institutions, not through this callback.
                            viewModel.setFormInstitutionName(value)
                            viewModel.loadInstitutions(value)
                        }
                    },
                    items = state.institutions,
                    getKey = { it.id },
                    getLabel = { it.name },
                    renderItem = { i ->
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Both branches draw the same 20dp rounded box. Only an empty logo
                            // adds the centered bank glyph.
                            if (i.logo.isNotEmpty()) {
                                Box(Modifier.size(20.dp).clip(RoundedCornerShape(4.dp)).background(colors.surfaceAlt))
                            } else {
                                Box(
                                    Modifier.size(20.dp).clip(RoundedCornerShape(4.dp)).background(colors.surfaceAlt),
                                    contentAlignment = Alignment.Center,
                                ) { BasicText("🏦", style = typography.micro) }
                            }
                            // Weight 1f lets the name and BIC column take the rest of the row
                            // after the icon.
                            Column(modifier = Modifier.weight(1f)) {
                                BasicText(i.name, style = RdTypography.rdTextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium, color = colors.text))
                                BasicText(i.bic, style = RdTypography.mono.copy(fontSize = 11.sp, color = colors.textMuted))
                            }
                        }
                    },
                    fullWidth = true,
                )
                // This hint shows only once a country id is set. It uses state.bic, not the BIC of
                // an item in the list.
                if (form.countryId != null) {
                    BasicText(
                        text = "Verbindung läuft über ${form.countryName} · ${state.bic}",
                        style = typography.micro.copy(color = colors.textMuted),
                    )
                }
            }

            // PSU Type
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                FormLabel("Endnutzer-Typ")
                // The segment keys "personal" and "business" are what goes into psuType. The
                // German labels are only for display.
                Segmented(
                    value = form.psuType,
                    options = listOf("personal" to "Privat", "business" to "Geschäft"),
                    onChange = { viewModel.updateForm { f -> f.copy(psuType = it) } },
                    fullWidth = true,
                )
            }

            // Config
            AnimatedVisibility(
                visible = form.countryId != null,
                enter = fadeIn() + expandVertically(),
                exit = fadeOut() + shrinkVertically(),
            ) {
                // Shown only while form.countryId is non-null, and it animates in and out with a
                // fade plus a vertical expand or shrink.
                FormRow(label = "Verbindungs-Konfiguration", accent = true) {
                    // Each config field edit reaches the view model as one key/value pair. The
                    // IBAN field is hidden for GoCardless connections, and psuType is passed in so
                    // the fields can depend on it.
                    AccountConfigForm(
                        state = state,
                        psuType = form.psuType,
                        onConfigChange = { k, v -> viewModel.setFormConfig(k, v) },
                        hideIban = form.connType == "gocardless",
                    )
                }
            }

            // Switching the connection method is only offered when editing a connected account
            if (form.id != null && form.connType != "none") {
                // Shown only when editing an existing account (non-null id) that already has a
                // connection type other than "none". The label changes with the type, but the
                // button always opens the switch-method flow.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    FormLabel(if (form.connType == "gocardless") "Bankverbindung (GoCardless)" else "Verbindungsart wechseln")
                    RdButton(
                        onClick = { viewModel.openSwitchMethod() },
                        variant = RdButtonVariant.Outline,
                    ) { BasicText("Verbindungsart wechseln", style = typography.body.copy(color = colors.text)) }
                }
            }

            // Footer
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancel is disabled while a submit is running, so the form cannot close in the
                // middle of a connect.
                RdButton(
                    onClick = { viewModel.closeForm() },
                    enabled = !form.submitting,
                    modifier = Modifier.weight(1f),
                    variant = RdButtonVariant.Outline,
                ) { BasicText("Abbrechen", style = typography.body.copy(color = colors.text)) }
                // With weights 1 and 1.35, the action area gets about 57% of the footer width left
                // after the 9dp gap (1.35 / 2.35).
                Row(
                    modifier = Modifier.weight(1.35f),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The footer action is chosen in this order. If a country is set and there is
                    // no connection yet, a GoCardless button shows. Otherwise, if config has no
                    // non-empty "fintsUrl", a dropdown of legacy methods shows. Otherwise a button
                    // for the current connType shows. For example, countryId set and connType
                    // "none" always gives the GoCardless button, whatever fintsUrl holds.
                    if (form.countryId != null && form.connType == "none") {
                        ConnectButton(
                            conn = ConnType("gocardless", "GoCardless", "lightbulb", ConnTone.Primary),
                            fullWidth = true,
                            enabled = form.connectionValid && !form.submitting,
                            submitting = form.submitting,
                            onClick = { viewModel.startConnect("gocardless") },
                        )
                    } else if (form.config["fintsUrl"].isNullOrEmpty()) {
                        // disabled is the negation of the buttons' enabled rule, so all three
                        // actions are blocked under the same conditions: an invalid connection or
                        // a running submit.
                        ConnectMethodDropdown(
                            options = state.legacyMethods,
                            disabled = !form.connectionValid || form.submitting,
                            fullWidth = true,
                            onSelect = { viewModel.startConnect(it.id) },
                        )
                    } else {
                        // If connType has no entry in CONN_META, the label falls back to
                        // "Speichern" and the icon to "lightbulb".
                        ConnectButton(
                            conn = ConnType(form.connType, CONN_META[form.connType]?.label ?: "Speichern", CONN_META[form.connType]?.icon ?: "lightbulb", ConnTone.Primary),
                            fullWidth = true,
                            enabled = form.connectionValid && !form.submitting,
                            submitting = form.submitting,
                            onClick = { viewModel.startConnect(form.connType) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows the account list, a loading skeleton or an empty-state prompt. Per-account actions come in
 * as id-taking callbacks, and they are narrowed to the current account when each card is built.
 */
@Composable
private fun AccountsBody(
    accounts: List<Account>,
    loading: Boolean,
    onLaunchConnect: () -> Unit,
    onTogglePlan: (String, Boolean) -> Unit,
    onToggleReflection: (String, Boolean) -> Unit,
    onOpenFieldsConfig: (String) -> Unit,
    onDelete: (String) -> Unit,
    onAddCard: () -> Unit,
    navigator: Navigator,
    viewModel: AccountsViewModel,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The notice banner sits above every state, including loading.
        NoticeBanner()

        // While loading, three skeleton placeholders replace the content, and neither add button
        // shows.
        if (loading) {
            SkeletonGrid(count = 3)
        } else {
            // The small add button shows only when accounts exist. The empty state below has its
            // own larger button, and both call onLaunchConnect.
            if (accounts.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) {
                    RdButton(onClick = onLaunchConnect, shape = RdButtonShape.Pill) {
                        BasicText(
                            "Konto hinzufügen",
                            style = RdTypography.rdTextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = RdTheme.colors.textInverse),
                        )
                    }
                }
            }
            if (accounts.isEmpty()) {
                // Empty state: big centered "Konto hinzufügen" CTA
                Column(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    BasicText("🏦", style = RdTypography.rdTextStyle(fontSize = 44.sp))
                    BasicText("Füge dein erstes Bankkonto hinzu", style = RdTypography.rdTextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = RdTheme.colors.text))
                    BasicText(
                        "Verbinde ein Konto über PSD2 GoCardless oder FinTS für automatischen Import und Abgleich",
                        style = RdTheme.typography.small.copy(color = RdTheme.colors.textMuted),
                    )
                    RdButton(onClick = onLaunchConnect, shape = RdButtonShape.Pill) {
                        BasicText("Konto hinzufügen", style = RdTypography.rdTextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = RdTheme.colors.textInverse))
                    }
                }
            } else {
                // Each card's callbacks close over that account's id. Only onShowTransactions
                // receives an id from the card, and it selects the account before replacing the
                // route with the Transactions tab.
                accounts.forEach { account ->
                    AccountCard(
                        account = account,
                        onShowTransactions = { id ->
                            viewModel.showTransactions(id)
                            navigator.replace(Route.Banking(BankingTab.Transactions))
                        },
                        onTogglePlan = { v -> onTogglePlan(account.id, v) },
                        onToggleReflection = { v -> onToggleReflection(account.id, v) },
                        onOpenFieldsConfig = { onOpenFieldsConfig(account.id) },
                        onDelete = { onDelete(account.id) },
                    )
                }
                // first() cannot throw here, because this branch runs only when the list is
                // non-empty. DeleteClusters is rendered once, after all cards.
                DeleteClusters(account = accounts.first())
            }
        }
    }
}
