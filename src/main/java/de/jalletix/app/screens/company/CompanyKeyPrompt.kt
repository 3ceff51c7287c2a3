package de.jalletix.app.screens.company

import de.jalletix.domain.company.CompanyKeyUnavailableException

/**
 * Anlass für den Hinweis und der Versuch, es nach Behebung erneut zu
 * probieren.
 */
class CompanyKeyPrompt(
    val exception: CompanyKeyUnavailableException,
    val retry: () -> Unit,
)
