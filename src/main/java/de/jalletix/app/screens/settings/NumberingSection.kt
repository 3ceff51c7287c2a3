/*
 * Renders the settings cards for number sequences, the PDF template, letter paper and text
 * templates from one NumberingState snapshot, and sends every user action back to
 * NumberingSectionViewModel. NumberingSection resolves the view model through Koin and collects
 * its state flow, so each new state recomposes NumberingSectionBody. The body keeps no state of
 * its own: fields show values from the snapshot, and each edit only calls a view-model method, so
 * what appears on screen comes from the next state. The text-template card lists only templates of
 * the selected kind and edits state.selectedTemplate, and one feedback line follows all cards.
 */
package de.jalletix.app.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.jalletix.app.screens.settings.pdflayout.PdfLayoutEditorEntry
import de.jalletix.domain.settings.NumberingSettingsService
import de.jalletix.ui.components.FilterChip
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.components.RdToggle
import de.jalletix.ui.components.RdTone
import de.jalletix.ui.components.Tag
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import org.koin.compose.viewmodel.koinViewModel

/**
 * "Nummernkreise" + "PDF-Vorlage" + "Briefpapier" + "Textvorlagen".
 * They share one state source/view model here; each still keeps its own
 * [SettingsCard].
 */
@Composable
fun NumberingSection() {
    // koinViewModel looks up the instance tied to the current ViewModelStoreOwner, so
    // recomposition reuses the same view model instead of creating a new one.
    val vm = koinViewModel<NumberingSectionViewModel>()
    // The by-delegate reads the collected State, so any new emission from vm.state recomposes this
    // function and the body below.
    val state by vm.state.collectAsState()
    // The body gets both the snapshot and the view model as parameters, so it draws only from what
    // it is handed.
    NumberingSectionBody(state, vm)
}

/**
 * Stateless renderer: every field value comes from state and every callback is a call on vm.
 */
