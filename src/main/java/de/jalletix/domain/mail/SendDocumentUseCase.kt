package de.jalletix.domain.mail

import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.core.ids.AppClock
import de.jalletix.core.money.Money
import de.jalletix.domain.audit.AuditLog
import de.jalletix.domain.audit.AuditOperation
import de.jalletix.domain.logging.Log
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.sales.RECEIVABLE_TYPES
import de.jalletix.domain.sales.SalesDocStatus
import de.jalletix.domain.sales.SalesDocument
import de.jalletix.domain.sales.SalesExportFormat
import de.jalletix.domain.sales.SalesExportUseCase
import de.jalletix.domain.sales.SalesRepository
import de.jalletix.domain.sales.titleWord
import de.jalletix.domain.sales.toInvoiceTypeCodeOrNull
import de.jalletix.domain.session.CompanySession
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Versendet einen finalisierten Beleg per E-Mail - direkt oder ueber das Mail-Programm.
 *
 * Die Fachlogik (E-Mail bauen, Anhang erzeugen, Versendet-Vermerk, Audit-Eintrag) laeuft im `domain`-
 * Layer. Die plattformspezifische Zustellung liegt hinter den Ports [MailTransport] / [MailAppLauncher].
 *
 * Leitplanke: Beim E-Mail-Versand wird NICHTS finalisiert - ein finalisiertes Dokument bleibt unveraendert.
 * Versendet wird nur ein finalisierter Beleg mit vorhandener Belegnummer.
 */
