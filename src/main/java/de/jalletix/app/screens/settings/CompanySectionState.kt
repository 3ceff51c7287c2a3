package de.jalletix.app.screens.settings

import de.jalletix.domain.settings.CompanyProfile

/** State of the company section: saved profile, edited draft, field errors and feedback. */
data class CompanySectionState(
    val saved: CompanyProfile? = null,
    val draft: CompanyProfile? = null,
    val errors: Map<String, String> = emptyMap(),
    val feedback: SettingsFeedback? = null,
    val logoVersion: Int = 0,
) {
    /**
     * No draft means nothing is being edited, and a draft equal to the saved profile counts as
     * unchanged.
     */
    val dirty: Boolean get() = draft != null && draft != saved
}
