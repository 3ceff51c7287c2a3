/*
 * Shows the license prompt that appears once the trial has ended. It takes a view model from Koin,
 * collects its state flow and draws everything from that one state snapshot, so what is shown
 * changes only through the view model. Key edits, activation, buying, restoring and opening the
 * key field are passed to the view model as method references. The caller only hears of two
 * events: activation through onActivated and closing through onDismiss. The distribution channel,
 * read on each composition, chooses between the store buttons and the direct buy button, and two
 * private helpers draw a benefit row and the optional logo.
 */
package de.jalletix.app.screens.licensing

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.domain.AppInfo
import de.jalletix.ui.components.Modal
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.components.Spinner
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme
import org.jetbrains.skia.Image as SkiaImage
import org.koin.compose.viewmodel.koinViewModel

/**
 * Dialog, der nach Ende der Testphase zur Lizenzierung auffordert — **eine**
 * Komponente für beide Vertriebskanäle (`AppInfo.isAppStore()`):
 *
 * – **App Store:** Kauf und Wiederherstellung direkt im Store. Darunter ein
 *   nachrangiger, einklappbarer "Ich habe bereits einen Schlüssel"-Pfad für
 *   bereits gekaufte Lizenzen.
 * – **Direkt:** Primär "Lizenz kaufen"; der Schlüssel-Pfad ist sekundär und
 *   zunächst eingefahren ("Ich habe bereits einen Schlüssel").
 *
 * Schlüsselfeld/Aktivieren bleiben in beiden Fällen als Weg für bereits
 * gekaufte Lizenzen erreichbar. Nach erfolgreicher Aktivierung zeigt der
 * Dialog eine Bestätigung.
 */
