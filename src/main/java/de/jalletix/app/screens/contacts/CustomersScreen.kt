/*
 * Builds the Compose UI of the customers screen as a master-detail view: a filterable customer
 * list on the left and the selected customer's detail on the right. CustomersScreen takes a
 * Navigator and a CustomersViewModel from Koin, collects the view model's state and hands all
 * three to CustomersBody, which lays out the title row, tabs, search field and the two cards. User
 * actions either push a Route on the navigator or call a view model method such as setQuery,
 * select, archive, restore or addNote, and the screen then redraws from the CustomersUiState that
 * the view model publishes. The detail card composes a header, key figures, an info strip and a
 * timeline, and the private timeline helpers map each TimelineEvent subtype to its icon, title,
 * date and amount.
 */
package de.jalletix.app.screens.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Person
import androidx.compose.runtime.Composable
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.sp
import de.jalletix.ui.components.Avatar
import de.jalletix.ui.components.EmptyState
import de.jalletix.ui.components.MasterDetailListItem
import de.jalletix.ui.components.RdAvatarShape
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.ContactImportEntity
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.shortcuts.RegisterShortcuts
import de.jalletix.ui.components.Card
import de.jalletix.ui.components.PillTab
import de.jalletix.ui.components.PillTabs
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdSearchField
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.rdPagePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import de.jalletix.app.navigation.SalesDocumentType
import de.jalletix.domain.contacts.Customer
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import de.jalletix.core.format.GermanFormat
import de.jalletix.domain.contacts.CustomerTimelineQuery
import kotlin.time.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.text.style.TextOverflow
import de.jalletix.domain.contacts.TimelineEvent
import de.jalletix.ui.icon.Icon
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import de.jalletix.domain.contacts.TaxHandling
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography
import kotlinx.datetime.toLocalDateTime
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import de.jalletix.ui.components.RdTextField

/** The customers screen: list and filter on the left, the selected customer's detail on the right. */
@Composable
fun CustomersScreen(route: Route.Customers) {
    // Both dependencies come from Koin, so this composable builds neither the navigator nor the
    // view model itself; koinViewModel scopes the view model to the current owner rather than to
    // this call.
    val navigator = koinInject<Navigator>()
    val viewModel = koinViewModel<CustomersViewModel>()
    // collectAsState turns the view model's state stream into Compose state, and each newly
    // emitted CustomersUiState recomposes CustomersBody with the new value.
    val state by viewModel.state.collectAsState()
    CustomersBody(state, viewModel, navigator)
}

/** One customer row: avatar with initials, number and city, and the open amount. */
@Composable
private fun CustomerListRow(customer: Customer, state: CustomersUiState, onClick: () -> Unit) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // The row is marked selected when its id matches state.selectedId. Its trailing amount is
    // looked up in state.openByCustomer by customer id, and a customer missing from that map shows
    // a dash in the faint colour instead of a formatted amount.
    MasterDetailListItem(
        primary = customer.displayName,
        secondary = "${customer.customerNumber} · ${customer.billingAddress?.city ?: "—"}",
        selected = customer.id == state.selectedId,
        onClick = onClick,
        icon = {
            Avatar(
                initials = initialsFor(customer.displayName),
                size = 32.dp,
                background = colors.progressTrack,
                foreground = colors.text2,
                shape = RdAvatarShape.Square,
            )
        },
        trailing = {
            val open = state.openByCustomer[customer.id]
            BasicText(
                open?.let { GermanFormat.money(it) } ?: "—",
                style = typography.small.copy(
                    color = if (open != null) colors.ink else colors.textFaint,
                    fontSize = 12.5.sp,
                    fontFeatureSettings = "tnum",
                ),
            )
        },
    )
}

