package de.jalletix.app.screens.company

import de.jalletix.registry.Registered_company

// ── UI-State ────────────────────────────────────────────────────────────────

data class CompanySwitcherUiState(
    val companies: List<Registered_company> = emptyList(),
    val currentCompanyId: String? = null,
    // company.id → Untertitel der Firma.
    val subtitles: Map<String, String> = emptyMap(),
    // company.id → Logo der Firma.
    val logos: Map<String, String> = emptyMap(),
)
