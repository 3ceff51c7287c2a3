/*
 * Offers the drafts that the crash-recovery service reports as recoverable, and opens an editor
 * when the user restores one. CrashRecoveryHost asks the service for drafts on its first
 * composition and keeps them in state. It renders CrashRecoveryDialog only while that list is
 * non-empty, and every dialog callback empties the list so the dialog disappears. The dialog holds
 * one flag of its own, which swaps it for a discard confirmation. Restore and Later call the
 * service's dismiss, Discard calls its discard, and Restore also pushes the route built by
 * routeForDraft.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.util.germanDateTime
import de.jalletix.domain.recovery.CrashRecoveryService
import de.jalletix.domain.recovery.RecoverableDraft
import de.jalletix.ui.components.Modal
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme
import org.koin.compose.koinInject

// All recoverable drafts are offered in a single dialog, at most once per app start.
private var offeredThisSession = false

/**
 * items uses null as "not looked up yet" and an empty list as "nothing to show". Each callback
 * therefore hides the dialog by setting emptyList without causing a second lookup.
 */
@Composable
fun CrashRecoveryHost() {
    val service = koinInject<CrashRecoveryService>()
    val navigator = koinInject<Navigator>()
    // Drafts are looked up once, on the first composition.
    var items by remember { mutableStateOf<List<RecoverableDraft>?>(null) }
    if (items == null) {
        // When an earlier host instance already made the offer, this one never calls the service.
        val forgotten = if (offeredThisSession) {
            emptyList()
        } else {
            // A failing lookup must not crash the main window: recovery is
            // skipped, the app still starts.
            runCatching { service.find() }.getOrDefault(emptyList<RecoverableDraft>())
        }
        // The result is stored even when it is empty, so recompositions skip the lookup block.
        items = forgotten
        // Without a company the offer is not yet counted as made for this session.
        if (service.hasCompany()) {
            // The flag is set only once a company exists. A host instance created later still
            // looks again if none existed before, but this instance never does, because items is
            // already non-null.
            offeredThisSession = true
        }
    }
    // items is non-null past the block above, but it is typed nullable, so orEmpty is needed.
    val found = items.orEmpty()
    if (found.isEmpty()) {
        return
    }
    // Restore opens only found.first(); the whole list then goes to service.dismiss(), as with
    // Later. Only Discard passes the drafts to service.discard. State is cleared before
    // navigating, and nothing is pushed when no route is found.
    CrashRecoveryDialog(
        drafts = found,
        onRestore = {
            val newest = found.first()
            items = emptyList()
            service.dismiss()
            routeForDraft(newest)?.let { navigator.push(it) }
        },
        onDiscard = {
            service.discard(found)
            items = emptyList()
        },
        onLater = {
            items = emptyList()
            service.dismiss()
        },
    )
}

/** Routes a draft to the editor for its type. */
fun routeForDraft(d: RecoverableDraft): Route? =
    if (d.source == "SALES") {
        // SALES drafts open the sales document editor with the draft's own id. The document type
        // is derived from target by salesTypeForRef.
        Route.SalesDocumentEditor(salesTypeForRef(d.target), d.id)
    } else {
        // Any other source is resolved from target alone; a null result makes the host push
        // nothing.
        routeForSymbol(d.target)
    }

/**
 * Shows either the draft list modal or, while confirmDiscard is set, only the confirmation in its
 * place. Closing the modal other than by a button counts as Later.
 */
@Composable
fun CrashRecoveryDialog(
    drafts: List<RecoverableDraft>,
    onRestore: () -> Unit,
    onDiscard: () -> Unit,
    onLater: () -> Unit,
) {
    val colors = RdTheme.colors
    val type = RdTheme.typography
    var confirmDiscard by remember { mutableStateOf(false) }
    // Discarding all unsaved work is irrecoverable, so it is confirmed first.
    if (confirmDiscard) {
        // For one draft the message is singular; for three it reads "Die 3 nicht gespeicherten
        // Entwürfe werden endgültig gelöscht."
        ConfirmDialog(
            title = "Entwürfe verwerfen?",
            message = if (drafts.size == 1) {
                "Der nicht gespeicherte Entwurf wird endgültig gelöscht."
            } else {
                "Die ${drafts.size} nicht gespeicherten Entwürfe werden endgültig gelöscht."
            },
            confirmLabel = "Endgültig verwerfen",
            onConfirm = {
                confirmDiscard = false
                onDiscard()
            },
            onDismiss = { confirmDiscard = false },
        )
        // Returning here keeps the modal out of composition while confirming, so only one overlay
        // shows. Cancelling clears the flag and brings the list back.
        return
    }
    // Modal's onDismiss maps to onLater, so the drafts are dismissed rather than discarded.
    Modal(onDismiss = onLater, width = 460.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .background(colors.toneAmberBg, RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon("restore", size = 22.dp, tint = colors.toneAmberFg)
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    BasicText(
                        "Nicht gespeicherte Entwürfe gefunden",
                        style =
                            type.sectionTitle.copy(
                                color = colors.ink,
                                fontWeight = FontWeight.SemiBold,
                            ),
                    )
                    BasicText(
                        "JalleTix wurde zuletzt nicht regulär beendet. " +
                            "Diese Entwürfe wurden automatisch gesichert und können wiederhergestellt werden.",
                        style = type.body.copy(color = colors.text2),
                    )
                }
            }
            // The list is capped at 240 dp and scrolls inside that cap, so a long list cannot push
            // the buttons out of the modal.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 240.dp)
                    .border(
                        BorderStroke(1.dp, colors.borderCard),
                        RoundedCornerShape(10.dp),
                    )
                    .verticalScroll(rememberScrollState()),
            ) {
                drafts.forEachIndexed { index, draft ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon("description", size = 18.dp, tint = colors.text2)
                        // The weighted column takes the remaining width, keeping the timestamp at
                        // the right edge.
                        Column(modifier = Modifier.weight(1f)) {
                            BasicText(
                                draft.title,
                                style =
                                    type.body.copy(
                                        color = colors.ink,
                                        fontWeight = FontWeight.Medium,
                                    ),
                            )
                            // Drafts without a subtitle show only their title.
                            draft.subtitle?.let {
                                BasicText(it, style = type.small.copy(color = colors.muted))
                            }
                        }
                        BasicText(
                            draft.updatedAt.germanDateTime(),
                            style = type.small.copy(color = colors.textFaint),
                        )
                    }
                    // Dividers go only between rows. With 3 drafts, lastIndex is 2, so dividers
                    // follow indices 0 and 1 and none follows the last row.
                    if (index < drafts.lastIndex) {
                        Box(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .height(1.dp)
                                    .background(colors.borderRow),
                        )
                    }
                }
            }
            // The buttons are packed at the end edge, 8 dp apart.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                // This only raises the flag; onDiscard runs after the user confirms.
                SecondaryButton("Verwerfen…", onClick = { confirmDiscard = true })
                PrimaryButton("Wiederherstellen", onClick = onRestore, icon = "restore")
            }
        }
    }
}