@Composable
fun LicenseRequiredDialog(onDismiss: () -> Unit, onActivated: () -> Unit) {
    // The view model comes from Koin instead of being created here, so the dialog only reads its
    // state and calls its methods.
    val vm: LicensePromptViewModel = koinViewModel()
    // Every field used below (busy, storeBusy, activated, keyOpen, keyInput, error, info, reason,
    // price) comes from this single collected value, so the view model is the only source of
    // change.
    val state by vm.state.collectAsState()
    val colors = RdTheme.colors
    val type = RdTheme.typography

    // Keyed on Unit, so reset runs once each time the dialog enters composition and not again on
    // later recompositions.
    LaunchedEffect(Unit) { vm.reset() }
    // Keyed on the activated flag, the effect restarts whenever that flag changes and calls
    // onActivated only when it is true, so the callback fires once per switch to true and not on
    // every recomposition.
    LaunchedEffect(state.activated) { if (state.activated) onActivated() }

    val isAppStore = AppInfo.isAppStore()

    // Closing through the modal is ignored while an activation (busy) or a store operation
    // (storeBusy) is running, so the dialog cannot close in the middle of either; the "Später"
    // link uses the same check.
    Modal(
        onDismiss = { if (!state.busy && !state.storeBusy) onDismiss() },
        width = 460.dp,
    ) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // ── Hero: App-Logo (kompakt) ───────────────────────────────
            Box(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Brush.verticalGradient(listOf(colors.subtle, colors.surface)))
                    .padding(top = 22.dp, bottom = 14.dp),
                contentAlignment = Alignment.Center,
            ) { AppLogo() }

            when {
                // Once activated is true, this confirmation replaces the whole prompt, including
                // the key field and the buy buttons.
                state.activated -> {
                    // ── Lizenz aktiviert: Bestätigung ──────────────────
                    Icon("verified", size = 28.dp, tint = colors.okIcon)
                    BasicText(
                        "Lizenz aktiviert",
                        Modifier.padding(top = 6.dp),
                        style = type.editorTitle.copy(color = colors.ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold),
                    )
                    BasicText(
                        "Vielen Dank für Ihren Kauf! JalleTix ist jetzt vollständig freigeschaltet.",
                        Modifier.padding(top = 8.dp),
                        style = type.body.copy(color = colors.text2, textAlign = TextAlign.Center),
                    )
                    Row(Modifier.fillMaxWidth().padding(top = 18.dp), horizontalArrangement = Arrangement.End) {
                        // Calls onDismiss directly, without the busy check that the modal and the
                        // "Später" link use.
                        PrimaryButton(label = "Weiter", onClick = onDismiss)
                    }
                }

                else -> {
                    // ── Hinweis (für beide Distributionen gleich)
                    BasicText(
                        "Testphase beendet",
                        style = type.editorTitle.copy(color = colors.ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold),
                    )
                    // The text under the fixed heading comes from state.reason, so the view model
                    // decides why the prompt is shown.
                    BasicText(
                        state.reason,
                        Modifier.padding(top = 6.dp),
                        style = type.body.copy(color = colors.text2, textAlign = TextAlign.Center),
                    )
                    Column(
                        Modifier.fillMaxWidth().padding(top = 16.dp)
                            .background(colors.subtle, RoundedCornerShape(10.dp))
                            .padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Benefit("lock_open", "Neue Rechnungen, Angebote und Aufträge finalisieren")
                        // Only this benefit differs by channel: the direct channel also names the
                        // limit of two computers.
                        Benefit("payments", if (isAppStore) "Einmal kaufen – kein Abo" else "Einmal kaufen – kein Abo, für 2 Computer")
                        Benefit("shield", "Ihre Daten bleiben weiterhin lokal auf diesem Computer")
                    }
                    BasicText(
                        "Auch ohne Lizenz bleiben alle Daten zugänglich: ansehen, exportieren, sichern sowie Gutschriften, Stornos und Mahnungen zu bestehenden Rechnungen.",
                        Modifier.padding(top = 12.dp),
                        style = type.small.copy(color = colors.muted, textAlign = TextAlign.Center),
                    )

                    // ── Einklappbare Schlüsseleingabe ───────────────────
                    AnimatedVisibility(state.keyOpen) {
                        // Shown only while keyOpen is true; AnimatedVisibility animates the zone
                        // as it opens and closes.
                        Column(Modifier.fillMaxWidth().padding(top = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            BasicText("Lizenzschlüssel", style = type.small.copy(color = colors.text2))
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Each keystroke goes to vm::editKey and comes back through
                                // state.keyInput, so the field shows only what the view model has
                                // stored. The field is locked during an activation.
                                RdTextField(
                                    value = state.keyInput,
                                    onValueChange = vm::editKey,
                                    placeholder = "RD-XXXXX-XXXXX-XXXXX-XXXXX",
                                    modifier = Modifier.weight(1f),
                                    enabled = !state.busy,
                                )
                                // The spinner appears next to the field only while busy, at the
                                // same time as the field and the button are disabled.
                                if (state.busy) Spinner(size = 18.dp)
                                // Stays disabled for blank input and during a running activation,
                                // so activate is never triggered with an empty key or twice at
                                // once.
                                PrimaryButton("Aktivieren", onClick = vm::activate, enabled = !state.busy && state.keyInput.isNotBlank())
                            }
                            // When the key zone is open, state.error appears here. In the store
                            // channel with the zone closed, it appears below the buttons instead,
                            // so where an error appears depends on keyOpen.
                            state.error?.let { BasicText(it, style = type.small.copy(color = colors.toneRedFg)) }
                        }
                    }

                    // ── Kaufentscheidung ────────────────────────────────
                    Column(
                        Modifier.fillMaxWidth().padding(top = 18.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        if (isAppStore) {
                            // While storeBusy, the label becomes a waiting text. Otherwise
                            // StoreActions.buyLabel builds it from state.price. Both store buttons
                            // are disabled while either flag is set, so a purchase, a restore and
                            // an activation cannot be started at the same time.
                            PrimaryButton(
                                label = if (state.storeBusy) "Warte auf den App Store …" else StoreActions.buyLabel(state.price),
                                icon = "shopping_cart",
                                enabled = !state.storeBusy && !state.busy,
                                onClick = vm::buyFromStore,
                                modifier = Modifier.fillMaxWidth(),
                            )
                            // Same enabled rule as the buy button; vm::restoreFromStore handles
                            // the restore.
                            SecondaryButton(
                                label = "Käufe wiederherstellen",
                                icon = "restore",
                                enabled = !state.storeBusy && !state.busy,
                                onClick = vm::restoreFromStore,
                                modifier = Modifier.fillMaxWidth(),
                            )
                            // Info text from the view model, such as a store message; it is shown
                            // only in the store channel.
                            state.info?.let {
                                BasicText(it, style = type.small.copy(color = colors.text2, textAlign = TextAlign.Center))
                            }
                            if (!state.keyOpen) {
                                // A plain text link made clickable with rdClickable, so the key
                                // path stays visually below the store buttons. It is hidden once
                                // the key zone is open.
                                BasicText(
                                    "Ich habe bereits einen Schlüssel",
                                    Modifier.padding(top = 2.dp)
                                        .rdClickable(vm::openKey, shape = RoundedCornerShape(6.dp))
                                        .padding(horizontal = 10.dp, vertical = 4.dp),
                                    style = type.small.copy(color = colors.accent, fontWeight = FontWeight.Medium),
                                )
                            }
                        } else {
                            // Unlike the store buttons, this button has no enabled condition;
                            // vm::buy receives every click.
                            PrimaryButton(
                                label = "Lizenz kaufen",
                                icon = "shopping_cart",
                                onClick = vm::buy,
                                modifier = Modifier.fillMaxWidth(),
                            )
                            if (!state.keyOpen) {
                                // Shown only while the key zone is closed; vm::openKey sets
                                // keyOpen, which hides this button and opens the zone above.
                                SecondaryButton(
                                    label = "Ich habe bereits einen Schlüssel",
                                    icon = "key",
                                    onClick = vm::openKey,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                        }

                        // Store-Fehler außerhalb des Schlüsselfelds (Schlüssel-Fehler
                        // wird von der eingefahrenen Zone direkt darüber angezeigt).
                        if (isAppStore && !state.keyOpen) {
                            // Only in the store channel with the key zone closed; the other cases
                            // show the error inside the key zone at most.
                            state.error?.let { BasicText(it, style = type.small.copy(color = colors.toneRedFg, textAlign = TextAlign.Center)) }
                        }

                        // Same guard as the modal's onDismiss, so "Später" has no effect while
                        // busy or storeBusy is set.
                        BasicText(
                            "Später",
                            Modifier.padding(top = 4.dp)
                                .rdClickable(
                                    { if (!state.busy && !state.storeBusy) onDismiss() },
                                    shape = RoundedCornerShape(6.dp),
                                )
                                .padding(horizontal = 10.dp, vertical = 4.dp),
                            style = type.small.copy(color = colors.muted, fontWeight = FontWeight.Medium),
                        )
                    }
                }
            }
        }
    }
}

/**
 * One line of the benefits box: an accent icon of fixed size followed by the text, used three
 * times with the icon names given by the caller.
 */
@Composable
private fun Benefit(icon: String, text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, size = 17.dp, tint = RdTheme.colors.accent)
        BasicText(text, style = RdTheme.typography.small.copy(color = RdTheme.colors.ink))
    }
}

/** Kompaktes App-Logo aus den Ressourcen; fehlt es, wird nichts angezeigt. */
@Composable
private fun AppLogo() {
    // remember keeps the decoded bitmap across recompositions, so the resource is read and decoded
    // only once each time the logo enters composition.
    val bmp = remember {
        // The resource is loaded through the thread's context class loader. A missing resource
        // gives null through the safe call, and any exception while loading or decoding is caught
        // by runCatching and also becomes null.
        runCatching { Thread.currentThread().contextClassLoader.getResourceAsStream("app-icon.png")?.use { SkiaImage.makeFromEncoded(it.readBytes()).toComposeImageBitmap() } }.getOrNull()
    }
    // With a null bitmap nothing is drawn, so the hero box shrinks to its own padding.
    if (bmp != null) Image(bmp, "JalleTix", Modifier.size(72.dp).clip(RoundedCornerShape(16.dp)))
}
