/*
 * Turns a typed query into a list of entries that can be opened, and shows them in a
 * keyboard-driven overlay. computePaletteEntries builds the list. An empty query gives recently
 * opened items plus the quick commands. Any other query gives grouped search hits plus the
 * commands whose label or keywords match. CommandPalette gets a view model and a Navigator from
 * Koin, passes the view model's state into CommandPaletteBody and wires its callbacks to the view
 * model. CommandPaletteBody renders the field, the grouped list and the hint bar, and turns arrow,
 * Enter and ⌘/Ctrl-digit keys into move and open calls. To open an entry, the view model first
 * resolves a route, then the overlay closes, and only then is the route pushed.
 */
package de.jalletix.app.overlays

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.navigation.SalesDocumentType
import de.jalletix.app.navigation.SettingsSection
import de.jalletix.domain.search.SearchEntityType
import de.jalletix.domain.search.SearchHit
import de.jalletix.domain.search.SearchService
import de.jalletix.ui.components.Kbd
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * Fixed navigation commands, each with a label, an icon name, a target route and optional
 * lowercase keywords. Filtering keeps list order, so this order is the display order inside the
 * "Schnellaktionen" and "Befehle" groups. The three entries marked quick are the ones shown for an
 * empty query.
 */
private val Commands = listOf(
    Command("Neue Rechnung", "receipt_long", Route.SalesDocumentEditor(SalesDocumentType.Invoice), "rechnung erstellen anlegen", quick = true),
    Command("Kontoauszug importieren", "upload_file", Route.BankImportWizard, "bank import camt csv mt940", quick = true),
    Command("Beleg hinzufügen", "add_a_photo", Route.Receipts(), "beleg scan upload quittung", quick = true),
    Command("Neues Angebot", "request_quote", Route.SalesDocumentEditor(SalesDocumentType.Quote), "angebot erstellen"),
    Command("Neuer Kunde", "person_add", Route.CustomerEditor(), "kunde anlegen kontakt"),
    Command("Neue Ausgabe", "payments", Route.Expenses(openQuickEntry = true), "ausgabe kosten erfassen"),
    Command("Datensicherung", "backup", Route.Settings(SettingsSection.Backup), "backup sicherung wiederherstellen"),
    Command("Einstellungen", "settings", Route.Settings(), "firma nummernkreise"),
    Command("Protokoll", "history", Route.Settings(SettingsSection.AuditLog), "audit änderungsprotokoll"),
    Command("Benachrichtigungen", "notifications", Route.Settings(SettingsSection.Notifications), "erinnerung zahlung hintergrund autostart"),
    Command("E-Mail-Versand", "mail", Route.Settings(SettingsSection.Email), "email smtp konto gmail gmx outlook mail vorlage versenden senden"),
    Command("Häufige Fragen", "help", Route.Settings(SettingsSection.Faq), "faq hilfe fragen icloud google drive bank abo"),
    Command("Lizenz", "workspace_premium", Route.Settings(SettingsSection.License), "pro free"),
    Command("Dashboard", "dashboard", Route.Dashboard, "übersicht start"),
    Command("Analyse", "insights", Route.Analysis, "auswertung diagramme charts kennzahlen gewinn umsatz"),
    Command("Rechnungen", "receipt_long", Route.Invoices),
    Command("Angebote", "request_quote", Route.Quotes),
    Command("Kunden", "group", Route.Customers, "kontakte"),
    Command("Banking", "account_balance", Route.Banking(), "konten transaktionen"),
    Command("Steuer", "percent", Route.Tax(), "ustva umsatzsteuer"),
)

/**
 * The when covers every SearchEntityType and is used as an expression, so a new constant will not
 * compile until it has an icon here; recents and search hits both take their icon from this.
 */
fun entityIcon(t: SearchEntityType) = when (t) {
    SearchEntityType.CUSTOMER -> "person"
    SearchEntityType.SUPPLIER -> "local_shipping"
    SearchEntityType.SALES_DOCUMENT -> "description"
    SearchEntityType.INCOMING_INVOICE -> "inbox"
    SearchEntityType.DOCUMENT -> "folder"
    SearchEntityType.CATALOG_ITEM -> "inventory_2"
    SearchEntityType.BANK_TRANSACTION -> "account_balance"
    SearchEntityType.JOURNAL_ENTRY -> "menu_book"
    SearchEntityType.NOTE -> "sticky_note_2"
}

/**
 * Header text for hits of one type; the list draws a header wherever this label changes between
 * consecutive entries, so hits of one type must stay adjacent to get one header.
 */
