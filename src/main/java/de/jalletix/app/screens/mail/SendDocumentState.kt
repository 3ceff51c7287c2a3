package de.jalletix.app.screens.mail

import de.jalletix.core.error.AppError
import de.jalletix.domain.mail.MailApp
import de.jalletix.domain.mail.SendDraft

/** UI-Zustand des Versanddialogs. */
data class SendDocumentState(
    /** Aktuelle Dokument-Id. */
    val documentId: String? = null,
    /** Entwurf wird geladen. */
    val loading: Boolean = true,
    /** Fehler beim Laden des Entwurfs. */
    val loadError: AppError? = null,
    /** Geladener Entwurf. */
    val draft: SendDraft? = null,
    /** Empfänger. */
    val to: String = "",
    /** Betreff. */
    val subject: String = "",
    /** Nachricht. */
    val body: String = "",
    /** Direktversand ist möglich. */
    val canSendDirect: Boolean = false,
    /** Problem mit dem Mailkonto. */
    val accountProblem: AppError? = null,
    /** Hinweis zum Entwurf. */
    val warning: String? = null,
    /** Verfügbare E-Mail-Apps. */
    val apps: List<MailApp> = emptyList(),
    /** Fehlermeldung des Empfängerfelds. */
    val toError: String? = null,
    /** Ein Versand läuft. */
    val busy: Boolean = false,
    /** Fehler aus dem letzten Versuch. */
    val error: AppError? = null,
    /** Ergebnis des Versands, wenn etwas ausgelöst wurde. */
    val result: SendResult? = null,
    /** Anzahl gesendeter Nachrichten. */
    val sentCount: Int = 0,
)
