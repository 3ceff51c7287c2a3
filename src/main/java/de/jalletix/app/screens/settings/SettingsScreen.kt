/*
 * Builds the settings screen as two columns: a fixed-width navigation list on the left and the
 * content of one chosen section on the right. SettingsScreen takes the section from the route,
 * stores its name in the app preferences, and gives SettingsBody a callback that swaps the route
 * when another entry is clicked. SettingsBody draws one SettingsNavRow per entry of
 * SettingsNavItems and picks the section's content with a when over the section. Sections in
 * CompanyBoundSections show only a hint card while the company session holds no company.
 * rememberedSettingsSection turns the stored name back into a section and falls back to Company.
 */
package de.jalletix.app.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.navigation.SettingsSection
import de.jalletix.app.screens.audit.AuditSection
import de.jalletix.app.screens.backup.BackupSection
import de.jalletix.domain.session.CompanySession
import de.jalletix.domain.settings.AppPreferences
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.components.rdFocusRing
import de.jalletix.ui.components.rememberRdInteractionSource
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme

import org.koin.compose.koinInject

/** Die Bereiche der linken Navigation, in ihrer Reihenfolge. */
val SettingsNavItems: List<SettingsNavItem> = listOf(
    SettingsNavItem(SettingsSection.Company, "storefront", "Firma"),
    SettingsNavItem(SettingsSection.NumberSequences, "tag", "Nummernkreise & Vorlagen"),
    SettingsNavItem(SettingsSection.AccountingTax, "menu_book", "Buchhaltung & Steuer"),
    SettingsNavItem(SettingsSection.Backup, "backup", "Datensicherung"),
    SettingsNavItem(SettingsSection.AppearanceLanguage, "palette", "Darstellung & Sprache"),
    SettingsNavItem(SettingsSection.License, "workspace_premium", "Lizenz"),
    SettingsNavItem(SettingsSection.AuditLog, "history", "Protokoll"),
    SettingsNavItem(SettingsSection.Data, "database", "Daten"),
    SettingsNavItem(SettingsSection.Notifications, "notifications", "Benachrichtigungen"),
    SettingsNavItem(SettingsSection.Email, "mail", "E-Mail-Versand"),
    SettingsNavItem(SettingsSection.Faq, "help", "Häufige Fragen"),
)

/**
 * Einstellungen — zweispaltig: links die Navigation der Bereiche, rechts der
 * Inhalt des gewählten Bereichs. Angezeigt wird der Bereich, den
 * `Route.Settings(section)` nennt; er wird in den Einstellungen
 * (`settingsSection`) gespeichert, damit [rememberedSettingsSection] ihn
 * später wiederherstellen kann.
 *
 * Bereiche, die zu einer **Firma** gehören (Firma, Nummernkreise, Buchhaltung,
 * Datensicherung, Protokoll), zeigen nur einen Hinweis, solange keine Firma
 * geöffnet ist.
 */
@Composable
fun SettingsScreen(route: Route.Settings) {
    val navigator = koinInject<Navigator>()
    val prefs = koinInject<AppPreferences>()
    val section = route.section
    // Keyed on the section, so the preference is written again only when the shown section
    // changes, not on every recomposition.
    LaunchedEffect(section) { prefs.settingsSection = route.section.name }
    // Clicking the entry already shown does nothing. Any other entry goes through
    // navigator.replace with a new Route.Settings, so the section always comes from the route and
    // never from local state.
    SettingsBody(section) { picked ->
        if (picked != route.section) navigator.replace(Route.Settings(picked))
    }
}