// Body of the customers screen: the title row, the archive tabs with the
// search field, and the two cards.
@Composable
fun CustomersBody(state: CustomersUiState, viewModel: CustomersViewModel, navigator: Navigator) {
    // Every element below draws only from the state parameter and calls out through viewModel and
    // navigator, so all of its content follows from whatever the view model last emitted.
    val c = RdTheme.colors
    val t = RdTheme.typography
    // The same FocusRequester is passed to the search field below, and that link is what lets the
    // filter shortcut move keyboard focus into that field.
    val filterFocus = remember { FocusRequester() }
    // Remembered per navigator so the shortcut handler keeps the same identity across
    // recompositions. The trailing Unit makes the lambda a () -> Unit whatever push returns.
    val newCustomer = remember(navigator) { { navigator.push(Route.CustomerEditor()); Unit } }
    val focusFilter = remember { { filterFocus.requestFocus(); Unit } }
    // Binds the platform's "new" and "filter" shortcuts to the same actions as the New customer
    // button and the search field, so keyboard and mouse take the same path.
    RegisterShortcuts(onNew = newCustomer, onFilter = focusFilter)

    Column(modifier = Modifier.fillMaxSize().rdPagePadding()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                BasicText(ContactsStrings.customersTitle, style = t.pageTitle.copy(color = c.ink))
                BasicText(ContactsStrings.customersSubtitle, style = t.body.copy(color = c.muted))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Opens the CSV import wizard with ContactImportEntity.Customer, so the wizard
                // imports customers and not another contact type.
                SecondaryButton(ContactsStrings.csvImportWizardTitle, remember(navigator) { { navigator.push(Route.ContactsCsvImportWizard(ContactImportEntity.Customer)) } }, icon = "upload")
                // Pushes a CustomerEditor route with no id, which is the same route that the
                // newCustomer shortcut lambda pushes.
                PrimaryButton(ContactsStrings.newCustomer, remember(navigator) { { navigator.push(Route.CustomerEditor()) } }, icon = "add", shortcut = RdTheme.platform.shortcuts.new)
            }
        }
        Spacer(Modifier.height(16.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // The tab's value is the archived flag itself: false is the active tab and true is the
            // archived tab. Selecting a tab calls setArchivedTab, and the customer list then comes
            // back from the view model's new state.
            PillTabs(
                tabs = listOf(PillTab(false, ContactsStrings.tabActive), PillTab(true, ContactsStrings.tabArchived)),
                selected = state.archivedTab,
                onSelect = remember(viewModel) { { viewModel.setArchivedTab(it) } },
            )
            // Every keystroke goes to viewModel.setQuery, and the field shows state.query, so the
            // text on screen is whatever the view model has stored.
            RdSearchField(
                value = state.query,
                onValueChange = remember(viewModel) { { viewModel.setQuery(it) } },
                modifier = Modifier.width(260.dp),
                placeholder = ContactsStrings.filterPlaceholder,
                shortcut = RdTheme.platform.shortcuts.filter,
                focusRequester = filterFocus,
            )
        }
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Left: the customer list.
            Card(modifier = Modifier.width(340.dp).fillMaxHeight(), padding = 0.dp) {
                // The empty text depends on the tab: the active tab and the archived tab each get
                // their own message under the same title.
                if (state.customers.isEmpty()) {
                    EmptyState(ContactsStrings.customersEmptyTitle, Modifier.fillMaxSize(), if (!state.archivedTab) ContactsStrings.customersEmptyText else ContactsStrings.customersEmptyTextArchive, icon = "people")
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Keying items by customer id ties each row's composition to its customer,
                        // so row state follows the customer when filtering or tab changes reorder
                        // the list. The click handler is remembered per view model and item, and
                        // it passes that customer's id to select.
                        items(state.customers, key = { it.id }) { item ->
                            CustomerListRow(item, state, remember(viewModel, item) { { viewModel.select(item.id) } })
                            HorizontalDivider(thickness = 1.dp, color = c.borderRow)
                        }
                    }
                }
            }
            // Right: detail.
            Card(modifier = Modifier.weight(1f).fillMaxHeight()) {
                // The archive or restore button appears only when a customer is selected. Its
                // action reads state.archivedTab and is re-remembered when the tab or the selected
                // customer changes, so it always acts on the current pair. Card's content runs in
                // a ColumnScope, which both align(Alignment.End) and the ColumnScope extension
                // CustomerDetailCard need.
                val detail = state.selected
                if (detail != null) {
                    // The archived tab restores, the active tab archives the selected customer.
                    SecondaryButton(
                        if (state.archivedTab) ContactsStrings.actionRestore else ContactsStrings.actionArchive,
                        remember(viewModel, detail, state.archivedTab) { { if (state.archivedTab) viewModel.restore(detail.id) else viewModel.archive(detail.id) } },
                        Modifier.align(Alignment.End),
                    )
                }
                // Called whether or not a customer is selected: CustomerDetailCard decides for
                // itself between the empty state and the full detail.
                CustomerDetailCard(state, navigator, t, c, viewModel)
            }
        }
    }
}

