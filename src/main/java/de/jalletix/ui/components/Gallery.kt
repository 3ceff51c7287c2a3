/*
 * Builds a scrollable showcase screen that renders sample instances of the UI components with
 * German demo data. Gallery draws a heading and subtitle, then a LazyColumn whose items are the
 * composable lambdas returned by gallerySections; each lambda wraps one sample function in
 * GallerySection, which puts a title above the content. Interactive samples keep their own state
 * with remember and mutableStateOf and write the new value back from their callbacks, so every
 * change recomposes just that sample. Colours and text styles come from LocalRdColors,
 * LocalRdTypography and RdTheme. The small helpers near the end read, write or forward a
 * MutableState that the caller passes in.
 */
package de.jalletix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.LocalRdColors
import de.jalletix.ui.theme.LocalRdTypography
import de.jalletix.ui.theme.RdTheme

/**
 * Komponenten-Galerie: alle Komponenten in einer Ansicht.
 */
@Composable
@Suppress("LongMethod")
fun Gallery(modifier: Modifier = Modifier) {
    // Reads the theme from composition locals, so the gallery takes whichever colours and
    // typography the surrounding theme provides.
    val colors = LocalRdColors.current
    val type = LocalRdTypography.current
    // The background comes before padding in the modifier chain, so the canvas colour also fills
    // the 28dp margin and only the content is inset.
    Column(modifier = modifier.fillMaxSize().background(colors.canvas).padding(28.dp)) {
        BasicText("Komponenten-Galerie", style = type.pageTitle.copy(color = colors.ink))
        BasicText(
            "Alle :ui-Komponenten in einer Ansicht",
            style = type.small.copy(color = colors.muted),
        )
        // The 20dp top padding separates the header from the list; inside the list, sections are
        // spaced 24dp apart.
        Box(modifier = Modifier.padding(top = 20.dp)) {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(24.dp)) {
                // Each item invokes its lambda as composable content. A LazyColumn composes only
                // the items in view, so state remembered inside a section lasts only while that
                // item stays composed.
                items(gallerySections()) { section -> section() }
            }
        }
    }
}

/**
 * Returns nine section lambdas in display order. The list is built again on each call, so adding a
 * section here is enough for it to show up in Gallery.
 */
private fun gallerySections(): List<@Composable () -> Unit> = listOf(
    { GallerySection("Buttons") { ButtonsGallery() } },
    { GallerySection("Chips & Tags") { ChipsGallery() } },
    { GallerySection("Controls") { ControlsGallery() } },
    { GallerySection("Felder") { FieldsGallery() } },
    { GallerySection("Karten & KPI") { CardsGallery() } },
    { GallerySection("Tabelle") { TableGallery() } },
    { GallerySection("R\u00fcckmeldungen") { FeedbackGallery() } },
    { GallerySection("Navigation") { NavigationGallery() } },
    { GallerySection("Sonstiges") { MiscGallery() } },
)

// Lays out a section title above a padded content slot.
@Composable
private fun GallerySection(title: String, content: @Composable () -> Unit) {
  // Column's default arrangement is Top and its default alignment is Start, so the explicit
  // arguments here match those defaults.
  val colors = LocalRdColors.current
  val typography = LocalRdTypography.current
  Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    BasicText(text = title, style = typography.sectionTitle.copy(color = colors.ink))
    Box(modifier = Modifier.padding(top = 10.dp), contentAlignment = Alignment.TopStart) { content() }
  }
}

// The ButtonsGallery composable lays out the sample buttons in a column of two rows.
@Composable
private fun ButtonsGallery() {
    // Two rows 10dp apart: the first shows the button variants with icons and shortcuts, the
    // second a small primary and a disabled secondary button.
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Shortcuts are read from RdTheme.platform.shortcuts, so the displayed key combination
            // follows the current platform setting.
            PrimaryButton("Neue Rechnung", onClick = {}, icon = "add", shortcut = RdTheme.platform.shortcuts.new)
            SecondaryButton("Vorschau", onClick = {}, icon = "print", shortcut = RdTheme.platform.shortcuts.print)
            DashedButton("Position", onClick = {})
            // Icon buttons take the icon name, the click handler and a descriptive label as
            // positional arguments; the second one also sets badge.
            RdIconButton("dock_to_right", {}, "Seitenleiste ein- oder ausblenden")
            RdIconButton("notifications", {}, "Benachrichtigungen", badge = true)
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Uses the Small size, while every other button in this gallery keeps its default
            // size.
            PrimaryButton("Klein", onClick = {}, size =RdButtonSize.Small)
            SecondaryButton("Deaktiviert", onClick = {}, enabled = false)
        }
    }
}