fun entityGroupLabel(t: SearchEntityType) = when (t) {
    SearchEntityType.CUSTOMER -> "Kunden"
    SearchEntityType.SUPPLIER -> "Lieferanten"
    SearchEntityType.SALES_DOCUMENT -> "Rechnungen & Angebote"
    SearchEntityType.INCOMING_INVOICE -> "Eingangsrechnungen"
    SearchEntityType.DOCUMENT -> "Dokumente"
    SearchEntityType.CATALOG_ITEM -> "Artikel & Leistungen"
    SearchEntityType.BANK_TRANSACTION -> "Banktransaktionen"
    SearchEntityType.JOURNAL_ENTRY -> "Buchungen"
    SearchEntityType.NOTE -> "Notizen"
}

/**
 * Aufgelöste Einträge für den aktuellen Suchtext, dazu die Suchdauer in ms (nur bei Suche).
 */
fun computePaletteEntries(search: SearchService, q: String): Pair<List<PaletteEntry>, Long?> {
    // Only an exactly empty query takes this branch; a query of spaces is sent to search.
    if (q.isEmpty()) {
        // A failing recent() gives no recents instead of an error. A recent is dropped when
        // routeForRecent returns null or when its type string is not a SearchEntityType constant
        // name, because valueOf throws and runCatching turns that into null.
        val recents: List<PaletteEntry> = runCatching { search.recent() }.getOrDefault(emptyList()).mapNotNull { r ->
            val route = routeForRecent(r.type, r.id, r.title, r.ref) ?: return@mapNotNull null
            val type = runCatching { SearchEntityType.valueOf(r.type) }.getOrNull() ?: return@mapNotNull null
            // The rebuilt SearchHit carries a null amount, and no trailing text is passed, so
            // recents never show an amount.
            PaletteEntry(
                group = "Zuletzt geöffnet",
                icon = entityIcon(type),
                title = r.title,
                subtitle = r.subtitle,
                route = route,
                hit = SearchHit(type, r.id, r.title, r.subtitle, null, r.ref),
            )
        }
        // Positional arguments run group, icon, title, subtitle, trailing, route, hit; a null hit
        // marks the entry as a command, so it is not counted in the footer.
        val commands = Commands.filter { it.quick }.map { PaletteEntry("Schnellaktionen", it.icon, it.label, null, null, it.route, null) }
        // `to` binds looser than `+`, so this is (recents followed by commands, null); the null
        // elapsed time hides the footer's hit count.
        return recents + commands to null
    }
    // A failing search leaves results null, so there are no hits and no elapsed time, but matching
    // commands are still returned.
    val results = runCatching { search.search(q) }.getOrNull()
    // Groups and hits keep the service's order. An amount starting with "0,00", such as "0,00 €",
    // gets no trailing text.
    val hits = (results?.groups ?: emptyList()).flatMap { g ->
        g.hits.map { h ->
            PaletteEntry(entityGroupLabel(g.type), entityIcon(g.type), h.title, h.subtitle,
                h.amount?.takeIf { !it.startsWith("0,00") }, routeForHit(h), h)
        }
    }
    // Labels are lowercased before comparing, but keywords are compared as stored, so they only
    // match if written in lowercase. For example, "rech" matches "Neue Rechnung" and "Rechnungen",
    // and "camt" matches the bank import by keyword.
    val needle = q.lowercase()
    val commands = Commands
        .filter { it.label.lowercase().contains(needle) || it.keywords.contains(needle) }
        .map { PaletteEntry("Befehle", it.icon, it.label, null, null, it.route, null) }
    // Search hits always come before commands, so the ⌘-digit shortcuts reach hits first.
    return hits + commands to results?.elapsedMillis
}

/**
 * Befehlspalette: Suche über Entitäten; bei leerer Eingabe zuletzt geöffnete
 * Einträge und Schnellaktionen. ↑↓ navigieren · ↵ öffnen.
 */
@Composable
fun CommandPalette(
    onDismiss: () -> Unit,
    initialQuery: String = "",
) {
    val vm: CommandPaletteViewModel = koinViewModel()
    // remember without keys runs this once, on first composition, so the initial query seeds the
    // view model once; a later change of initialQuery is not reapplied.
    remember { if (initialQuery.isNotEmpty()) vm.setQuery(initialQuery) }
    val navigator = koinInject<Navigator>()
    val state by vm.state.collectAsState()
    // Every change of state recomposes the body with the new query, entries and selection.
    CommandPaletteBody(
        state = state,
        onDismiss = onDismiss,
        onQueryChange = vm::setQuery,
        onMove = vm::move,
        onSelect = vm::select,
        onOpen = { entry ->
            val route = vm.activate(entry)
            onDismiss()
            route?.let { navigator.push(it) }
        },
    )
}