// The customer detail header: the name, initials avatar, customer number, contact line and
// the edit and new invoice buttons.
@Composable
private fun CustomerDetailHeader(customer: Customer, state: CustomersUiState, navigator: Navigator) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // The name style is built here rather than taken from the theme, with a 19 sp semibold size
    // and a slightly negative letter spacing on the theme's geist font family.
    val nameStyle = TextStyle(
        color = colors.ink, fontSize = 19.sp, fontWeight = FontWeight.SemiBold,
        letterSpacing = (-0.01).em, fontFamily = typography.geist,
    )
    // Only the first contact person in state.contactPersons is shown, and any further persons do
    // not appear in the header.
    val person = state.contactPersons.firstOrNull()
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(initialsFor(customer.displayName), size = 48.dp, background = colors.accentSoft,
                foreground = colors.accentText, shape = RdAvatarShape.Square)
            Column {
                BasicText(customer.displayName, style = nameStyle)
                Row(modifier = Modifier.padding(top = 2.dp), verticalAlignment = Alignment.Top) {
                    BasicText(customer.customerNumber,
                        style = typography.mono.copy(color = colors.text3, fontSize = 12.5.sp))
                    // Name and email are joined with middots and null parts are dropped. With a
                    // name and no email the line reads " · " followed by the name, and with no
                    // contact person the text stays empty and nothing is drawn.
                    val contact = if (person != null) " · ${listOfNotNull(person.name, person.email).joinToString(" · ")}" else ""
                    if (contact.isNotEmpty()) {
                        BasicText(contact, style = typography.small.copy(color = colors.text3))
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Pushes a CustomerEditor route with the customer's id, so the editor opens on this
            // customer rather than on a new one as with the list's New button.
            val onEditCustomer = remember(customer, navigator) {
                { navigator.push(Route.CustomerEditor(customer.id)) }
            }
            SecondaryButton(ContactsStrings.editCustomer, onEditCustomer)
            // Opens the sales document editor as an invoice with this customer's id already set.
            // The handler is remembered per customer and navigator, so a new selection produces a
            // fresh handler.
            val onNewInvoice = remember(customer, navigator) {
                {
                    navigator.push(
                        Route.SalesDocumentEditor(
                            type = SalesDocumentType.Invoice,
                            customerId = customer.id,
                        ))
                }
            }
            PrimaryButton(ContactsStrings.newInvoice, onClick = onNewInvoice, icon = "add")
        }
    }
}

