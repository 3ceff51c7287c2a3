/*
 * Renders the banking reconciliation page: a header with the account subtitle, open and matched
 * counts and an import button, then pill tabs and the content of the chosen tab. The route's tab
 * decides what is shown, and switching tabs replaces the route instead of changing local state.
 * BankingViewModel supplies the state and account selection, and Navigator opens the import
 * wizard. A file dropped anywhere on the page is stored in the shared BankingContext before the
 * wizard is pushed. A tinted overlay shows while a drag hovers over the page.
 */
package de.jalletix.app.screens.banking

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.koin.compose.viewmodel.koinViewModel
import org.koin.compose.koinInject
import de.jalletix.app.navigation.BankingTab
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.screens.documents.fileDropTarget
import de.jalletix.app.shortcuts.RegisterShortcuts
import de.jalletix.core.format.GermanFormat
import de.jalletix.ui.components.EmptyState
import de.jalletix.ui.components.PillTab
import de.jalletix.ui.components.PillTabs
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdDropdown
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.rdPagePadding

/**
 * Bankabgleich — Konto-Picker in der Subheader-Zeile, "Kontoauszug importieren" als
 * Primary-Button rechts. Drag&Drop einer Datei öffnet den Import-Wizard mit
 * vorbelegter Datei. Bei keinem Konto erscheint ein EmptyState mit Weg zu den Konten.
 */
@Composable
fun BankingScreen(route: Route.Banking) {
    val navigator = koinInject<Navigator>()
    val context = koinInject<BankingContext>()
    val viewModel: BankingViewModel = koinViewModel()
    // remember keyed on route runs refresh on first composition and again whenever a route unequal
    // to the previous one arrives. A tab switch through goTab builds a new Route.Banking, so it
    // reloads as well.
    remember(route) { viewModel.refresh() }
    val state by viewModel.state.collectAsState()
    // BankingBody gets every dependency as a parameter, so it can be composed with any given state
    // and view model without doing injection itself.
    BankingBody(route.tab, state, viewModel, navigator, context)
}

@Composable
internal fun BankingBody(
    tab: BankingTab,
    state: BankingUiState,
    viewModel: BankingViewModel,
    navigator: Navigator,
    context: BankingContext,
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography

    // Set by the drop target's hover callback; it controls only the overlay drawn at the end of
    // the outer Box.
    var dropHover by remember { mutableStateOf(false) }

    // Shared by the keyboard shortcut, the header button and the drop handler, so all three open
    // the same wizard route.
    fun openImport() = navigator.push(Route.BankImportWizard)

    RegisterShortcuts(onNew = ::openImport)

    // Replaces the current route rather than pushing a new one, and BankingScreen then recomposes
    // with the new tab.
    fun goTab(next: BankingTab) {
        navigator.replace(Route.Banking(next))
    }

    Box(
        Modifier.fillMaxSize().fileDropTarget(
            onHoverChange = { dropHover = it },
            onFilesDropped = { files ->
                files.firstOrNull()?.let {
                    // Drag&Drop öffnet den Wizard mit vorbelegter Datei.
                    context.pendingImportFile = it
                    // Only the first dropped file is kept; any further files are ignored. The file
                    // is written to context before the push so that it is already set when the
                    // wizard route is added.
                    openImport()
                }
            },
        ),
    ) {
        Column(Modifier.fillMaxSize().rdPagePadding(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Seitenkopf
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom,
            ) {
                Column {
                    BasicText("Bankabgleich", style = typography.pageTitle.copy(color = colors.ink))
                    Subtitle(state, viewModel)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The open and matched counts appear only when at least one account exists;
                    // the import button is always shown.
                    if (state.hasAccounts) {
                        BasicText(
                            BankingStrings.openMatched(state.open, state.matched),
                            style = typography.body.copy(color = colors.muted),
                        )
                    }
                    PrimaryButton(
                        "Kontoauszug importieren",
                        ::openImport,
                        icon = "upload_file",
                        shortcut = RdTheme.platform.shortcuts.new,
                    )
                }
            }

            PillTabs(
                tabs = listOf(
                    PillTab(BankingTab.Reconciliation, "Abgleich"),
                    PillTab(BankingTab.Transactions, "Umsätze"),
                    PillTab(BankingTab.Accounts, "Konten"),
                    PillTab(BankingTab.ImportHistory, "Importe"),
                ),
                selected = tab,
                onSelect = ::goTab,
            )

            // weight(1f) gives the tab content whatever height is left after the header and the
            // pill tabs.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Reconciliation and Transactions depend on an account, while Accounts and
                // ImportHistory stay usable with none. That keeps the empty state's button, which
                // leads to Accounts, reachable.
                val needsAccount = tab == BankingTab.Reconciliation || tab == BankingTab.Transactions
                if (needsAccount && !state.hasAccounts) {
                    EmptyState(
                        title = "Noch kein Bankkonto",
                        body = "Legen Sie zuerst ein Bankkonto an, um Kontoauszüge zu importieren und Zahlungen abzugleichen.",
                        icon = "account_balance",
                        action = {
                            SecondaryButton(
                                "Konto hinzufügen",
                                onClick = { navigator.replace(Route.Banking(BankingTab.Accounts)) },
                                icon = "add",
                            )
                        },
                    )
                } else {
                    when (tab) {
                        BankingTab.Reconciliation -> ReconciliationTab(navigator)
                        BankingTab.Transactions -> TransactionsTab(navigator)
                        BankingTab.Accounts -> AccountsTab()
                        BankingTab.ImportHistory -> ImportHistoryTab()
                    }
                }
            }
        }

        // Declared after the Column inside the same Box, so it is drawn on top of the page content
        // while a drag hovers.
        if (dropHover) {
            Box(
                Modifier.fillMaxSize().padding(8.dp)
                    .background(colors.accentTint.copy(alpha = 0.55f), RoundedCornerShape(14.dp))
                    .border(BorderStroke(2.dp, colors.accent), RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center,
            ) {
                BasicText(
                    "Kontoauszug hier ablegen (CSV, CAMT.052/053, MT940)",
                    style = typography.cardTitle.copy(color = colors.accentDeep),
                )
            }
        }
    }
}

