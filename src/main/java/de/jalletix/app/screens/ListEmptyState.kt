package de.jalletix.app.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import de.jalletix.ui.components.EmptyState
import de.jalletix.ui.components.PrimaryButton

/**
 * Gemeinsamer Leerzustand der Listen-Screens (fachliche EmptyState).
 *  * `filtered = false` → echt leere Datenquelle (z. B. `source.isEmpty()`):
 * eine einladende Erst-Aktion per „{@code ctaLabel}".
 *  * `filtered = true` → die Quelle ist zwar nicht leer, aber eine aktive
 * Suche/ein aktiver Filter hat alle Zeilen ausgeblendet (z. B.
 * `filteredList.isEmpty()`): eine Hinweis-Meldung statt
 * „{@code ctaLabel}". So kollabiert die Liste nicht still — der Nutzer
 * erfährt, warum nichts sichtbar ist.
 */
@Composable
fun ListEmptyState(
    noun: String,                 // z.B. "Artikel", "Debitoren"
    ctaLabel: String,             // z.B. "Artikel hinzufügen"
    onCta: () -> Unit,
    filtered: Boolean = false,
    // Symbol für den Leerzustand ohne Filter.
    icon: String? = "inbox",
    modifier: Modifier = Modifier,
) {
    // The filtered branch ignores `icon` and always shows "search_off", with no button, since the
    // source already holds entries.
    if (filtered) {
        EmptyState(
            title = "Keine Treffer",
            body = "Passen Sie Suche oder Filter an, um $noun zu sehen.",
            icon = "search_off",
            modifier = modifier,
        )
    } else {
        EmptyState(
            title = "Noch keine $noun",
            body = "Mit „$ctaLabel“ legen Sie den ersten Eintrag an.",
            icon = icon ?: "inbox",
            modifier = modifier,
        ) {
            // Only the truly empty source offers the create action, so it never appears while a
            // filter merely hides existing rows.
            PrimaryButton(
                label = ctaLabel,
                onClick = onCta,
                icon = "add",
            )
        }
    }
}