// Sample status chips, tags and a toggleable filter chip.
@Composable
private fun ChipsGallery() {
    // Seven sample widgets in one row, spaced 10dp apart; only the filter chip at the end holds
    // state.
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        StatusChip("Bezahlt", RdTone.Green)
        StatusChip("Offen", RdTone.Amber)
        StatusChip("Überfällig", RdTone.Red)
        StatusChip("Entwurf", RdTone.Gray)
        Tag("PDF", RdTone.Gray)
        Tag("ZUGFeRD", RdTone.Purple)
        // Starts selected, and each click negates the value: true, then false, then true.
        var selected by remember { mutableStateOf(true) }
        FilterChip(text = "Alle", active = selected, onClick = { selected = !selected })
    }
}

// Sample segmented control and pill tabs.
@Composable
private fun ControlsGallery() {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        var seg by remember { mutableStateOf("Monat") }
        // The last lambda returns each option unchanged. The selected value is one of the three
        // strings, starting at "Monat".
        SegmentedControl(listOf("Monat", "Quartal", "Jahr"), seg, { seg = it }, { it })
        var tab by remember { mutableStateOf("all") }
        // The tab state starts at "all", the first string given to the first PillTab, and onSelect
        // overwrites it with whatever value the control reports.
        PillTabs(
            tabs = listOf(PillTab("all", "Alle", 12), PillTab("open", "Offen", 5), PillTab("paid", "Bezahlt", 7)),
            selected = tab, onSelect = { tab = it },
        )
    }
}

/**
 * Two rows of input samples. Each field is controlled: it shows the value held in its own
 * remembered state and writes edits back through its callback, so the field changes only when that
 * state changes.
 */
@Composable
private fun FieldsGallery() {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            var text by remember { mutableStateOf("") }
            // Fixed widths come from widthDp; for example, widthDp(180) is the same as
            // width(180.dp).
            RdTextField(text, { text = it }, Modifier.widthDp(180), placeholder = "Text…")
            // The money and date fields start from preformatted strings and store raw text, and no
            // parsing takes place in this file.
            var money by remember { mutableStateOf("1.234,56") }
            RdMoneyField(money, { money = it }, Modifier.widthDp(140))
            var date by remember { mutableStateOf("28.09.2026") }
            RdDateField(date, { date = it }, Modifier.widthDp(140))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            var search by remember { mutableStateOf("") }
            // The search field shows the same platform search shortcut that MiscGallery passes to
            // Kbd.
            RdSearchField(
                search,
                { search = it },
                Modifier.widthDp(280),
                placeholder = "Kunden, Rechnungen…",
                shortcut = RdTheme.platform.shortcuts.search
            )
            // Toggle and checkbox both start as true and store whatever Boolean their callbacks
            // report.
            var toggle by remember { mutableStateOf(true) }
            RdToggle(toggle, { toggle = it })
            var checked by remember { mutableStateOf(true) }
            RdCheckbox(checked, { checked = it })
        }
    }
}

/** Feste Breite in dp. */

// Stacks feedback banners, a confidence bar and an empty state in a column.
@Composable
private fun FeedbackGallery() = Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
    Banner("3 Buchungen ohne Beleg · Export trotzdem möglich", RdBannerVariant.Warning)
    // Only this banner passes a title; the warning banner above is shown without one.
    Banner("Export erstellt", RdBannerVariant.Success, title = "Fertig")
    // Passes a plain integer literal to ConfidenceBar.
    ConfidenceBar(92)
    EmptyState(
        title = "In Arbeit",
        body = "Dieser Bereich wird in einer späteren Phase gebaut.",
        icon = "edit_document",
    )
}

// Navigation gallery: a breadcrumb trail above a row with a sidebar navigation item.
@Composable
private fun NavigationGallery() {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The first two crumbs get click handlers; the last one is built from its label alone.
        Breadcrumbs(listOf(
            Crumb("Verkauf", {}),
            Crumb("Rechnungen", {}),
            Crumb("RE-2026-0142"),
        ))
        Row {
            // The item is passed true as its third positional argument and a string badge, unlike
            // the Boolean badge flag used on RdIconButton.
            SidebarNavItem("Rechnungen", "receipt_long", true, onClick = {}, badge = "3")
        }
    }
}