/** Row of three key figures for the customer: net revenue of the current year, open amount, average payment days. */
@Composable
private fun CustomerKpis(state: CustomersUiState) {
    // The year comes from the system clock in the device's default time zone, so the revenue
    // figure and its label switch over at local midnight on New Year.
    val year = Clock.System.todayIn(TimeZone.currentSystemDefault()).year
    // Every figure is derived from state.timeline by CustomerTimelineQuery.kpis for the given
    // year, and this composable does no arithmetic of its own.
    val k = CustomerTimelineQuery.kpis(state.timeline, year)
    val colors = RdTheme.colors
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        SimpleTile(label = "Umsatz $year netto", value = GermanFormat.money(k.revenueNet), modifier = Modifier.weight(1f))
        // The open amount shows in the ok colour only when it is exactly zero. Any other amount,
        // for example 0.01, shows in the red tone.
        SimpleTile(
            label = ContactsStrings.kpiOpenAmount, value = GermanFormat.money(k.open), modifier = Modifier.weight(1f),
            valueColor = if (k.open.isZero) colors.okIcon else colors.toneRedFg,
        )
        // A null average, for example when kpis yields no payment figure, shows a dash instead of
        // a day count.
        SimpleTile(
            label = ContactsStrings.kpiPaymentDays,
            value = k.avgPaymentDays?.let { "$it Tage" } ?: "—",
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Draws one key figure as a bordered, rounded tile with a small muted label above a large semibold
 * value. A null valueColor falls back to the ink colour, and the tnum feature gives digits equal
 * widths.
 */
@Composable
private fun SimpleTile(label: String, value: String, modifier: Modifier = Modifier, valueColor: androidx.compose.ui.graphics.Color? = null) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    Column(
        modifier = modifier
            .border(BorderStroke(1.dp, colors.borderDivider), RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        BasicText(text = label, style = typography.small.copy(color = colors.muted, fontSize = 12.sp))
        Spacer(Modifier.height(4.dp))
        BasicText(
            text = value,
            style = typography.body.copy(color = valueColor ?: colors.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum"),
        )
    }
}

/**
 * Draws the four info items in one row on a tinted rounded background, each with weight 1f so all
 * four share the width equally.
 */
@Composable
private fun CustomerInfoStrip(customer: Customer) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF9F9F7), RoundedCornerShape(10.dp))
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        InfoItem(ContactsStrings.infoCity, customer.billingAddress?.city ?: "—", Modifier.weight(1f))
        InfoItem(ContactsStrings.infoVatId, customer.vatId ?: "—", Modifier.weight(1f))
        // Payment terms show as the day count followed by "Tage netto", and customers without
        // terms show a dash.
        InfoItem(
            ContactsStrings.infoPaymentTerms,
            customer.paymentTermsDays?.let { "$it Tage netto" } ?: "—",
            Modifier.weight(1f),
        )
        InfoItem(ContactsStrings.infoTaxHandling, taxHandlingLabel(customer.taxHandling), Modifier.weight(1f))
    }
}

/**
 * Draws a caption-style muted label above its value with a 3 dp gap; the modifier comes from the
 * caller, which is where the strip's equal weights are applied.
 */
@Composable
private fun InfoItem(label: String, value: String, modifier: Modifier = Modifier) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    Column(modifier) {
        BasicText(label, style = t.caption.copy(color = c.muted))
        Spacer(Modifier.height(3.dp))
        BasicText(value, style = t.small.copy(color = c.ink))
    }
}

// Draws the customer timeline: one row per event with an icon, a title, a date and an optional amount.
@Composable
private fun CustomerTimeline(events: List<TimelineEvent>) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    Column {
        // The index is needed to tell the last event apart, because the last row gets neither a
        // connector line nor bottom padding.
        events.forEachIndexed { index, event ->
            val (iconName, bgColor, fgColor) = timelineIconAndTone(event, colors)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Der Punkt hat feste Breite, damit die Linie unter ihm exakt mittig verläuft.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // A fixed 30 dp circle holds a 16 dp icon centred inside it.
                    Box(
                        modifier = Modifier
                            .size(30.dp)
                            .background(bgColor, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(name = iconName, size = 16.dp, tint = fgColor)
                    }
                    // The one-dp connector below the dot takes the column's remaining height
                    // through weight(1f), joining each dot to the next one.
                    if (index != events.lastIndex) {
                        Box(
                            modifier = Modifier
                                .width(1.dp)
                                .weight(1f)
                                .background(colors.borderDivider)
                        )
                    }
                }
                // The 16 dp bottom padding on every row but the last spaces the entries apart, and
                // the 5 dp top padding moves the text down against the 30 dp dot.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .padding(top = 5.dp, bottom = if (index != events.lastIndex) 16.dp else 0.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Column(modifier = Modifier
                        .weight(1f)
                        .padding(end = 12.dp)) {
                        BasicText(
                            text = timelineTitle(event),
                            style = typography.small.copy(color = colors.ink, fontWeight = FontWeight.Medium),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        BasicText(
                            text = timelineDate(event),
                            style = typography.caption.copy(color = colors.muted),
                            modifier = Modifier.padding(top = 1.dp)
                        )
                    }
                    // Only document and payment events carry an amount; note events return null
                    // here and show no trailing text.
                    val amount = timelineAmount(event)
                    if (amount != null) {
                        BasicText(
                            text = amount,
                            style = typography.body.copy(
                                color = colors.ink,
                                fontFeatureSettings = "tnum"
                            )
                        )
                    }
                }
            }
        }
    }
}