/** Palette ohne ViewModel; [CommandPalette] verdrahtet das ViewModel. */
@Composable
fun CommandPaletteBody(
    state: PaletteState,
    onDismiss: () -> Unit,
    onQueryChange: (String) -> Unit,
    onMove: (Int) -> Unit,
    onSelect: (Int) -> Unit,
    onOpen: (PaletteEntry) -> Unit,
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    val focus = remember { FocusRequester() }
    val listState = rememberLazyListState()
    // Runs once, after the first composition has attached the requester to the text field.
    LaunchedEffect(Unit) { focus.requestFocus() }

    // Cursor lokal halten, damit er beim Tippen nicht verspringt (der Query ist
    // nur der Spiegel des ViewModels, der Cursor gehört ans Feld).
    var field by remember { mutableStateOf(TextFieldValue(state.query, TextRange(state.query.length))) }

    // Beim Navigieren die Ergebniszeile in den sichtbaren Bereich scrollen
    // (Gruppenköpfe gehören zur Zeile ihres ersten Eintrags).
    val rowIndexOfSelected = remember(state.entries, state.selected) {
        // A group header shares the lazy item of its first entry, so headers add no rows. For
        // groups A, A, B with selected 2 the result is 2. With no entries, or with selected out of
        // range, it stays 0.
        var idx = 0
        var lastGroup: String? = null
        var selectedIdx = 0
        state.entries.forEachIndexed { i, e ->
            if (e.group != lastGroup) { lastGroup = e.group }
            if (i == state.selected) selectedIdx = idx
            idx++
        }
        selectedIdx
    }
    // Restarts only when the selected row changes. It reads the layout that is on screen at that
    // moment, and does nothing before the first layout, while no items are visible.
    LaunchedEffect(rowIndexOfSelected) {
        val visible = listState.layoutInfo.visibleItemsInfo
        // The comparisons are inclusive, so reaching the first or last visible row already
        // scrolls, which keeps a margin around the selection.
        if (visible.isNotEmpty() && (rowIndexOfSelected <= visible.first().index || rowIndexOfSelected >= visible.last().index)) {
            // Puts the row two above the selection at the top, for example selected row 7 scrolls
            // to 5, while rows 0 and 1 scroll to 0.
            listState.animateScrollToItem((rowIndexOfSelected - 2).coerceAtLeast(0))
        }
    }

    OverlayPanel(
        onDismiss = onDismiss,
        width = 640.dp,
        alignment = Alignment.TopCenter,
        top = 120.dp,
        // The search field takes the focus itself, so typing goes straight into it.
        focusOnOpen = false,
    ) {
        // Preview events reach this Column before the text field, so arrow and Enter keys drive
        // the list and do not move the cursor. Returning true consumes a key, and key-up events
        // pass through untouched.
        Column(
            modifier = Modifier.onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (e.key) {
                    Key.DirectionDown -> { onMove(1); true }
                    Key.DirectionUp -> { onMove(-1); true }
                    // Enter is consumed even when nothing is selected or the list is empty, so the
                    // field never receives it.
                    Key.Enter -> {
                        val entry = state.entries.getOrNull(state.selected)
                        if (entry != null) onOpen(entry)
                        true
                    }
                    else -> {
                        // ⌘1–⌘9 → N-ter Eintrag
                        if (e.isMetaPressed || e.isCtrlPressed) {
                            // This relies on the key codes of One through Nine being consecutive.
                            // For example, Three gives 3 and opens entries[2]. This index counts
                            // flat entries across groups, not visible rows. Keys outside 1..9 and
                            // digits without an entry are not consumed and go on to the field.
                            val n = e.key.keyCode.toInt() - Key.One.keyCode.toInt() + 1
                            if (n in 1..9) {
                                val entry = state.entries.getOrNull(n - 1)
                                if (entry != null) {
                                    onOpen(entry)
                                    true
                                } else {
                                    false
                                }
                            } else {
                                false
                            }
                        } else {
                            false
                        }
                    }
                }
            },
        ) {
            // Suchfeld.
            Row(
                modifier = Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon("search", Modifier, 20.dp, colors.faint)
                Box(modifier = Modifier.weight(1f)) {
                    // The local value is updated first to keep cursor and selection; the text is
                    // then forwarded, also when only the selection changed.
                    BasicTextField(
                        value = field,
                        onValueChange = {
                            field = it
                            onQueryChange(it.text)
                        },
                        modifier = Modifier.fillMaxWidth().focusRequester(focus),
                        singleLine = true,
                        textStyle = typography.body.copy(color = colors.ink, fontSize = typography.body.fontSize * 1.15f),
                        cursorBrush = SolidColor(colors.ink),
                    )
                    // Overlays the field inside the same Box, and depends on the view model's
                    // query rather than on the local field text.
                    if (state.query.isEmpty()) {
                        BasicText(
                            text = "Suchen oder Befehl eingeben …",
                            style = typography.body.copy(color = colors.textFaint, fontSize = typography.body.fontSize * 1.15f),
                        )
                    }
                }
                // Only a label: the key handler above does not react to Escape.
                Kbd("Esc")
            }
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(colors.borderDivider))

            // Ergebnisse.
            if (state.entries.isEmpty() && !state.searching && state.query.isNotBlank()) {
                // Shown only when a non-blank query has finished searching with no entries. While
                // a search is running, or for a whitespace query, an empty list is shown instead.
                Box(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 36.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    BasicText("Keine Treffer für „${state.query}“", style = typography.body.copy(color = colors.muted))
                }
            } else {
                // Height is capped at 420dp, and listState is shared with the scroll effect above.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp).padding(vertical = 6.dp),
                    state = listState,
                ) {
                    // A header is part of its first entry's item, which matches the row count in
                    // rowIndexOfSelected.
                    itemsIndexed(state.entries) { index, entry ->
                        // Gruppenkopf vor dem ersten Eintrag jeder Gruppe.
                        if (index == 0 || state.entries[index - 1].group != entry.group) {
                            BasicText(
                                text = entry.group,
                                style = typography.caption.copy(color = colors.faint, fontWeight = FontWeight.SemiBold),
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                            )
                        }
                        PaletteRow(
                            entry = entry,
                            selected = index == state.selected,
                            onHover = { onSelect(index) },
                            onClick = { onOpen(entry) },
                        )
                    }
                }
            }

            // Hinweisleiste unten.
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(colors.borderDivider))
            Row(
                modifier = Modifier.fillMaxWidth().background(colors.subtle)
                    .padding(horizontal = 16.dp, vertical = 9.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Hint("↑↓", "Navigieren")
                Hint("↩", "Öffnen")
                Hint("Esc", "Schließen")
                Box(modifier = Modifier.weight(1f))
                // Shown only after a search has run. Only entries with a hit are counted, so with
                // 3 hits and 2 matching commands it reads "3 Treffer".
                state.elapsedMillis?.let {
                    BasicText(
                        text = "${state.entries.count { e -> e.hit != null }} Treffer · $it ms",
                        style = typography.caption.copy(color = colors.textFaint),
                    )
                }
            }
        }
    }
}

