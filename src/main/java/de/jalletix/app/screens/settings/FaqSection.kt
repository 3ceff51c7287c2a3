/*
 * Builds the FAQ part of the settings screen: an accordion of questions with collapsible answers,
 * followed by a card that opens the online manual. The private builder produces the question and
 * answer list and picks variant wording from AppInfo.isAppStore(). FaqSection builds that list
 * once, together with a state list of open indices. Tapping a row adds or removes its index, which
 * updates that row's chevron and animated answer. The second card's button calls openManual, which
 * hands the manual address built from AppLinks.WEBSITE to AppLinks.open.
 */
package de.jalletix.app.screens.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jalletix.app.about.AppLinks
import de.jalletix.domain.AppInfo
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme

// --- Häufige Fragen -----------------------------------------------------
//
// Einige Antworten unterscheiden sich je nachdem, ob die App aus dem
// App Store stammt oder mit Lizenzschlüssel genutzt wird.
private fun faqs(appStore: Boolean = AppInfo.isAppStore()): List<Faq> = buildList {
    // The order of the add calls is the display order and also the index used as the open key.
    // Whichever entry comes first is the one shown expanded at start.
    add(Faq(
        "Warum kostet JalleTix einmalig und nicht jeden Monat?",
        "JalleTix läuft vollständig auf Ihrem Computer. Ihre Rechnungen, " +
            "Belege und Buchungen liegen bei Ihnen – nicht auf unseren Servern. " +
            "Dadurch entstehen uns pro Nutzer keine laufenden Kosten, und wir " +
            "müssen Ihnen auch keine monatliche Gebühr berechnen. Sie kaufen " +
            "JalleTix einmal und nutzen es ohne Abo.",
    ))
    add(Faq(
        "Warum gibt es keine automatische Verbindung zu meiner Bank?",
        "Eine Live-Verbindung zum Bankkonto (PSD2/FinTS) ist nur über " +
            "zugelassene Kontoinformationsdienste möglich. Diese berechnen pro " +
            "Nutzer und Monat Gebühren – das würde JalleTix zwangsläufig " +
            "zum Abo machen. Stattdessen laden Sie den Kontoauszug im Online-" +
            "Banking als CSV, CAMT.053 oder MT940 herunter und importieren ihn " +
            "unter Banking › Kontoauszug importieren. Das Zuordnen zu " +
            "Rechnungen und Belegen schlägt JalleTix danach automatisch vor.",
    ))
    // The next answer refers back to this one with "siehe oben", so the cloud-backup entry has to
    // stay before the sync entry.
    add(Faq(
        "Wie sichere ich meine Daten in iCloud, Google Drive oder OneDrive?",
        "Unter Einstellungen › Datensicherung › Zielordner wählen Sie einen " +
            "Ordner in Ihrem iCloud Drive, Google Drive oder OneDrive (der " +
            "Ordner muss auf diesem Computer synchronisiert sein). JalleTix " +
            "legt seine verschlüsselten Sicherungen dort ab, und der Cloud-" +
            "Dienst lädt sie automatisch hoch. Wichtig: Verschieben Sie nicht " +
            "den Datenordner von JalleTix selbst in die Cloud – ein " +
            "gleichzeitiger Abgleich kann die Datenbank beschädigen. Gesichert " +
            "wird immer über die Datensicherung.",
    ))
    add(Faq(
        "Werden meine Daten zwischen zwei Computern synchronisiert?",
        "Nein, eine Live-Synchronisierung gibt es nicht – JalleTix " +
            "arbeitet bewusst lokal. Um auf einem anderen Computer weiterzuarbeiten, " +
            "erstellen Sie eine Datensicherung und spielen sie dort über " +
            "„Sicherung wiederherstellen“ ein. Über einen Cloud-Ordner (siehe " +
            "oben) steht die Sicherung auf dem zweiten Computer sofort bereit. " +
            "Arbeiten Sie nicht gleichzeitig auf beiden Computern an derselben Firma.",
    ))
    // Only the answer text depends on appStore; the question is the same in both variants, so the
    // list length and every index stay the same either way.
    add(Faq(
        "Auf wie vielen Computern darf ich JalleTix nutzen?",
        if (appStore)
            "Die Vollversion gilt auf allen Macs, auf denen Sie mit Ihrer " +
                "Apple-ID angemeldet sind. Auf einem weiteren Mac laden Sie " +
                "JalleTix aus dem App Store und wählen unter Einstellungen " +
                "› Lizenz „Käufe wiederherstellen“. Haben Sie einen " +
                "Lizenzschlüssel von der Website, gilt dessen Gerätegrenze."
            else
                "Eine Lizenz gilt für 2 Computer. Wechseln Sie den Computer, " +
                    "deaktivieren Sie den alten unter Einstellungen › Lizenz – " +
                    "oder entfernen Sie ihn später im Geräteportal, falls er " +
                    "nicht mehr startet.",
    ))
    // The "\\" escapes produce a single backslash in the shown Windows path. The if expression
    // after the dash supplies only the closing clause, so both variants share the opening
    // sentences.
    add(Faq(
        "Wo liegen meine Daten und wie sicher sind sie?",
        "Alle Daten liegen verschlüsselt auf Ihrem Computer (Mac: " +
            "~/Library/Application Support/JalleTix, Windows: " +
            "%APPDATA%\\JalleTix). Der Schlüssel liegt im Schlüsselbund bzw. " +
            "in der Windows-Anmeldeinformationsverwaltung. Es gibt kein Konto " +
            "und keine Cloud-Pflicht – " +
            if (appStore)
                "ins Internet geht JalleTix nur für den Kauf und die " +
                    "Wiederherstellung über den App Store sowie für das, was Sie " +
                    "selbst auslösen (z. B. E-Mail-Versand über Ihren Server)."
            else
                "ins Internet geht JalleTix nur für die Lizenzprüfung und " +
                    "die Suche nach neuen Versionen.",
    ))
    // The shared text ends with a space before the if, so the chosen variant starts a new sentence
    // instead of running into "Kopie.".
    add(Faq(
        "Gehen meine Daten bei einem Update verloren?",
        "Nein. Ein Update ersetzt nur das Programm, Ihre Daten und Ihre Lizenz " +
            "bleiben erhalten. Muss eine neue Version die Datenbank umstellen, " +
            "sichert sie vorher automatisch eine Kopie. " +
            if (appStore)
                "Updates erhalten Sie automatisch über den App Store."
            else
                "JalleTix weist Sie beim Start auf neue Versionen hin; über " +
                    "Hilfe › Nach Updates suchen können Sie jederzeit selbst nachsehen.",
    ))
    // The 14-day and 30-invoice figures are only display text here; nothing in this function
    // checks or computes them.
    add(Faq(
        "Was passiert nach der Testphase?",
        "Sie können JalleTix 14 Tage lang oder bis zur 30. Rechnung " +
            "vollständig testen. Auch ohne Lizenz können Sie danach alle Daten " +
            "jederzeit öffnen, ansehen, exportieren und sichern sowie " +
            "Gutschriften, Stornos und Mahnungen zu bestehenden Rechnungen " +
            "erstellen. " +
            if (appStore)
                "Für neue Rechnungen schalten Sie die Vollversion unter " +
                    "Einstellungen › Lizenz frei (Einmalkauf über den App Store)."
            else
                "Für neue Rechnungen geben Sie Ihren Lizenzschlüssel unter " +
                    "Einstellungen › Lizenz ein.",
    ))
    add(Faq(
        "Kann ich E-Rechnungen (XRechnung, ZUGFeRD) erstellen?",
        "Ja. Pro Rechnung wählen Sie das Format PDF, XRechnung oder ZUGFeRD. " +
            "JalleTix prüft die Pflichtangaben vor dem Finalisieren.",
    ))
    add(Faq(
        "Wie bekommt mein Steuerberater die Daten?",
        "Über Buchhaltung › DATEV-Export erstellen Sie eine Exportdatei, die " +
            "Ihr Steuerberater direkt in DATEV einlesen kann. Die " +
            "Umsatzsteuer-Voranmeldung berechnet JalleTix aus Ihren " +
            "Buchungen; die direkte ELSTER-Übermittlung folgt in einer " +
            "späteren Version.",
    ))
    add(Faq(
        "Kann ich eine finalisierte Rechnung noch ändern?",
        "Nein, finalisierte Rechnungen bleiben unverändert, wie es die GoBD " +
            "verlangen. Änderungen erfassen Sie über eine Rechnungskorrektur " +
            "oder ein Storno – beides bleibt mit der Originalrechnung verknüpft. " +
            "JalleTix ersetzt keine Steuerberatung.",
    ))
}