/**
 * The when has no else branch, so any new TimelineEvent subtype must get an icon and tone here
 * before this compiles. Documents are blue, payments green and notes grey.
 */
private fun timelineIconAndTone(
    event: TimelineEvent,
    c: RdColors,
): Triple<String, Color, Color> {
    return when (event) {
        is TimelineEvent.DocumentEvent -> Triple("receipt_long", c.toneBlueBg, c.toneBlueFg)
        is TimelineEvent.PaymentEvent -> Triple("payments", c.toneGreenBg, c.toneGreenFg)
        is TimelineEvent.NoteEvent -> Triple("sticky_note_2", c.toneGrayBg, c.toneGrayFg)
    }
}

/** German document-type labels (unknown types fall back to the raw string). */
private fun docTypeLabel(type: String): String = when (type) {
    "RECHNUNG" -> "Rechnung"
    "ANGEBOT" -> "Angebot"
    "AUFTRAGSBESTAETIGUNG" -> "Auftragsbestätigung"
    "GUTSCHRIFT" -> "Gutschrift"
    "LIEFERSCHEIN" -> "Lieferschein"
    "ABSCHLAGSRECHNUNG" -> "Abschlagsrechnung"
    "SCHLUSSRECHNUNG" -> "Schlussrechnung"
    "MAHNUNG" -> "Mahnung"
    else -> type
}

/**
 * A document without a number shows "(Entwurf)" after its type label, for example "Rechnung
 * (Entwurf)". A payment adds " zu" and the invoice number when it has one, and a note shows its
 * body after "Notiz:".
 */
private fun timelineTitle(event: TimelineEvent): String {
    return when (event) {
        is TimelineEvent.DocumentEvent ->
            "${docTypeLabel(event.docType)} ${event.number ?: "(Entwurf)"}".trim()
        is TimelineEvent.PaymentEvent ->
            "Zahlung" + (event.invoiceNumber?.let { " zu $it" } ?: "")
        is TimelineEvent.NoteEvent ->
            "Notiz: ${event.note.body}"
    }
}

/**
 * Documents already carry a date. Payment instants are converted to a date in UTC, while note
 * creation instants use the system's default zone, so the two can fall on different calendar days
 * near midnight.
 */
private fun timelineDate(event: TimelineEvent): String = when (event) {
    is TimelineEvent.DocumentEvent -> GermanFormat.date(event.issueDate)
    is TimelineEvent.PaymentEvent -> GermanFormat.date(
        event.at.toLocalDateTime(kotlinx.datetime.TimeZone.UTC).date,
    )
    is TimelineEvent.NoteEvent -> GermanFormat.date(
        event.note.createdAt.toLocalDateTime(
            kotlinx.datetime.TimeZone.currentSystemDefault(),
        ).date,
    )
}

/**
 * Document events show their grand total and payment events their amount, both formatted with
 * GermanFormat.money.
 */
private fun timelineAmount(event: TimelineEvent): String? = when (event) {
    is TimelineEvent.DocumentEvent -> GermanFormat.money(event.grandTotal)
    is TimelineEvent.PaymentEvent -> GermanFormat.money(event.amount)
    is TimelineEvent.NoteEvent -> null
}

/**
 * The when has no else branch, so a new TaxHandling case must be mapped to a label here before
 * this compiles.
 */