/**
 * A row of small samples spaced 12dp apart: an avatar, a key hint and a 160dp-tall document
 * preview with a draft watermark.
 */
@Composable
private fun MiscGallery() {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Avatar("ME")
        Kbd(RdTheme.platform.shortcuts.search)
        DocumentPreview(
            Modifier.heightDp(160),
            draftWatermark = true,
        ) {
            // A miniature invoice preview standing in for a page.
            Column(Modifier.padding(12.dp)) {
                // Text is set directly with fontSize and fontWeight instead of theme typography,
                // so the heading stays 8sp regardless of the theme.
                Text("RECHNUNG", fontSize = 8.sp, fontWeight = FontWeight.Bold)
                // Six placeholder lines, each 3dp high below 4dp of padding, so the lines take 6 ×
                // 7 = 42dp beneath the heading.
                repeat(6) { Box(Modifier.padding(top = 4.dp).height(3.dp).fillMaxWidth().background(Color(0xFFDDDDDD))) }
            }
        }
    }
}

/**
 * Converts an Int to dp; heightDp below works the same way for height.
 */
private fun Modifier.widthDp(value: Int): Modifier = width(value.dp)

private fun Modifier.heightDp(value: Int): Modifier = height(value.dp)

/**
 * Reads the current value of the given state holder. Each getter here pairs with a setter that
 * assigns .value, and writing .value notifies any composition that read it.
 */
private fun chipsSelected(selected: MutableState<Boolean>): Boolean = selected.value

/**
 * Assigns the new flag to the holder; assigning the same value again leaves readers unchanged.
 */
private fun setChipsSelected(selected: MutableState<Boolean>, z: Boolean) {
    selected.value = z
}

/**
 * The same read and write pattern for String state: each getter returns .value and each setter
 * replaces it.
 */
private fun controlsSeg(seg: MutableState<String>): String = seg.value

private fun setControlsSeg(seg: MutableState<String>, s: String) {
    seg.value = s
}

private fun controlsTab(tab: MutableState<String>): String = tab.value

private fun setControlsTab(tab: MutableState<String>, s: String) {
    tab.value = s
}

private fun fieldsText(text: MutableState<String>): String = text.value

private fun setFieldsText(text: MutableState<String>, s: String) {
    text.value = s
}

private fun fieldsMoney(money: MutableState<String>): String = money.value

private fun setFieldsMoney(money: MutableState<String>, s: String) {
    money.value = s
}

private fun fieldsDate(date: MutableState<String>): String = date.value

private fun setFieldsDate(date: MutableState<String>, s: String) {
    date.value = s
}

private fun fieldsSearch(search: MutableState<String>): String = search.value

private fun setFieldsSearch(search: MutableState<String>, s: String) {
    search.value = s
}

private fun fieldsToggle(toggle: MutableState<Boolean>): Boolean = toggle.value

private fun setFieldsToggle(toggle: MutableState<Boolean>, z: Boolean) {
    toggle.value = z
}

private fun fieldsChecked(checked: MutableState<Boolean>): Boolean = checked.value

private fun setFieldsChecked(checked: MutableState<Boolean>, z: Boolean) {
    checked.value = z
}

/**
 * Uses with so that items can be called on the given LazyListScope. Passing key = null means items
 * are keyed by position, so the nine sections keep their order-based identity.
 */
private fun addGallerySections(lazyColumn: LazyListScope) = with(lazyColumn) {
    val sections = gallerySections()
    items(items = sections, key = null) { section ->
        section()
    }
}

/**
 * Each on…Change function forwards the new value to the matching setter without changing it, for
 * example onControlsSegChange(seg, "Jahr") leaves seg.value equal to "Jahr".
 */
private fun onControlsSegChange(seg: MutableState<String>, it: String) { setControlsSeg(seg, it) }

/**
 * Returns its argument unchanged, like the label lambda passed to SegmentedControl.
 */
private fun controlsSegKey(it: String): String = it

private fun onControlsTabChange(tab: MutableState<String>, it: String) { setControlsTab(tab, it) }

private fun onFieldsTextChange(text: MutableState<String>, it: String) { setFieldsText(text, it) }

