/*
 * Keeps number sequences, text templates and PDF layout settings as one editable state for the
 * settings screen. `reload` reads sequences, templates and profile values from the two services
 * and turns them into drafts that hold the current and saved values side by side. Edits change
 * only these drafts. The save methods send a draft to the service: on success they reload so the
 * view shows stored values, and on failure they only set an error or feedback. PDF template and
 * brand colour skip the draft step and are written to the company profile at once.
 */
package de.jalletix.app.screens.settings

import androidx.lifecycle.ViewModel
import de.jalletix.core.error.Outcome
import de.jalletix.data.Text_template
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.settings.CompanyProfileService
import de.jalletix.domain.settings.NumberingSettingsService
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Editorlogik für Nummernkreise, Textvorlagen und PDF-Layout.
 */
class NumberingSectionViewModel(
    private val service: NumberingSettingsService,
    private val profile: CompanyProfileService,
) : ViewModel() {

    /**
     * Every change goes through `update` with `copy`, so observers always receive a whole new
     * `NumberingState` and never a partly changed one.
     */
    private val _state = MutableStateFlow(NumberingState())
    val state: StateFlow<NumberingState> = _state.asStateFlow()

    init { reload() }

    /** Liest alles frisch aus dem Stamm und behält die Kategorie sowie, wenn noch vorhanden, die Auswahl. */
    fun reload(feedback: SettingsFeedback? = null) {
        // Without a company nothing is loaded, and the previous state, including any feedback
        // passed in, stays as it was.
        if (!service.hasCompany) return
        // `savedPattern` and `savedReset` start equal to the stored values, so later edits can be
        // compared against them; any old `error` is dropped.
        val sequences = service.sequences().map { row ->
            SequenceDraft(
                docType = row.docType, label = row.label, pattern = row.pattern,
                resetYearly = row.resetYearly, savedPattern = row.pattern,
                savedReset = row.resetYearly, error = null, nextNumber = row.nextNumber,
            )
        }
        val templates = loadTemplates()
        // The old selection survives only if a template with that id still exists and has the
        // current kind. Otherwise the first template of that kind is chosen, or null if there is
        // none.
        _state.update { s ->
            val keep = s.selectedTemplateId?.takeIf { id -> templates.any { it.id == id && it.kind == s.kind } }
            // Ist das Profil nicht lesbar, gilt die Vorlage MODERN und keine Markenfarbe.
            val template = runCatching { profile.load().pdfTemplate }.getOrDefault("MODERN")
            // A failing colour lookup yields null, meaning no brand colour.
            val accent = runCatching { profile.pdfAccentColor() }.getOrNull()
            s.copy(
                sequences = sequences, pdfTemplate = template, pdfAccent = accent,
                templates = templates,
                selectedTemplateId = keep ?: templates.firstOrNull { it.kind == s.kind }?.id,
                feedback = feedback,
            )
        }
    }

    private fun loadTemplates(): List<TemplateDraft> =
        service.templates().map { it.toDraft() }

    /**
     * The name and body are copied into the saved fields as well; these are the baseline for
     * unsaved changes.
     */
    private fun Text_template.toDraft(): TemplateDraft =
        TemplateDraft(
            id = id, kind = kind, name = name, body = body,
            isDefault = is_default, savedName = name, savedBody = body,
        )

    // ── Nummernkreise ────────────────────────────────────────────────────────────────────

    /** Übernimmt Muster/Zurücksetzung in die Ansicht; die Prüfung übernimmt der Dienst. */
    fun editPattern(type: NumberSequenceDocType, pattern: String? = null, reset: Boolean? = null) {
        // Only the row of the given type changes. A null argument keeps the current value, so
        // `editPattern(type, reset = true)` leaves the pattern as it was. Validation runs on every
        // edit and its result lands in `error`.
        _state.update { s ->
            s.copy(
                sequences = s.sequences.map { row ->
                    if (row.docType != type) return@map row
                    val next = pattern ?: row.pattern
                    val resetYearly = reset ?: row.resetYearly
                    row.copy(
                        pattern = next,
                        resetYearly = resetYearly,
                        error = service.validate(next, resetYearly),
                    )
                },
                feedback = null,
            )
        }
    }

    fun saveSequence(type: NumberSequenceDocType) {
        // Sends the draft even when `error` is set, because the service checks it again; an
        // unknown type returns silently.
        val draft = _state.value.sequences.firstOrNull { it.docType == type } ?: return
        when (val result = service.update(type, draft.pattern, draft.resetYearly)) {
            is Outcome.Success -> reload(SettingsFeedback("Nummernkreis „${draft.label}“ gespeichert."))
            is Outcome.Failure ->
                _state.update { s ->
                    s.copy(sequences = s.sequences.map {
                        // On failure only this row gets the error, and the draft stays so the user
                        // can correct it.
                        if (it.docType == type) it.copy(error = result.error.why) else it
                    })
                }
        }
    }

    /** Zeigt, wie die nächste Nummer aussähe; bei fehlerhaftem Muster leer. */
    fun preview(d: SequenceDraft): String {
        // Uses the current year and the row's `nextNumber`. Any exception from the preview is
        // turned into an empty string.
        if (d.error != null) return ""
        return runCatching {
            NumberingSettingsService.preview(d.pattern, LocalDate.now().year, d.nextNumber)
        }.getOrDefault("")
    }

    // ── PDF-Layout ───────────────────────────────────────────────────────────────────────

    /** Speichert die Markenfarbe direkt. `null` nimmt sie zurück, damit wieder die Farbe der Vorlage gilt. */
    fun setPdfAccent(hex: String?) {
        when (val result = profile.setPdfAccentColor(hex)) {
            is Outcome.Success -> _state.update {
                // The view shows the colour in upper case using `Locale.ROOT`, so "#a1b2c3"
                // becomes "#A1B2C3" whatever the device locale.
                it.copy(
                    pdfAccent = hex?.uppercase(Locale.ROOT),
                    feedback = SettingsFeedback(
                        if (hex == null) "Es gilt wieder die Farbe der Vorlage." else "Markenfarbe übernommen.",
                    ),
                )
            }
            is Outcome.Failure -> _state.update { it.copy(feedback = result.error.asFeedback()) }
        }
    }

    /** Speichert die PDF-Vorlage direkt im Firmenprofil. */
    fun setPdfTemplate(v: String) {
        // Loads the profile and saves a copy with only `pdfTemplate` changed, so all other fields
        // are written back as loaded. Unlike `reload`, a failing `load` is not caught here.
        val current = profile.load()
        when (val result = profile.save(current.copy(pdfTemplate = v))) {
            is Outcome.Success -> _state.update {
                it.copy(pdfTemplate = v, feedback = SettingsFeedback("PDF-Vorlage geändert."))
            }
            is Outcome.Failure -> _state.update { it.copy(feedback = result.error.asFeedback()) }
        }
    }

    // ── Textvorlagen ─────────────────────────────────────────────────────────────────────

    fun selectKind(kind: String) = _state.update { s ->
        s.copy(
            kind = kind,
            selectedTemplateId = s.templates.firstOrNull { it.kind == kind }?.id,
            feedback = null,
        )
    }

    /**
     * Neither the kind nor the existence of the id is checked.
     */
    fun selectTemplate(id: String) = _state.update { it.copy(selectedTemplateId = id, feedback = null) }

    /** Ändert eine Vorlage in der Ansicht, noch nicht im Stamm. */
    fun editTemplate(name: String? = null, body: String? = null) = _state.update { s ->
        s.copy(
            templates = s.templates.map {
                // Only the selected template changes. With no selection the list stays as it was,
                // apart from `feedback` being cleared.
                if (it.id == s.selectedTemplateId) it.copy(
                    name = name ?: it.name,
                    body = body ?: it.body,
                ) else it
            },
            feedback = null,
        )
    }

    /** Hängt einen Platzhalter an den Text an, bei Bedarf mit einem Leerzeichen davor, damit kein
     *  Wort zusammenläuft. */
    fun insertPlaceholder(placeholder: String) {
        val template = _state.value.selectedTemplate ?: return
        val body = template.body
        // Example: the body "Hallo" plus "X" gives "Hallo X", while "Hallo " or an empty body gets
        // "X" with no extra space.
        val addition = when {
            body.isEmpty() || body.endsWith(" ") || body.endsWith("\n") -> placeholder
            else -> " $placeholder"
        }
        // Going through `editTemplate` keeps the insertion unsaved until `saveTemplate` runs.
        editTemplate(body = body + addition)
    }

    fun saveTemplate() {
        val template = _state.value.selectedTemplate ?: return
        // On success `reload` replaces every template draft with the stored values, so unsaved
        // edits to other templates are lost as well.
        when (val result = service.saveTemplate(template.id, template.name, template.body)) {
            is Outcome.Success -> reload(SettingsFeedback("Textvorlage gespeichert."))
            is Outcome.Failure -> _state.update { it.copy(feedback = result.error.asFeedback()) }
        }
    }

    fun makeDefault() {
        val template = _state.value.selectedTemplate ?: return
        // The reload refreshes the `isDefault` flags of all templates.
        service.makeDefault(template.id)
        reload(SettingsFeedback("„${template.name}“ ist jetzt die Standardvorlage."))
    }

    fun addTemplate() {
        // The new template takes the current kind and an empty body. It is selected after
        // `reload`, once its id is in the refreshed list.
        val newId = service.addTemplate(_state.value.kind, "Neue Vorlage", "")
        reload()
        _state.update { it.copy(selectedTemplateId = newId) }
    }

    fun deleteTemplate() {
        val template = _state.value.selectedTemplate ?: return
        when (val result = service.deleteTemplate(template.id)) {
            is Outcome.Success -> {
                // Clearing the selection first makes `reload` fall back to the first template of
                // the current kind.
                _state.update { it.copy(selectedTemplateId = null) }
                reload(SettingsFeedback("Textvorlage gelöscht."))
            }
            is Outcome.Failure -> _state.update { it.copy(feedback = result.error.asFeedback()) }
        }
    }
}