@Composable
fun SettingsBody(section: SettingsSection, onSelect: (SettingsSection) -> Unit) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // verticalScroll comes before padding, so the padding lies inside the scrolled area and the
    // navigation and content scroll together as one block.
    Row(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(start = 28.dp, top = 24.dp, end = 28.dp, bottom = 32.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.width(220.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            BasicText(
                "Einstellungen",
                Modifier.padding(bottom = 14.dp),
                typography.pageTitle.copy(color = colors.ink),
            )
            // Rows appear in list order. A row is highlighted when its section equals the current
            // one, so at most one row is highlighted as long as no section is listed twice.
            for (item in SettingsNavItems) {
                SettingsNavRow(item, selected = item.section == section, onClick = { onSelect(item.section) })
            }
        }
        // weight(1f) gives the content all the width left after the 220 dp navigation column and
        // the 24 dp gap.
        Column(
            modifier = Modifier.weight(1f).padding(top = 50.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // collectAsState subscribes to the current company, so opening or closing a company
            // recomposes this column and switches between the hint and the real section.
            val session = koinInject<CompanySession>()
            if (session.current.collectAsState().value == null && section in CompanyBoundSections) {
                // This needs every section in CompanyBoundSections to have an entry in
                // SettingsNavItems, because first throws if none matches. Example: with no company
                // open and Backup chosen, the card is titled "Datensicherung".
                NoCompanyHint(SettingsNavItems.first { it.section == section }.label)
            } else when (section) {
                SettingsSection.Company -> CompanySection()
                SettingsSection.NumberSequences -> NumberingSection()
                SettingsSection.AccountingTax -> AccountingSection()
                SettingsSection.Backup -> BackupSection()
                SettingsSection.AppearanceLanguage -> AppearanceSection()
                SettingsSection.License -> LicenseSection()
                SettingsSection.AuditLog -> AuditSection()
                SettingsSection.Data -> DataSection()
                SettingsSection.Notifications -> NotificationsSection()
                SettingsSection.Email -> EmailSection()
                SettingsSection.Faq -> FaqSection()
            }
        }
    }
}

/**
 * Bereiche, die zu einer Firma gehören; ohne geöffnete Firma zeigen sie nur
 * [NO_COMPANY_HINT].
 */
val CompanyBoundSections = setOf(
    SettingsSection.Company,
    SettingsSection.NumberSequences,
    SettingsSection.AccountingTax,
    SettingsSection.Backup,
    SettingsSection.AuditLog,
)

const val NO_COMPANY_HINT =
    "Es ist keine Firma geöffnet. Wählen Sie oben links eine Firma aus, um diese Einstellungen zu sehen und zu ändern."

/** Liest den gespeicherten Bereich; fehlt er oder ist er unbekannt, gilt die Firma. */
internal fun rememberedSettingsSection(prefs: AppPreferences): SettingsSection =
    prefs.settingsSection?.let { name -> runCatching { SettingsSection.valueOf(name) }.getOrNull() }
        ?: SettingsSection.Company

/**
 * Wraps the fixed hint text in a SettingsCard titled with the section's navigation label, so the
 * hint stands where the section's own card would be.
 */
@Composable
private fun NoCompanyHint(title: String) {
    SettingsCard(title) {
        BasicText(NO_COMPANY_HINT, style = RdTheme.typography.body.copy(color = RdTheme.colors.muted))
    }
}

/** Ein Eintrag der linken Navigation. */
@Composable
private fun SettingsNavRow(item: SettingsNavItem, selected: Boolean, onClick: () -> Unit) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // One interaction source is shared by the focus ring, hoverable and clickable, so the hover
    // state read here comes from the same pointer events the click uses.
    val interaction = rememberRdInteractionSource()
    val hovered by interaction.collectIsHoveredAsState()
    val shape = RoundedCornerShape(7.dp)
    // Selection takes precedence over hover: a selected row under the pointer keeps activeNav, and
    // a row that is neither selected nor hovered is transparent.
    val bg = when { selected -> colors.activeNav; hovered -> colors.hoverNav; else -> Color.Transparent }
    // The same 7 dp shape is passed to background, focus ring and clickable so all three follow
    // the rounded corners. Padding comes last, so only the icon and label are inset while the 34
    // dp background covers the full row.
    Row(
        modifier = Modifier.fillMaxWidth().height(34.dp).background(bg, shape)
            .rdFocusRing(interaction, shape).hoverable(interaction)
            .rdClickable(onClick, interactionSource = interaction, shape = shape)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(item.icon, size = 18.dp, tint = colors.muted)
        // maxLines = 1 keeps a long label such as "Nummernkreise & Vorlagen" from wrapping inside
        // the fixed 34 dp row. Medium weight marks the selected entry in addition to its
        // background.
        BasicText(
            item.label,
            style = typography.body.copy(color = colors.ink, fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal),
            maxLines = 1,
        )
    }
}
