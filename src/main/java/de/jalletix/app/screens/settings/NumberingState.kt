package de.jalletix.app.screens.settings

import de.jalletix.domain.settings.NumberingSettingsService

/**
 * Einstellungen-UI-State (Nummernkreise, Positions-Vorlagen, PDF-Stil).
 *
 * - [kind]/[year]: Auswahl von Nummernkreis und Jahr.
 * - [sequences]: pro Kreis editierbarer Puffer.
 * - [templates]/[selectedTemplateId]: Positions-Vorlagen.
 * - [pdfTemplate]/[pdfAccent]: PDF-Stil für neue Belege.
 */
data class NumberingState(
    val sequences: List<SequenceDraft> = emptyList(),
    val pdfTemplate: String = "MODERN",
    val pdfAccent: String? = null,
    val kind: String = NumberingSettingsService.KINDS.first().first,
    val templates: List<TemplateDraft> = emptyList(),
    val selectedTemplateId: String? = null,
    val feedback: SettingsFeedback? = null,
    val year: Int = 2026,
) {
    /**
     * Matches only a template of the current kind, so switching kind yields null even while
     * selectedTemplateId still holds the old id.
     */
    val selectedTemplate: TemplateDraft?
        get() = templates.firstOrNull { it.id == selectedTemplateId && it.kind == kind }
}