@Composable
fun NumberingSectionBody(state: NumberingState, vm: NumberingSectionViewModel) {
    val c = RdTheme.colors
    val t = RdTheme.typography

    // Nummernkreise — pattern field, preview, yearly reset and save wrap via FlowRow.
    SettingsCard("Nummernkreise") {
        // Builds one row per sequence, and only the final index is flagged last. With three
        // sequences, only i == 2 passes last = true.
        state.sequences.forEachIndexed { i, d ->
            SettingsRow(
                label = d.label,
                hint = "Platzhalter {JJJJ}, {JJ}, {####}",
                last = i == state.sequences.lastIndex,
                content = {
                    FlowRow(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        itemVerticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(
                            modifier = Modifier.width(210.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // Each keystroke goes to editPattern with this row's docType. The
                            // field shows d.pattern, so typed text appears only once the state
                            // carries it.
                            RdTextField(
                                value = d.pattern,
                                onValueChange = { vm.editPattern(d.docType, it) },
                                modifier = Modifier.fillMaxWidth(),
                            )
                            // The caption appears only while error is non-null. The same error
                            // also disables the save button further down.
                            d.error?.let {
                                BasicText(
                                    it,
                                    style = t.caption.copy(color = c.toneRedFg),
                                )
                            }
                        }
                        Column(modifier = Modifier.width(130.dp), verticalArrangement = Arrangement.Top) {
                            BasicText(
                                "Vorschau",
                                style = t.caption.copy(color = c.muted),
                            )
                            // The preview is recomputed through vm.preview on every recomposition
                            // of this row. A blank result shows a dash so the column never looks
                            // empty.
                            BasicText(
                                vm.preview(d).ifBlank { "–" },
                                style = t.mono.copy(color = c.ink),
                                maxLines = 1,
                            )
                        }
                        // The toggle uses the same editPattern entry point as the text field but
                        // passes only the named reset argument for this docType.
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The toggle gets the same text as its accessibility label.
                            RdToggle(checked = d.resetYearly, onCheckedChange = { vm.editPattern(d.docType, reset = it) }, label = "Jährlich neu")
                            BasicText("Jährlich neu", style = t.small.copy(color = c.text2), softWrap = false, maxLines = 1)
                        }
                        // Saving is possible only for a changed pattern without an error. An
                        // edited pattern that has an error, or an unchanged one, leaves the button
                        // disabled.
                        SettingsSecondary(
                            text = "Speichern",
                            onClick = { vm.saveSequence(d.docType) },
                            enabled = d.dirty && d.error == null,
                        )
                    }
                },
            )
        }
    }

    // "PDF-Vorlage" — template gallery, brand colour and the layout editor entry.
    SettingsCard("PDF-Vorlage") {
        BasicText(
            "Gilt für Rechnungen, Angebote, Lieferscheine und Mahnungen. Alle Vorlagen " +
                "folgen DIN 5008 (Fensterumschlag, Falzmarken) und zeigen Ihren eigenen Briefkopf.",
            style = t.small.copy(color = c.muted),
            modifier = Modifier.padding(start = 18.dp, top = 12.dp, end = 18.dp),
        )
        // The selection callback is a SetPdfTemplateAction object wrapping vm, not a lambda, and
        // the gallery gets the current accent together with the selected template.
        PdfTemplateGallery(
            selected = state.pdfTemplate,
            onSelect = SetPdfTemplateAction(vm),
            accent = state.pdfAccent,
        )
        // Reads and writes the same pdfAccent that the gallery receives above, so a colour change
        // reaches both once the state updates.
        BrandColorRow(current = state.pdfAccent, onChange = SetPdfAccentAction(vm))
        PdfLayoutEditorEntry()
    }

    // Briefpapier — its own standalone card.
    LetterpaperCard()

    // Textvorlagen — kind chips + template list next to the body editor.
    SettingsCard("Textvorlagen") {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FlowRow(
                // FlowRow so the kind chips wrap onto further rows when they
                // don't all fit side-by-side.
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each KINDS entry is split into kind and label. Exactly the chip whose kind
                // equals state.kind is drawn active.
                NumberingSettingsService.KINDS.forEach { (kind, label) ->
                    FilterChip(
                        text = label,
                        active = state.kind == kind,
                        onClick = { vm.selectKind(kind) },
                    )
                }
            }
        }
        // One-pixel-high box in the row border colour, used as a divider between the chips and the
        // list.
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(c.borderRow))
        // The list shows only templates of the active kind. Switching chips changes which
        // templates appear here.
        val kindTemplates = state.templates.filter { it.kind == state.kind }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier.width(250.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                kindTemplates.forEach { tpl ->
                    val selected = tpl.id == state.selectedTemplateId
                    // The background comes before rdClickable and padding, so the highlight and
                    // the click area share the 7 dp rounded shape and cover the padded row.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(if (selected) c.activeNav else Color.Transparent, RoundedCornerShape(7.dp))
                            .rdClickable(
                                shape = RoundedCornerShape(7.dp),
                                onClick = { vm.selectTemplate(tpl.id) },
                            )
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        BasicText(
                            tpl.savedName,
                            style = t.body.copy(color = c.ink, fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        // Only the template flagged isDefault gets the blue Standard tag.
                        if (tpl.isDefault) Tag("Standard", RdTone.Blue)
                    }
                }
                // The function reference passes addTemplate itself as the click handler, with no
                // arguments.
                SettingsSecondary(text = "Neue Vorlage", onClick = vm::addTemplate, icon = "add")
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                val currentTemplate = state.selectedTemplate
                // Without a selected template, a muted hint replaces the whole editor, including
                // the save and delete buttons.
                if (currentTemplate == null) {
                    BasicText("Keine Vorlage ausgewählt.", style = t.small.copy(color = c.muted))
                } else {
                    // Name and body edits call editTemplate with a single named argument, so each
                    // call carries only the field that changed.
                    RdTextField(
                        value = currentTemplate.name,
                        onValueChange = { vm.editTemplate(name = it) },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = "Name der Vorlage",
                    )
                    RdTextField(
                        value = currentTemplate.body,
                        onValueChange = { vm.editTemplate(body = it) },
                        singleLine = false,
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = "Text der Vorlage",
                        height = 120.dp,
                    )
                    BasicText("Platzhalter einfügen", style = t.caption.copy(color = c.muted))
                    FlowRow(
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Placeholder chips are never drawn active; a click passes the chip text
                        // unchanged to insertPlaceholder.
                        NumberingSettingsService.PLACEHOLDERS.forEach { ph ->
                            FilterChip(text = ph, active = false, onClick = { vm.insertPlaceholder(ph) })
                        }
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Saving is enabled only while the selected template has unsaved changes.
                        SettingsPrimary(
                            text = "Vorlage speichern",
                            onClick = vm::saveTemplate,
                            enabled = currentTemplate.dirty,
                        )
                        // The make-default button is hidden for the template that is already
                        // default, while delete stays shown for every selected template.
                        if (!currentTemplate.isDefault) {
                            SettingsSecondary(text = "Als Standard", onClick = vm::makeDefault)
                        }
                        SettingsSecondary(text = "Löschen", onClick = vm::deleteTemplate)
                    }
                }
            }
        }
    }
    // The feedback line sits after all cards and shows whatever state.feedback holds for any of
    // these sections.
    FeedbackLine(state.feedback)
}
