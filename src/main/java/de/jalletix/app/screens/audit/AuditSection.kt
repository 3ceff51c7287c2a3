/*
 * Renders a read-only audit log view: a banner with the result of a log-chain check, then a card
 * holding filters, a paged table of entries and page controls, then a feedback line. AuditSection
 * gets the view model from Koin, collects its state flow and passes both to AuditSectionBody. The
 * body only reads that state snapshot and hands every user action (filter changes, CSV export,
 * page moves) to view-model methods. Those methods update the state, which triggers a
 * recomposition. Operation and entity filters use the ALL sentinel in the UI and pass null to the
 * view model to mean "no filter".
 */
package de.jalletix.app.screens.audit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.jalletix.app.screens.settings.FeedbackLine
import de.jalletix.app.screens.settings.SettingsCard
import de.jalletix.app.util.germanDateTime
import de.jalletix.domain.audit.AuditHistoryService
import de.jalletix.ui.components.Banner
import de.jalletix.ui.components.PersistListState
import de.jalletix.ui.components.RdBannerVariant
import de.jalletix.ui.components.RdDropdown
import de.jalletix.ui.components.RdIconButton
import de.jalletix.ui.components.RdSearchField
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import org.koin.compose.viewmodel.koinViewModel

/**
 * Sentinel option for "no filter" in the operation and entity dropdowns. It must differ from every
 * real operation and entity type value, or that value would be read as "no filter".
 */
private const val ALL = "__all__"

/**
 * Audit-Protokoll + Kettenprüfung. Read-only — nichts hier löscht
 * Einträge.
 */
@Composable
fun AuditSection() {
    val vm: AuditSectionViewModel = koinViewModel()
    val state by vm.state.collectAsState()
    // Passes the current period, all AuditPeriod entries and their enum names to PersistListState
    // under the "audit"/"period" keys. vm.setPeriod is the callback it gets for applying a period.
    PersistListState("audit", state.period, AuditPeriod.entries, "period", { it.name }) { p -> vm.setPeriod(p) }
    AuditSectionBody(state, vm)
}

/**
 * Takes state and view model as parameters instead of resolving them, so it can be composed with
 * any given state.
 */