/**
 * Renders the FAQ accordion and the manual link as two SettingsCard blocks. It keeps the
 * open-state list and the FAQ list in remember, so both survive recomposition while the section
 * stays in the composition.
 */
@Composable
fun FaqSection() {
    val colors = RdTheme.colors
    val type = RdTheme.typography

    // Indizes der aufgeklappten Fragen; die erste ist anfangs offen.
    val expanded = remember { mutableStateListOf(0) }
    // faqs() runs once per entry into the composition. The App Store check behind the answer
    // variants is therefore read only then, not on every recomposition.
    val items = remember { faqs() }
    SettingsCard("Häufige Fragen") {
        items.forEachIndexed { index, faq ->
            val open = index in expanded
            Column(
                Modifier.fillMaxWidth()
                    .rdClickable({
                        // Because an index is removed when open and added only when closed, each
                        // index appears at most once. For example, with expanded = [0], tapping
                        // the fourth question gives [0, 3]; tapping the first then gives [3].
                        // Several answers can be open at the same time.
                        if (open) expanded.remove(index) else expanded.add(index)
                    }, shape = RoundedCornerShape(6.dp))
                    .padding(horizontal = 18.dp, vertical = 12.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the question all width left after the icon, so long
                    // questions wrap and the chevron stays at the right edge.
                    BasicText(
                        faq.question, Modifier.weight(1f),
                        type.body.copy(color = colors.ink, fontWeight = FontWeight.Medium),
                    )
                    // The icon name follows the same open flag as the answer, so the arrow and the
                    // answer's visibility always switch together.
                    Icon(
                        if (open) "expand_less" else "expand_more",
                        size = 20.dp, tint = colors.muted,
                    )
                }
                // The answer is animated in and out of the layout, not just hidden, so a closed
                // answer takes no vertical space.
                AnimatedVisibility(open) {
                    BasicText(
                        faq.answer, Modifier.padding(top = 8.dp),
                        type.small.copy(color = colors.text2),
                    )
                }
            }
            // Dividers are drawn only between entries. With the eleven entries built above,
            // lastIndex is 10, so dividers follow indices 0 through 9 and none follows the last
            // question.
            if (index < items.lastIndex) {
                // The horizontal padding insets the 1 dp line to the rows' 18 dp text margin
                // instead of running edge to edge.
                Box(Modifier.fillMaxWidth().padding(horizontal = 18.dp)
                    .height(1.dp).background(colors.borderDivider))
            }
        }
    }

    SettingsCard("Weitere Hilfe") {
        val colors = RdTheme.colors
        val type = RdTheme.typography
        // The padding and spacing match the FAQ rows' 18 dp inset, so the two cards line up.
        Row(Modifier.padding(18.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The weighted column takes the free width and pushes the button group to the right
            // end of the row.
            Column(Modifier.weight(1f)) {
                BasicText("Handbuch öffnen", style = type.body.copy(
                    color = colors.ink, fontWeight = FontWeight.Medium))
                BasicText("Alle Funktionen Schritt für Schritt – öffnet sich im Browser.",
                    style = type.small.copy(color = colors.muted))
            }
            // rdClickable comes before padding, so the padded area belongs to the tap target and
            // the rounded shape frames the whole button, not just the icon and label.
            Row(Modifier.then(
                    Modifier.rdClickable({ openManual() }, shape = RoundedCornerShape(6.dp))
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon("menu_book", size = 15.dp, tint = colors.muted)
                // The spacer keeps a fixed 4 dp gap between the book icon and the label.
                Spacer(Modifier.width(4.dp))
                BasicText("Öffnen", style = type.small.copy(color = colors.text2))
            }
        }
    }
}

/** Opens the online manual in the browser. */
private fun openManual() = AppLinks.open("${AppLinks.WEBSITE}/handbuch")
