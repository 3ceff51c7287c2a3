package de.jalletix.app.screens.accounting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.AccountingTab
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.ui.components.PillTab
import de.jalletix.ui.components.PillTabs
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.rdPagePadding
import org.koin.compose.koinInject

/**
 * Accounting hub page (`navAccounting`) with tabs for journal, accounts and open items.
 */
@Composable
fun AccountingScreen(route: Route.Accounting) {
    AccountingFrame(tab = route.tab) {
        // The tab comes only from the route, so each tab change arrives as a new route and this
        // when picks the matching screen, each filling the width.
        when (route.tab) {
            AccountingTab.Journal -> JournalScreen(Modifier.fillMaxWidth())
            AccountingTab.Accounts -> AccountsScreen(Modifier.fillMaxWidth())
            AccountingTab.OpenItems -> OpenItemsScreen(Modifier.fillMaxWidth())
        }
    }
}

/**
 * Lays out the page title, a subtitle chosen per tab and the pill tab row above the caller's
 * content, spaced 16 dp apart. The selected tab is never held locally: a click goes through the
 * navigator, and the new route passes the tab back in.
 */
@Composable
fun AccountingFrame(tab: AccountingTab, content: @Composable () -> Unit) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    val s = RdTheme.strings
    val navigator: Navigator = koinInject()
    // Remembered per navigator, so PillTabs gets the same callback on each recomposition; it
    // replaces the current route with Route.Accounting for the clicked tab.
    val onTab = remember(navigator) { { next: AccountingTab -> navigator.replace(Route.Accounting(next)) } }
    Column(
        modifier = Modifier.fillMaxSize().rdPagePadding(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Column {
            BasicText(
                text = s.navAccounting,
                style = t.pageTitle.copy(color = c.ink),
            )
            val sub = when (tab) {
                AccountingTab.Journal -> accountingStrings.journalSubtitle
                AccountingTab.Accounts -> accountingStrings.kontenSubtitle
                // Open items shows its tab label here as the subtitle.
                AccountingTab.OpenItems -> s.accountingTabOpenItems
            }
            BasicText(sub, style = t.small.copy(color = c.muted))
        }
        val tabs = listOf(
            PillTab(AccountingTab.Journal, s.accountingTabJournal),
            PillTab(AccountingTab.Accounts, s.accountingTabAccounts),
            PillTab(AccountingTab.OpenItems, s.accountingTabOpenItems),
        )
        // The tab argument marks the highlighted pill by matching the AccountingTab values listed
        // above.
        PillTabs(tabs, tab, onTab)
        // Drawn last, so the tab's screen sits below the header and tabs.
        content()
    }
}