/**
 * Pairs a key cap with its label in the footer.
 */
@Composable
private fun Hint(key: String, label: String) {
    val colors = RdTheme.colors
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Kbd(key)
        BasicText(label, style = RdTheme.typography.caption.copy(color = colors.muted))
    }
}

/**
 * Modifier order matters here. The outer padding insets the highlight and click area 6dp from the
 * list edges, and the inner padding keeps the content 10dp inside the highlight.
 */
@Composable
private fun PaletteRow(
    entry: PaletteEntry,
    selected: Boolean,
    onHover: () -> Unit,
    onClick: () -> Unit,
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    val rowShape = RoundedCornerShape(8.dp)
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp)
            .background(if (selected) colors.selectedRow else Color.Transparent, rowShape)
            .rdClickable(onClick = onClick, shape = rowShape)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            modifier = Modifier.size(28.dp).background(colors.subtle, RoundedCornerShape(7.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(entry.icon, Modifier, 16.dp, colors.text2)
        }
        Column(modifier = Modifier.weight(1f)) {
            BasicText(
                text = entry.title,
                style = typography.body.copy(color = colors.ink, fontWeight = FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The subtitle line is left out when it is null or blank, which makes the row one line
            // tall.
            if (!entry.subtitle.isNullOrBlank()) {
                BasicText(
                    entry.subtitle,
                    style = typography.small.copy(color = colors.muted),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Search hits pass their amount here, except for amounts starting with "0,00"; commands
        // and recents pass none.
        entry.trailing?.let { BasicText(it, style = typography.mono.copy(color = colors.text2)) }
        // The return-key cap marks the row that Enter would open.
        if (selected) Kbd("↩")
    }
}