@Composable
internal fun AuditSectionBody(state: AuditSectionState, vm: AuditSectionViewModel) {
    val t = RdTheme.colors
    val type = RdTheme.typography

    // Chain banner
    val c = state.chain
    // Branch order decides the banner. A missing result shows Info while a check runs and Error
    // otherwise. A broken chain wins over any anchor result. A nullable anchorMatches only warns
    // when it is explicitly false, and null falls through to Success without the anchor suffix.
    when {
        c == null && state.chainChecking -> Banner("Protokollkette wird gepr\u00fcft \u2026", RdBannerVariant.Info)
        c == null -> Banner("Die Protokollkette konnte nicht gepr\u00fcft werden.", RdBannerVariant.Error)
        // A null brokenAtSequence is shown as "?", and a null reason adds nothing.
        !c.valid -> Banner(
            "Die Pr\u00fcfung ist bei Eintrag ${c.brokenAtSequence ?: "?"} fehlgeschlagen. ${c.reason ?: ""} " +
                "Bitte die Datenbank aus einer Sicherung wiederherstellen und den Support kontaktieren.",
            RdBannerVariant.Error,
            title = "Protokollkette unterbrochen",
        )
        c.anchorMatches == false -> Banner(
            "Die Kette ist in sich schl\u00fcssig, weicht aber vom externen Anker ab. " +
                "Das kann auf ein zur\u00fcckgespieltes Backup oder eine Manipulation hindeuten.",
            RdBannerVariant.Warning,
            title = "Protokollkette intakt, Anker weicht ab",
        )
        else -> Banner(
            "Protokollkette intakt \u00b7 ${c.eventCount} Eintr\u00e4ge gepr\u00fcft" +
                (if (c.anchorMatches == true) " \u00b7 Anker stimmt \u00fcberein" else ""),
            RdBannerVariant.Success,
        )
    }

    SettingsCard(
        "Protokoll",
        trailing = { SecondaryButton("CSV exportieren", icon = "download", onClick = vm::exportCsv) },
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Period dropdown lists every AuditPeriod entry, labelled by its label property.
            RdDropdown(
                state.period, AuditPeriod.entries.toList(), vm::setPeriod,
                { it.label }, Modifier.width(170.dp),
            )
            // A null operation selects ALL. The options are ALL followed by state.operations, and
            // picking ALL sends null back to setOperation.
            RdDropdown(
                state.operation ?: ALL, listOf(ALL) + state.operations,
                { vm.setOperation(if (it == ALL) null else it) },
                { if (it == ALL) "Alle Vorg\u00e4nge" else AuditHistoryService.operationLabel(it) },
                Modifier.width(190.dp),
            )
            // Same sentinel mapping as the operation filter, applied to entity types and
            // setEntityType.
            RdDropdown(
                state.entityType ?: ALL, listOf(ALL) + state.entityTypes,
                { vm.setEntityType(if (it == ALL) null else it) },
                { if (it == ALL) "Alle Objekte" else AuditHistoryService.entityLabel(it) },
                Modifier.width(170.dp),
            )
            // weight(1f) gives the search field whatever width the three fixed-width dropdowns
            // leave.
            RdSearchField(state.text, vm::setText, Modifier.weight(1f), placeholder = "Suchen \u2026")
        }

        AuditTableHeader()

        // A null page, for example before the first load, is treated as no rows.
        val rows = state.page?.rows.orEmpty()
        // The empty message is suppressed while loading, so it does not appear before results
        // arrive.
        if (rows.isEmpty() && !state.loading) {
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.TopStart) {
                BasicText(
                    "Keine Protokolleintr\u00e4ge f\u00fcr diese Filter.",
                    style = type.small.copy(color = t.muted),
                )
            }
        }
        for (row in rows) {
            // Cell widths (120, 100, 170, weight, 96), the 12dp spacing and the 18dp horizontal
            // padding match AuditTableHeader so columns line up with the header.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 9.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicText(
                    row.timestamp.germanDateTime(),
                    style = type.monoSmall.copy(color = t.text2),
                    modifier = Modifier.width(120.dp),
                )
                BasicText(
                    row.profile,
                    style = type.small.copy(color = t.text2),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.width(100.dp),
                )
                BasicText(
                    row.operationLabel,
                    style = type.body.copy(color = t.ink, fontWeight = FontWeight.Medium),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.width(170.dp),
                )
                BasicText(
                    row.entityLabel,
                    style = type.body.copy(color = t.text2),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // Shows the first 10 characters of the hash. The ellipsis is always appended, even
                // when the hash is shorter.
                BasicText(
                    row.auditHash.take(10) + "\u2026",
                    style = type.monoSmall.copy(color = t.muted),
                    modifier = Modifier.width(96.dp),
                )
            }
            // One-pixel-high divider drawn under each row.
            Box(Modifier.fillMaxWidth().height(1.dp).background(t.borderRow))
        }

        // The footer only appears once a page has been loaded.
        state.page?.let { page ->
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // page is zero-based. With page=2, pageSize=25 and total=60, from=51 and
                // to=min(60, 75)=60, shown as "51–60 von 60". A total of 0 gives "0–0 von 0".
                val from = if (page.total == 0L) 0 else page.page * page.pageSize + 1
                val to = minOf(page.total, ((page.page + 1) * page.pageSize).toLong())
                BasicText(
                    "$from\u2013$to von ${page.total}",
                    style = type.small.copy(color = t.muted),
                    modifier = Modifier.weight(1f),
                )
                // The buttons are never disabled here, so goTo receives -1 on the first page and
                // pageCount on the last. Any range handling rests with goTo.
                RdIconButton(
                    "chevron_left", contentDescription = "Vorherige Seite",
                    onClick = { vm.goTo(page.page - 1) },
                )
                // Converts the zero-based index to one-based for display, e.g. page 0 shows "Seite
                // 1 / n".
                BasicText(
                    "Seite ${page.page + 1} / ${page.pageCount}",
                    style = type.small.copy(color = t.text2),
                )
                RdIconButton(
                    "chevron_right", contentDescription = "Nächste Seite",
                    onClick = { vm.goTo(page.page + 1) },
                )
            }
        }
    }

    // Placed outside the card, so the feedback text appears below the table.
    FeedbackLine(state.feedback)
}

// -- Table header
@Composable
private fun AuditTableHeader() {
    val t = RdTheme.colors
    val type = RdTheme.typography
    // Header cells use the same widths and spacing as the data rows in AuditSectionBody. Any
    // column change must be made in both places.
    Row(
        Modifier.fillMaxWidth().background(t.subtle)
            .padding(horizontal = 18.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // One shared caption style for every header cell.
        val th = type.caption.copy(color = t.muted, fontWeight = FontWeight.Medium)
        BasicText("Zeitpunkt", style = th, modifier = Modifier.width(120.dp))
        BasicText("Benutzer", style = th, modifier = Modifier.width(100.dp))
        BasicText("Vorgang", style = th, modifier = Modifier.width(170.dp))
        BasicText("Objekt", style = th, modifier = Modifier.weight(1f))
        BasicText("Hash", style = th, modifier = Modifier.width(96.dp))
    }
}