fun taxHandlingLabel(handling: TaxHandling): String = when (handling) {
    TaxHandling.STANDARD -> ContactsStrings.taxHandlingStandard
    TaxHandling.REVERSE_CHARGE -> ContactsStrings.taxHandlingReverseCharge
    TaxHandling.INTRA_EU -> ContactsStrings.taxHandlingIntraEu
    TaxHandling.EXPORT -> ContactsStrings.taxHandlingExport
    TaxHandling.PUBLIC_XRECHNUNG -> ContactsStrings.taxHandlingPublicXRechnung
    TaxHandling.EXEMPT -> ContactsStrings.taxHandlingExempt
}

/**
 * Builds at most two uppercase initials from a display name, falling back to a question mark.
 */
fun initialsFor(name: String): String {
    // Everything but letters and spaces is removed before splitting, so punctuation and digits
    // never yield an initial. For example "Müller GmbH & Co. KG" becomes the words Müller, GmbH,
    // Co and KG.
    val words = name.filter { it.isLetter() || it == ' ' }.split(' ').filter { it.isNotBlank() }
    // Only the first two words count, so that example gives "MG". A hyphenated name such as
    // "Anna-Lena" becomes one word and gives "A".
    val initials = words.take(2).mapNotNull { it.firstOrNull()?.toString() }.joinToString("")
    // A name with no letters at all, such as "123", leaves nothing after filtering, and the avatar
    // then shows "?".
    return initials.uppercase().ifBlank { "?" }
}

// Content of the detail card: an empty state without a selection, otherwise the
// selected customer's header, key figures, info strip, the latest timeline entries
// and the note field with its add button.
@Composable
private fun ColumnScope.CustomerDetailCard(
    state: CustomersUiState,
    navigator: Navigator,
    typography: RdTypography,
    colors: RdColors,
    viewModel: CustomersViewModel
) {
    // Without a selection only the empty state is drawn, so the header, key figures, timeline and
    // note field all need a selected customer.
    val selected = state.selected
    if (selected == null) {
        EmptyState(ContactsStrings.noSelection, icon = "person")
    } else {
        // The whole detail column scrolls as one, so a long timeline pushes the note field below
        // the fold instead of squeezing the other sections.
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            CustomerDetailHeader(selected, state, navigator)
            Spacer(Modifier.height(18.dp))
            CustomerKpis(state)
            Spacer(Modifier.height(18.dp))
            CustomerInfoStrip(selected)
            Spacer(Modifier.height(18.dp))
            BasicText(
                text = ContactsStrings.timelineTitle,
                style = typography.sectionTitle.copy(color = colors.ink)
            )
            Spacer(Modifier.height(10.dp))
            // An empty timeline shows a muted text instead of the timeline, and the key figures
            // above are still drawn.
            if (state.timeline.isEmpty()) {
                BasicText(
                    text = ContactsStrings.emptyTimeline,
                    style = typography.small.copy(color = colors.muted)
                )
            } else {
                // Only the eight newest entries are shown; the rest is summarised in one line.
                CustomerTimeline(state.timeline.take(8))
                // With 11 entries the first 8 are drawn, followed by the line "… und 3 ältere
                // Einträge". With exactly 8 entries no line appears.
                if (state.timeline.size > 8) {
                    Spacer(Modifier.height(10.dp))
                    BasicText(
                        text = "\u2026 und " + (state.timeline.size - 8) + " \u00e4ltere Eintr\u00e4ge",
                        style = typography.caption.copy(color = colors.muted)
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            // The note field shows state.newNoteText and sends each edit to setNewNoteText. The
            // add button calls addNote without arguments, so addNote works from the text stored in
            // the view model.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                RdTextField(
                    state.newNoteText,
                    { viewModel.setNewNoteText(it) },
                    Modifier.width(260.dp),
                    ContactsStrings.notePlaceholder
                )
                SecondaryButton(ContactsStrings.addNote, { viewModel.addNote() })
            }
        }
    }
}