private fun onFieldsMoneyChange(money: MutableState<String>, it: String) { setFieldsMoney(money, it) }

private fun onFieldsDateChange(date: MutableState<String>, it: String) { setFieldsDate(date, it) }

private fun onFieldsSearchChange(search: MutableState<String>, it: String) { setFieldsSearch(search, it) }

private fun onFieldsToggleChange(toggle: MutableState<Boolean>, it: Boolean) { setFieldsToggle(toggle, it) }

private fun onFieldsCheckedChange(checked: MutableState<Boolean>, it: Boolean) { setFieldsChecked(checked, it) }

/*
 * Muted caption with the number of rows, shown in the table gallery.
 */
@Composable
private fun tableGalleryRowCount(rows: List<String>) {
    // The caption is built from the list size; with three rows it reads "3 Rechnungen".
    BasicText(
        text = "${rows.size} Rechnungen",
        style = LocalRdTypography.current.small.copy(color = LocalRdColors.current.muted),
    )
}

// A row with a KPI card and a section card, as shown in the component gallery.
@Composable
internal fun CardsGallery() {
    // The two cards are 220dp and 260dp wide with a 12dp gap, so the row is 492dp wide.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        KpiCard(
            label = "Umsatz September",
            value = "18.420,00 €",
            icon = "trending_up",
            delta = "+12,3 %",
            tone = RdTone.Green,
            sub = "ggü. August",
            modifier = Modifier.widthDp(220),
        )
        Card(modifier = Modifier.widthDp(260), padding = 16.dp) {
            BasicText("Bankkonten", style = RdTheme.typography.cardTitle.copy(color = RdTheme.colors.ink))
            BasicText("Sparkasse Leipzig", style = RdTheme.typography.small.copy(color = RdTheme.colors.muted))
            // The list item is shown as unselected and its click does nothing.
            MasterDetailListItem(primary = "Sparkasse Leipzig", secondary = "", selected = false, onClick = {})
        }
    }
}

// A data table filled with sample invoice rows.
@Composable
internal fun TableGallery() {
    // The row type is local to this function, so its name applies only inside TableGallery.
    data class Row(val no: String, val customer: String, val amount: String, val status: String, val tone: RdTone)
    val rows = listOf(
        Row("RE-2026-0142", "Hofmann Bau GmbH", "3.230,50 €", "Offen", RdTone.Amber),
        Row("RE-2026-0141", "Praxis Dr. Lehmann", "890,00 €", "Bezahlt", RdTone.Green),
        Row("RE-2026-0140", "Schmidt & Partner", "1.450,00 €", "Überfällig", RdTone.Red),
    )
    // The three fixed columns take 140 + 120 + 140 = 400dp of the 640dp table; Kunde uses
    // RdColumnWidth.Weighted() and cuts long names to one line with an ellipsis.
    val columns: List<RdColumn<Row>> = listOf(
        RdColumn("Nummer", RdColumnWidth.Fixed(140.dp)) { row ->
            BasicText(row.no, style = RdTheme.typography.monoSmall.copy(color = RdTheme.colors.accentText))
        },
        RdColumn("Kunde", RdColumnWidth.Weighted()) { row ->
            Text(
                row.customer,
                style = RdTheme.typography.small,
                color = RdTheme.colors.ink,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        },
        RdColumn("Brutto", RdColumnWidth.Fixed(120.dp), align = TextAlign.End) { row ->
            BasicText(row.amount, style = RdTheme.typography.mono)
        },
        RdColumn("Status", RdColumnWidth.Fixed(140.dp)) { row ->
            StatusBadge(status = row.tone, label = row.status)
        },
    )
    // Rows are keyed by invoice number, and the three sample numbers are distinct. The footer
    // shows the row count twice, which reads "Zeige 1–3 von 3" for this data.
    DataTable(
        columns = columns,
        rows = rows,
        modifier = Modifier.widthDp(640).heightDp(220),
        rowKey = { it.no },
        footer = {
            Row(Modifier.fillMaxWidth().padding(horizontal = RdTheme.spacing.sectionGapSm, vertical = RdTheme.spacing.gridGap)) {
                Text(
                    "Zeige 1–${rows.size} von ${rows.size}",
                    style = RdTheme.typography.caption,
                    color = RdTheme.colors.text3,
                )
            }
        },
    )
}