@Composable
private fun Subtitle(state: BankingUiState, viewModel: BankingViewModel) {
    val colors = RdTheme.colors
    val style = RdTheme.typography.body.copy(color = colors.muted)
    // Branch order matters: having no accounts is checked before the multi-account case, so the
    // picker and single() are reached only when accounts exist.
    when {
        !state.hasAccounts -> BasicText("Noch kein Bankkonto", style = style)
        // The options start with null, so "all accounts" is listed first. Any id that matches no
        // account, null included, falls back to the "Alle Konten" label. For example, an account
        // named "Giro" with IBAN "DE12 3456" is labelled "Giro ··3456".
        state.multiple -> Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Nur bei mehreren Konten erscheint ein Picker; null steht für "Alle Konten".
            RdDropdown(
                selected = state.selectedAccountId,
                options = listOf<String?>(null) + state.accounts.map { it.id },
                onSelect = viewModel::selectAccount,
                label = { id: String? ->
                    state.accounts.firstOrNull { it.id == id }?.let { "${it.name} ··${last4(it.account.iban)}" }
                        ?: "Alle Konten"
                },
            )
            BasicText("Saldo ${GermanFormat.money(state.balance)}", style = style)
        }
        else -> {
            // single() throws unless the list holds exactly one account, so this branch relies on
            // hasAccounts being true and multiple being false.
            val account = state.accounts.single().account
            // A null or blank bank name becomes null through takeIf, and listOfNotNull then drops
            // it. The name and balance parts are always present. With bank "Sparkasse", the text
            // reads "Sparkasse · Giro ··3456 · Saldo …"; without a bank it starts at "Giro".
            val parts = listOfNotNull(
                account.bank_name?.takeIf { it.isNotBlank() },
                "${account.name} ··${last4(account.iban)}".trim(),
                "Saldo ${GermanFormat.money(state.balance)}",
            )
            BasicText(parts.joinToString(" · "), style = style)
        }
    }
}

// Letzte vier Zeichen der IBAN ohne Leerzeichen; leer, wenn keine IBAN vorliegt.
fun last4(iban: String?): String = iban?.replace(" ", "")?.takeLast(4) ?: ""
