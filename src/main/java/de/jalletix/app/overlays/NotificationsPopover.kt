/*
 * Shows the app's notifications in an anchored overlay and turns taps into view-model updates and
 * navigation. NotificationsPopover gets NotificationsViewModel and Navigator from Koin, collects
 * the view model's state, and passes stable callbacks to NotificationsPopoverContent. The content
 * function reads only the state snapshot and the given instant, so it can be composed without the
 * view model. NotificationRow draws each entry, choosing icon and tint from the kind and styling
 * read and unread entries differently.
 */
package de.jalletix.app.overlays

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.util.germanRelative
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.domain.notifications.AppNotification
import de.jalletix.domain.notifications.NotificationKind
import de.jalletix.ui.components.EmptyState
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme
import kotlin.time.Instant
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * Notifications popover: an anchored overlay (360 dp wide) with a header, kind-tinted 28 dp glyph
 * tiles, unread accent dots, "Alle als gelesen markieren" while anything is unread, and an empty state.
 * Row click = mark read + navigate to the notification's target.
 */
@Composable
fun NotificationsPopover(onDismiss: () -> Unit, onChanged: () -> Unit = {}) {
    val vm = koinViewModel<NotificationsViewModel>()
    val nav = koinInject<Navigator>()
    val s by vm.state.collectAsState()
    // Remembered per key set, so the lambda keeps its identity across recompositions. The view
    // model is updated before onChanged, so the caller is told after the change was requested.
    val onMarkAllRead = remember(vm, onChanged) { { vm.markAllRead(); onChanged() } }
    val onOpen = remember(vm, onChanged, nav, onDismiss) {
        { n: AppNotification ->
            vm.open(n)
            onChanged()
            // Navigate to the notification's target screen.
            routeForSymbol(n.route)?.let { nav.push(it) }
            onDismiss()
        }
    }
    NotificationsPopoverContent(state = s, onDismiss = onDismiss, onMarkAllRead = onMarkAllRead, onOpen = onOpen)
}

/**
 * Renders the popover from plain inputs (header, mark-all-read action, and the notification rows or
 * the empty state). [now] is injectable so a fixed instant freezes every row's `germanRelative` label.
 * [NotificationsPopover] adds the read/navigate side effects around it.
 */
@Composable
internal fun NotificationsPopoverContent(
    state: NotificationsState,
    onDismiss: () -> Unit,
    onMarkAllRead: () -> Unit,
    onOpen: (AppNotification) -> Unit,
    now: Instant? = SystemAppClock.now(),
) {
    // Callers that omit now get the default evaluated on every call, so each recomposition of the
    // live popover takes a fresh instant.
    val colors = RdTheme.colors
    val type = RdTheme.typography
    OverlayPanel(onDismiss = onDismiss, width = 360.dp, alignment = Alignment.TopEnd,
        top = 52.dp, end = 16.dp) {
        Column {
            // Header row: "Benachrichtigungen" + the mark-all-read action.
            Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 10.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                BasicText("Benachrichtigungen", modifier = Modifier.weight(1f),
                    style = type.cardTitle.copy(color = colors.ink))
                // Zero unread hides the action entirely, and any positive count shows it.
                if (state.unread > 0) {
                    BasicText("Alle als gelesen markieren",
                        modifier = Modifier.rdClickable(onClick = onMarkAllRead),
                        style = type.small.copy(color = colors.accent, fontWeight = FontWeight.Medium))
                }
            }
            // The background is applied before the 1 dp top padding, so this empty box becomes a
            // full-width 1 dp line in the divider color.
            Box(Modifier.fillMaxWidth().background(colors.borderDivider).padding(top = 1.dp))

            if (state.items.isEmpty()) {
                Box(Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 8.dp), contentAlignment = Alignment.TopStart) {
                    EmptyState(icon = "notifications", title = "Keine Benachrichtigungen",
                        body = "Sobald etwas Ihre Aufmerksamkeit braucht, erscheint es hier.")
                }
            } else {
                // The list grows with its items up to 420 dp and scrolls vertically beyond that.
                Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                    // All rows share one instant, so their relative labels are measured against
                    // the same reference point.
                    state.items.forEach { n -> NotificationRow(n, now) { onOpen(n) } }
                }
            }
        }
    }
}

@Composable
private fun NotificationRow(n: AppNotification, now: Instant?, onClick: () -> Unit) {
    val colors = RdTheme.colors
    val type = RdTheme.typography
    // Per-kind icon and tile tint.
    val (icon, bg, fg) = when (n.kind) {
        NotificationKind.WARNING -> Triple("warning", colors.toneAmberBg, colors.toneAmberFg)
        NotificationKind.ERROR -> Triple("error", colors.toneRedBg, colors.toneRedFg)
        NotificationKind.SUCCESS -> Triple("check_circle", colors.toneGreenBg, colors.toneGreenFg)
        NotificationKind.INFO -> Triple("info", colors.toneBlueBg, colors.toneBlueFg)
    }
    // rdClickable comes before padding, so the tap target also covers the padded area. Unread
    // entries sit on the subtle color and read ones on surface.
    Row(
        Modifier.fillMaxWidth().rdClickable(onClick = onClick)
            .background(if (n.isRead) colors.surface else colors.subtle)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(Modifier.size(28.dp).background(bg, RoundedCornerShape(7.dp)), contentAlignment = Alignment.Center) {
            Icon(icon, size = 16.dp, tint = fg)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            BasicText(n.title, style = type.body.copy(color = colors.ink,
                fontWeight = if (n.isRead) FontWeight.Normal else FontWeight.Medium))
            // Null and whitespace-only subtitles are skipped, so no empty line is drawn.
            if (!n.sub.isNullOrBlank()) {
                BasicText(n.sub!!, style = type.small.copy(color = colors.muted))
            }
            // A null now falls back to the clock for each row separately, so rows composed at
            // slightly different moments can get different labels.
            BasicText(n.createdAt.germanRelative(now ?: SystemAppClock.now()), style = type.caption.copy(color = colors.textFaint))
        }
        if (!n.isRead) {
            // The row aligns its children to the top, so the 6 dp padding moves the 8 dp dot down
            // toward the title's first line.
            Box(Modifier.padding(top = 6.dp).size(8.dp).background(colors.accent, CircleShape))
        }
    }
    // Drawn after every row, the last one included, the same way as the header divider.
    Box(Modifier.fillMaxWidth().background(colors.borderRow).padding(top = 1.dp))
}
