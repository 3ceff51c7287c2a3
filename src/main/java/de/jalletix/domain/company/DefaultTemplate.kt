package de.jalletix.domain.company

/** Standard-Textbaustein-Vorlage je Mandant. */
internal data class DefaultTemplate(val kind: String, val name: String, val body: String)