class SendDocumentUseCase(
    private val session: CompanySession,
    private val export: SalesExportUseCase,
    private val templates: EmailTemplateService,
    private val accounts: EmailAccountSource,
    private val transport: MailTransport,
    private val launcher: MailAppLauncher,
    private val clock: AppClock,
) {
    /**
     * Liest das Versandkonto direkt vor dem Nutzen.
     *
     * Ein Lesefehler des Schluesselbunds ist NICHT dasselbe wie "kein Konto eingerichtet": er wird als
     * eigener Fehler zurueckgegeben, mit konkreter Ursache und dem naechsten Schritt.
     */
    private fun readAccount(): Pair<ConfiguredEmailAccount?, AppError?> = try {
        accounts.configured() to null
    } catch (e: Exception) {
        keychainProblem(e)
    } catch (e: LinkageError) {
        // LinkageError is an Error, not an Exception, so it needs its own catch. A keychain
        // library that fails to load becomes a recoverable AppError here instead of ending the
        // app.
        keychainProblem(e)
    }

    private fun keychainProblem(e: Throwable): Pair<ConfiguredEmailAccount?, AppError?> {
        Log.warn(
            "Mail",
            "E-Mail-Konto konnte nicht aus dem Schlüsselbund gelesen werden (${e::class.simpleName})",
        )
        // Only MailPasswordUnavailableException selects the "not allowed" text. Every other cause
        // gets the "locked or unreachable" text. code always carries the simple class name.
        val denied = e is MailPasswordUnavailableException
        return null to AppError(
            what = "Das Passwort konnte nicht aus dem Schlüsselbund gelesen werden.",
            why = if (denied) {
                "JalleTix darf das E-Mail-Passwort nicht aus dem Schlüsselbund lesen."
            } else {
                "Der Schlüsselbund des Systems ist gesperrt oder nicht erreichbar."
            },
            action = if (denied) {
                "Bestätigen Sie die Abfrage des Schlüsselbunds mit „Immer erlauben“ und öffnen Sie den " +
                    "Dialog erneut, oder öffnen Sie die Nachricht im Mail-Programm."
            } else {
                "Entsperren Sie den Schlüsselbund und öffnen Sie den Dialog erneut, oder öffnen Sie die " +
                    "Nachricht im Mail-Programm."
            },
            dataSaved = true,
            code = e::class.simpleName,
        )
    }

    /** Ob ein versandfertiges Konto gelesen werden kann. */
    fun canSendDirect(): Boolean = readAccount().first != null

    /** Ob direkt gesendet werden kann, samt eines eventuellen Schluesselbund-Fehlers - rein lesend. */
    fun directSendStatus(): DirectSendStatus {
        // A single read keeps available and problem consistent with each other.
        val (account, problem) = readAccount()
        return DirectSendStatus(available = account != null, problem = problem)
    }

    /** Die verfuegbaren Mail-Programme, bei jedem Aufruf neu vom Launcher gelesen. */
    fun mailApps(): List<MailApp> = launcher.options()

    /** Baut den Entwurf inklusive erzeugter Mailtexte - keine Buchung, kein Versand. Warnt bei Abweichungen. */
    fun buildDraft(documentId: String): Outcome<SendDraft> {
        val db = session.requireDb()
        val doc = SalesRepository.findById(db, documentId)
            ?: return Outcome.failure(AppError(
                what = "Das Dokument wurde nicht gefunden.",
                why = "Es existiert nicht (mehr).",
                action = "Bitte die Liste neu laden.",
                dataSaved = true,
            ))
        // The number is required because the attachment file name and the document label are built
        // from it.
        if (!doc.isFinalized || doc.number.isNullOrBlank()) {
            return Outcome.failure(AppError(
                what = "Der Entwurf kann nicht versendet werden.",
                why = "Das Dokument hat noch keine Nummer.",
                action = "Bitte zuerst finalisieren, dann senden.",
                dataSaved = true,
            ))
        }
        val attachment = when (val a = attachmentOf(doc)) {
            is Outcome.Success -> a.value
            is Outcome.Failure -> return a
        }
        val customer = doc.customerId?.let { db.contactsQueries.selectCustomerById(it).executeAsOneOrNull() }
        val contacts = doc.customerId
            ?.let { db.contactsQueries.selectContactPersonsByOwner("CUSTOMER", it).executeAsList() }
            .orEmpty()
        // A non-blank company name wins. Otherwise the first and last names are joined without
        // blanks, so a customer with only a first name gets just that name. No customer gives "".
        val customerName = customer?.let { c ->
            c.company_name?.takeIf { it.isNotBlank() }
                ?: listOfNotNull(c.first_name, c.last_name).filter { it.isNotBlank() }.joinToString(" ")
        }.orEmpty()
        // The contact name comes from the first contact with a non-blank name, which need not be
        // the one whose email is used.
        val contact = contacts.firstOrNull { it.name.isNotBlank() }
        // The recipient falls back from the customer email to the first contact person with an
        // email. If neither exists it is "", and the draft is still built.
        val to = customer?.email?.takeIf { it.isNotBlank() }
            ?: contacts.firstOrNull { !it.email.isNullOrBlank() }?.email.orEmpty()
        val company = session.requireOpen().company.name
        // Any keychain error is ignored here. The draft is still built, and the sender name falls
        // back to the company name.
        val account = readAccount().first?.account
        val fromName = account?.senderNameOrDefault(company) ?: company
        val ctx = EmailTemplateContext(
            docType = doc.docType,
            number = doc.number,
            customerName = customerName,
            contactPerson = contact?.name,
            amount = amountOf(doc),
            date = doc.issueDate,
            dueDate = doc.dueDate ?: doc.validUntil,
            companyName = company,
            senderName = fromName,
        )
        val template = templates.template(doc.docType)
        // alreadySent is also true for any status other than FINALIZED or OVERDUE, CANCELLED
        // included, even when sentAt is null.
        val mail = SendDraft(
            documentId = doc.id,
            docType = doc.docType,
            documentTitle = "${doc.docType.titleWord()} ${doc.number}",
            to = to,
            subject = EmailTemplateRenderer.render(template.subject, ctx),
            body = EmailTemplateRenderer.render(template.body, ctx),
            attachment = attachment,
            alreadySent = doc.sentAt != null ||
                doc.status !in setOf(SalesDocStatus.FINALIZED, SalesDocStatus.OVERDUE),
            warning = doc.status.takeIf { it == SalesDocStatus.CANCELLED }?.let {
                "${doc.number} ist storniert. Sie können das Dokument trotzdem senden - bitte prüfen Sie, ob das gewollt ist."
            },
        )
        return Outcome.success(mail)
    }

    /** Sendet direkt ueber das eingerichtete Konto. Nie das Dokument, nur der Beleg-Vermerk aendert sich. */
    fun sendDirect(draft: SendDraft): Outcome<DirectSendResult> {
        val (resolvedAccount, keychainProblem) = readAccount()
        // A keychain error is returned before the "no account" check. Otherwise an unreadable
        // keychain would be reported as a missing account.
        keychainProblem?.let { return Outcome.failure(it) }
        val account = resolvedAccount
            ?: return Outcome.failure(AppError(
                what = "Es ist kein E-Mail-Konto eingerichtet.",
                why = "Zum direkten Senden fehlen Zugangsdaten.",
                action = "Richten Sie unter Einstellungen > E-Mail-Versand Ihr Konto ein oder öffnen Sie die " +
                    "Nachricht im Mail-Programm.",
                dataSaved = true,
            ))
        val message = draft.toMessage()
        // If the transport fails, the method returns before recordSent, so no mark and no audit
        // entry are written.
        when (val sent = transport.send(account, session.requireOpen().company.name, message)) {
            is Outcome.Failure -> return sent
            is Outcome.Success -> Unit
        }
        // Die Mail ist bereits gesendet; scheitert nur der Vermerk, wird das im Ergebnis gemeldet.
        val marked = try {
            // The mail has already left at this point, so a failure while recording is logged and
            // reported as documentMarkedSent = false. Returning a failure here would invite the
            // user to send the same mail again.
            recordSent(draft, message.to)
        } catch (e: Exception) {
            Log.error("Mail", "E-Mail wurde gesendet, der Vermerk konnte nicht gespeichert werden", e)
            false
        }
        return Outcome.success(DirectSendResult(recipients = message.to, markedSent = marked))
    }

    /**
     * Uebergibt den fertigen Entwurf an ein Mail-Programm. JalleTix sendet selbst nichts.
     *
     * Der Vermerk "Beleg verschickt" wird hier BEWUSST noch NICHT gesetzt: Dass die E-Mail abgeht,
     * koennen wir im Hintergrund nicht sehen. Der Nutzer bestaetigt es gesondert nach dem Senden ueber
     * [markAsSent] - sonst haette er nach einem abgebrochenen Versand ein falsches "Versendet" am Beleg.
     */
    fun openInMailApp(draft: SendDraft, app: MailApp?): Outcome<MailLaunchResult> {
        // An empty recipient list is only logged, not rejected, so the mail program opens with an
        // empty To field.
        if (draft.toMessage().to.isEmpty()) Log.info("Mail", "Mail-Programm ohne Empfänger geöffnet")
        return launcher.open(app, draft.toMessage())
    }

    /**
     * Vermerkt das Dokument als versendet - NUR auf ausdrueckliche Bestaetigung des Nutzers, dass die
     * Mail im Mail-Programm wirklich abgeschickt wurde.
     * Idempotent - ein bereits versendetes Dokument bleibt unangetastet.
     */
    fun markAsSent(documentId: String): Outcome<Unit> {
        val db = session.requireDb()
        val doc = SalesRepository.findHeaderById(db, documentId)
            ?: return Outcome.failure(AppError(
                what = "Das Dokument wurde nicht gefunden.",
                why = "Es existiert nicht (mehr).",
                action = "Bitte die Liste neu laden.",
                dataSaved = true,
            ))
        // Only FINALIZED changes. Every other status, including SENT, returns success with nothing
        // written, which makes repeated calls harmless.
        if (doc.status != SalesDocStatus.FINALIZED) return Outcome.success(Unit)
        val now = clock.now()
        val companyId = session.requireCompanyId()
        // The mark and the audit entry share one transaction, so either both are stored or neither
        // is.
        db.transaction {
            // This passes true where recordSent passes false, matching "manual": true in the
            // payload below.
            SalesRepository.markSent(db, doc.id, SalesDocStatus.SENT, true, now)
            AuditLog.append(
                db = db, companyId = companyId, profile = "local",
                entityType = "SALES_DOCUMENT", entityId = doc.id,
                operation = AuditOperation.SEND_EMAIL, now = now,
                metadataJson = buildJsonObject {
                    put("text", "Manuell als versendet markiert (Mail-Programm)")
                    put("manual", true)
                }.toString(),
            )
        }
        return Outcome.success(Unit)
    }

    /**
     * Beleg-Vermerk und Audit-Eintrag fuer eine tatsaechlich verschickte Mail - NUR nach erfolgter
     * Zustellung. Niemals finalisieren: das Dokument bleibt unveraendert, nur der Versendet-Vermerk
     * kommt dazu.
     *
     * true, wenn der Beleg-Vermerk tatsaechlich sitzt - die Mail ging so oder so schon raus.
     */
    private fun recordSent(draft: SendDraft, recipients: List<String>): Boolean {
        val db = session.requireDb()
        val companyId = session.requireCompanyId()
        val now = clock.now()
        var marked = false
        db.transaction {
            val doc = SalesRepository.findHeaderById(db, draft.documentId)
            // The status is read again inside the transaction. Only a document that is still
            // FINALIZED gets the sent mark, and marked stays false for any other status or a
            // deleted document.
            if (doc != null && doc.status == SalesDocStatus.FINALIZED) {
                SalesRepository.markSent(db, doc.id, SalesDocStatus.SENT, false, now)
                marked = true
            }
            // An empty recipient list gives an empty recipient text.
            val recipientText = recipients.joinToString(", ")
            // The audit entry is written even when no mark was set, because the mail went out
            // either way.
            AuditLog.append(
                db = db, companyId = companyId, profile = "local",
                entityType = "SALES_DOCUMENT", entityId = draft.documentId,
                operation = AuditOperation.SEND_EMAIL, now = now,
                metadataJson = buildJsonObject {
                    put("text", "E-Mail an $recipientText gesendet")
                    put("recipient", recipientText)
                    put("attachment", draft.attachment.fileName)
                }.toString(),
            )
        }
        return marked
    }

    /**
     * Betrag fuer die Vorlage: bei Forderungsbelegen und Mahnungen der offene Betrag, beim Lieferschein
     * keiner, sonst die Bruttosumme.
     */
    private fun amountOf(doc: SalesDocument): Money? = when {
        // The delivery note is checked first, so it never gets an amount, whatever later branches
        // would match.
        doc.docType == NumberSequenceDocType.LIEFERSCHEIN -> null
        doc.docType in RECEIVABLE_TYPES || doc.docType == NumberSequenceDocType.MAHNUNG -> doc.duePayable
        else -> doc.grandTotal
    }

    /**
     * Den zum Format passenden Anhang erzeugen. E-Rechnungen werden gesendet wie erzeugt - als XRechnung-XML
     * bzw. ZUGFeRD-PDF; ohne E-Rechnungskennung verschickt sich die normale Beleg-PDF.
     *
     * Laufzeitfehler beim Erzeugen des Anhangs werden als [Outcome]-Fehler zurueckgegeben, kein Absturz.
     */
    private fun attachmentOf(doc: SalesDocument): Outcome<MailAttachment> {
        // Spaces are replaced after sanitizing. A title "A B" with number 7 gives the base name
        // "A_B_7".
        val baseName = MailAppLauncher.sanitizeFileName("${doc.docType.titleWord()}_${doc.number}", null)
            .replace(' ', '_')
        // Only types with an invoice type code use exportFormat. For all other types the format is
        // ignored and the plain PDF is attached.
        val isEInvoice = doc.docType.toInvoiceTypeCodeOrNull() != null
        // Export failures returned as Outcome pass through unchanged. Only thrown
        // RuntimeExceptions are turned into the generic attachment error.
        return try {
            when {
                isEInvoice && doc.exportFormat == SalesExportFormat.XRECHNUNG -> when (val e = export.exportXml(doc)) {
                    is Outcome.Success -> Outcome.Success(MailAttachment("$baseName.xml", e.value, "application/xml"))
                    is Outcome.Failure -> e
                }
                isEInvoice && doc.exportFormat == SalesExportFormat.ZUGFERD -> when (val e = export.exportZugferd(doc)) {
                    is Outcome.Success -> Outcome.Success(MailAttachment("$baseName.pdf", e.value, "application/pdf"))
                    is Outcome.Failure -> e
                }
                else -> Outcome.success(MailAttachment("$baseName.pdf", export.renderPdf(doc), "application/pdf"))
            }
        } catch (e: RuntimeException) {
            Log.error("Mail", "Anhang konnte nicht erzeugt werden", e)
            Outcome.failure(AppError(
                what = "Der Anhang konnte nicht erzeugt werden.",
                why = "Das Dokument ließ sich nicht als Datei ausgeben.",
                action = "Bitte erneut versuchen.",
                dataSaved = true,
                code = e::class.simpleName,
            ))
        }
    }
}
