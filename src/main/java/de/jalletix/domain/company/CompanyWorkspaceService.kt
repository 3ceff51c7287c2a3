package de.jalletix.domain.company

import de.jalletix.core.ids.IdGenerator
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.data.driver.DriverFactory
import de.jalletix.data.driver.IntegrityCheck
import de.jalletix.data.driver.IntegrityReport
import de.jalletix.data.registry.AppRegistryDatabase
import de.jalletix.data.secret.SecretAccessDeniedException
import de.jalletix.data.secret.SecretStore
import de.jalletix.data.tx.TransactionRunner
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.accounting.ChartOfAccountsSeeder
import de.jalletix.domain.accounting.TaxCodeRegistry
import de.jalletix.domain.audit.AuditAnchorFile
import de.jalletix.domain.audit.AuditLog
import de.jalletix.domain.audit.AuditOperation
import de.jalletix.domain.logging.Log
import de.jalletix.domain.mail.EmailTemplateService
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.numbering.NumberSequenceService
import de.jalletix.domain.settings.CompanyProfileService
import de.jalletix.registry.Registered_company
import java.io.File
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * Legt Mandanten (Firmen) an, öffnet sie, wechselt zwischen ihnen und führt sie in der App-Registry.
 *
 * Jede Firma ist ihre eigene verschlüsselte Datei ([paths]) mit eigenem Zufallsschlüssel im
 * Schlüsseldienst ([secretStore]), registriert in [registryDatabase].
 *
 * [create] legt den Mandanten-Kern (Firma, Settings, Kontenrahmen, Steuer-Codes, Nummernkreise,
 * Einheiten, Standard-Textvorlagen) und den „Firma angelegt"-Audit-Eintrag in EINER Transaktion an.
 * Die Datei-/Schlüssel-Erzeugung und die Registry-Zeile liegen außerhalb dieser Transaktion.
 */
class CompanyWorkspaceService(
    private val paths: WorkspacePaths,
    private val secretStore: SecretStore,
    private val registryDatabase: AppRegistryDatabase,
) {
    /**
     * Existing keys are looked up under this exact name. Changing the format makes every stored
     * company key unreachable.
     */
    private fun secretKeyFor(workspaceId: String) = "company-db-key-$workspaceId"

    /** Schlüssel einer Firma ohne Fehlerumwandlung — `null`, wenn nicht hinterlegt. */
    fun databaseKeyFor(workspaceId: String): String? = secretStore.getSecret(secretKeyFor(workspaceId))

    /**
     * Schlüssel einer Firma; wirft [CompanyKeyUnavailableException] mit
     * [CompanyKeyProblem.ACCESS_DENIED] bei verweigertem Zugriff ([SecretAccessDeniedException])
     * bzw. [CompanyKeyProblem.NOT_FOUND], wenn kein Schlüssel hinterlegt ist.
     */
    fun requireKey(workspaceId: String): String = try {
        // A null secret throws NOT_FOUND. The catch below does not intercept it, because it only
        // handles SecretAccessDeniedException.
        secretStore.getSecret(secretKeyFor(workspaceId))
            ?: throw CompanyKeyUnavailableException(
                companyName = nameOf(workspaceId),
                reason = CompanyKeyProblem.NOT_FOUND,
                workspaceId = workspaceId,
            )
    } catch (denied: SecretAccessDeniedException) {
        throw CompanyKeyUnavailableException(
            companyName = nameOf(workspaceId),
            reason = CompanyKeyProblem.ACCESS_DENIED,
            workspaceId = workspaceId,
            cause = denied,
        )
    }

    /** Anzeigename für die Dialog-Sprache; ohne Registry-Treffer der Bezeichner selbst. */
    private fun nameOf(workspaceId: String): String = runCatching {
        // runCatching means building the key exception can never fail on a registry error. Without
        // a row or name, the plain workspace id is shown.
        registryDatabase.registryQueries.selectRegisteredCompanyById(workspaceId)
            .executeAsOneOrNull()?.name
    }.getOrNull() ?: workspaceId

    /** Legt eine neue Firma an: Datei + Schlüssel + Kontenrahmen + Registry-Zeile. */
    fun create(
        request: NewCompanyRequest,
        profile: String = "local",
        now: Instant = Clock.System.now(),
    ): CompanyHandle {
        // This id also serves as the workspace id for directory, database file, secret name and
        // registry row.
        val companyId = IdGenerator.newId()
        paths.ensureAppRoot()
        paths.ensureCompanyLayout(companyId)

        // Firmenlogo einbetten: logoPath zeigt am Ende entweder auf die intern
        // normalisierte PNG-Kopie oder auf nichts.
        val storedLogoPath = request.logoPath?.let { source ->
            val target = File(paths.companyDir(companyId), "assets/logo.png")
            // writeLogoPng signals success with null. Any other result means the copy failed and
            // no logo path is stored.
            when (CompanyProfileService.writeLogoPng(File(source), target)) {
                null -> target.absolutePath
                else -> null // Kopie fehlgeschlagen → Logo wird nicht eingebettet
            }
        }

        val dbKey = DriverFactory.newEncryptionKey()
        // The secret is stored before the file exists. A failure in opening or in the transaction
        // leaves the key stored with no registry row.
        secretStore.setSecret(secretKeyFor(companyId), dbKey)
        // Datei anlegen und Handle öffnen geschieht außerhalb der Transaktion; der
        // gesamte Mandanten-Kern danach ist EINE Transaktion.
        val handle = DriverFactory.openCompanyDatabaseHandle(paths.companyDbFile(companyId), dbKey)
        try {
        // Externen Audit-Anker koppeln, bevor die Firma benutzt wird.
        AuditAnchorFile.attach(handle)
        val companyDatabase = handle.database
        // Everything in this block commits or rolls back together. This includes the
        // commercial-register update, seeding and the audit entry.
        TransactionRunner.runAtomic(companyDatabase) {
            companyDatabase.companyQueries.insertCompany(
            id = companyId,
            name = request.name,
            legal_name = request.legalName,
            legal_form = request.legalForm,
            owner_contact_person = request.ownerContactPerson,
            street = request.street,
            postal_code = request.postalCode,
            city = request.city,
            country_code = request.countryCode,
            email = request.email,
            phone = request.phone,
            website = request.website,
            tax_number = request.taxNumber,
            vat_id = request.vatId,
            business_id = request.businessId,
            tax_office = request.taxOffice,
            iban = request.iban,
            bic = request.bic,
            bank_name = request.bankName,
            logo_path = storedLogoPath,
            pdf_template = request.pdfTemplate,
            default_currency = request.defaultCurrency,
            chart_of_accounts = request.chartOfAccounts.code,
            accounting_mode = request.accountingMode,
            vat_liable = request.vatLiable,
            kleinunternehmer = request.kleinunternehmer,
            vat_period_basis = request.vatPeriodBasis,
            default_payment_term_days = request.defaultPaymentTermDays,
            default_invoice_prefix = request.defaultInvoicePrefix,
            default_quote_prefix = request.defaultQuotePrefix,
            tax_adviser_name = request.taxAdviserName,
            tax_adviser_email = request.taxAdviserEmail,
            datev_consultant_number = request.datevConsultantNumber,
            datev_client_number = request.datevClientNumber,
            created_at = now,
            updated_at = now,
        )
        // Handelsregister-Eintrag ist optional und wird gezielt nachgetragen.
        if (request.commercialRegister != null) {
            companyDatabase.companyQueries.updateCompanyCommercialRegister(
                commercial_register = request.commercialRegister,
                id = companyId,
            )
        }
        // New companies get daily backups keeping 10, a backup on close, and German as language.
        companyDatabase.companyQueries.upsertCompanySettings(
            company_id = companyId,
            fiscal_year_start_month = request.fiscalYearStartMonth,
            ustva_interval = request.ustvaInterval,
            backup_on_close = true,
            backup_interval = "DAILY",
            backup_folder = null,
            backup_retention_count = 10L,
            language = "de",
            updated_at = now,
        )
        ChartOfAccountsSeeder.seed(companyDatabase, companyId, request.chartOfAccounts)
        // Standard-Steuer-Codes der neuen Firma anlegen.
        TaxCodeRegistry.seedDefaults(companyDatabase, companyId)
        // Only invoice and quote sequences get a prefix-derived pattern. For example, an invoice
        // prefix becomes the RECHNUNG pattern and a quote prefix the ANGEBOT pattern.
        NumberSequenceService.seedDefaults(
            db = companyDatabase,
            companyId = companyId,
            now = now,
            patterns = mapOf(
                NumberSequenceDocType.RECHNUNG to NumberSequenceService.patternFromPrefix(request.defaultInvoicePrefix),
                NumberSequenceDocType.ANGEBOT to NumberSequenceService.patternFromPrefix(request.defaultQuotePrefix),
            ),
        )
        // Units are inserted as standard (not custom) units, while text templates below are
        // inserted as defaults.
        seedDefaultUnits(companyDatabase, companyId)
        seedDefaultTextTemplates(companyDatabase, companyId, now)

            AuditLog.append(
            db = companyDatabase,
            companyId = companyId,
            profile = profile,
            entityType = "COMPANY",
            entityId = companyId,
            operation = AuditOperation.CREATE_COMPANY,
            now = now,
            )
        }
        // This runs after the commit, outside the transaction. If it throws, the company file
        // holds committed data but is not listed.
        registryDatabase.registryQueries.insertRegisteredCompany(
            id = companyId,
            name = request.name,
            db_path = paths.companyDbFile(companyId).absolutePath,
            created_at = now,
            last_opened_at = now,
        )
        } catch (t: Throwable) {
            handle.close()
            throw t
        }
        // The handle is returned still open; the caller owns it and must close it.
        return CompanyHandle(companyId, handle.database, handle)
    }

    /**
     * Öffnet eine bestehende Firma, standardmäßig mit Integritätsprüfung.
     *
     * [key] kann mitgegeben werden; sonst wird der Schlüssel hier über [requireKey] geholt.
     */
    fun open(
        workspaceId: String,
        now: Instant = Clock.System.now(),
        integrityCheck: Boolean = true,
        key: String = requireKey(workspaceId),
    ): CompanyHandle {
        val dbFile = paths.companyDbFile(workspaceId)
        val handle = try {
            DriverFactory.openCompanyDatabaseHandle(dbFile, key)
        } catch (t: Throwable) {
            // Beschädigte Datei beim Öffnen → Integritätsfehler statt rohem Absturz.
            // Andere Fehler bleiben unverändert.
            if (isCorruption(t)) {
                // The report text falls back to toString() when the exception has no message.
                throw CompanyIntegrityException(workspaceId, dbFile, IntegrityReport.failed(t.message ?: t.toString()), t)
            }
            // No handle exists yet at this point, so there is nothing to close before rethrowing.
            throw t
        }
        var boundId: String? = null
        try {
        if (integrityCheck) {
            // The full check also lists foreign key violations, so dangling references count as findings too.
            val report = IntegrityCheck.run(handle.driver)
            if (report.corrupt) {
                // Verbindung schließen, bevor der Befund gemeldet wird.
                handle.close()
                // Only the number of findings is logged; the findings themselves travel in the
                // exception's report.
                Log.error("Company", "Integritätsprüfung fehlgeschlagen (${report.messages.size} Befund(e))")
                throw CompanyIntegrityException(workspaceId, dbFile, report)
            }
            // An inconclusive check does not block opening. It only logs the first message, or
            // null if there is none.
            if (report.inconclusive) {
                Log.warn("Company", "Integritätsprüfung nicht möglich: ${report.messages.firstOrNull()}")
            }
        }
        // The id comes from the first company row. A file without company rows falls back to the
        // workspace id.
        val companyId = handle.database.companyQueries.selectAllCompanies().executeAsList()
            .firstOrNull()?.id ?: workspaceId
        // Workspace-Identität bindet die Datei; companyId darf identisch sein, muss es aber nicht.
        paths.bindWorkspace(companyId, workspaceId)
        boundId = companyId
        // This is attached only after the integrity check passed, so a file reported as corrupt is
        // never coupled to the anchor.
        AuditAnchorFile.attach(handle)
        registryDatabase.registryQueries.updateLastOpened(now, workspaceId)
        // Closing a handle from open also unbinds the workspace. create passes no workspace id or
        // callback, so its handle has no unbind step on close.
        return CompanyHandle(companyId, handle.database, handle, workspaceId) {
            paths.unbindWorkspace(companyId)
        }
        } catch (t: Throwable) {
            boundId?.let { paths.unbindWorkspace(it) }
            if (t !is CompanyIntegrityException) handle.close()
            throw t
        }
    }

    /** Erkennt beim Datenbank-Öffnen eine beschädigte Datenbankdatei. */
    private fun isCorruption(t: Throwable): Boolean = IntegrityCheck.isCorruption(t)

    /**
     * Trägt eine wiederhergestellte Firma in die Registry ein und hinterlegt ihren Schlüssel,
     * damit der reguläre [open]-Weg sie findet. Ein bereits bekannter Workspace wird nicht
     * doppelt eingetragen.
     */
    fun registerRestored(workspaceId: String, name: String, keyHex: String, now: Instant = Clock.System.now()) {
        secretStore.setSecret(secretKeyFor(workspaceId), keyHex)
        val workspacePath = paths.companyDbFile(workspaceId).absolutePath
        val queries = registryDatabase.registryQueries
        // The existence check makes repeated restores add at most one registry row. The secret
        // above is overwritten on every call.
        if (queries.selectRegisteredCompanyById(workspaceId).executeAsOneOrNull() == null) {
            queries.insertRegisteredCompany(workspaceId, name, workspacePath, now, now)
        }
    }

    /** Nimmt eine Firma wieder aus der Registry; die Datei bleibt liegen. */
    fun unregister(workspaceId: String) {
        // Only the registry row goes. Both the file and the stored key remain.
        registryDatabase.registryQueries.deleteRegisteredCompany(workspaceId)
    }

    /** Alle registrierten Mandanten. */
    fun list(): List<Registered_company> =
        registryDatabase.registryQueries.selectAllRegisteredCompanies().executeAsList()

    /** Wechselt den aktiven Mandanten: schließt das bisherige Handle und öffnet [companyId]. */
    fun switchTo(current: CompanyHandle, companyId: String): CompanyHandle {
        // Erst den Schlüssel fassen — kann scheitern, bevor das bisherige Handle fällt.
        val key = requireKey(companyId)
        // Close comes only after requireKey succeeded. A missing or denied key leaves the current
        // handle open and usable.
        current.close()
        // The key fetched above is passed on so the default requireKey in open is not called
        // again. If open fails here, the previous handle is already closed.
        return open(companyId, key = key)
    }

    fun close(handle: CompanyHandle) = handle.close()

    // --- Standard-Stammdaten je Mandant ---

    private fun seedDefaultUnits(companyDatabase: JalleTixDatabase, companyId: String) {
        DEFAULT_UNITS.forEach { (code, name) ->
            companyDatabase.catalogQueries.insertUnit(
                id = IdGenerator.newId(), company_id = companyId, code = code, name = name, is_custom = false,
            )
        }
    }

    private fun seedDefaultTextTemplates(companyDatabase: JalleTixDatabase, companyId: String, now: Instant) {
        // Each template gets a fresh id and language null. Mail templates are seeded afterwards in
        // the same transaction.
        DEFAULT_TEXT_TEMPLATES.forEach { template ->
            companyDatabase.companyQueries.insertTextTemplate(
                id = IdGenerator.newId(), company_id = companyId, kind = template.kind,
                name = template.name, body = template.body, applies_to_doc_type = null,
                is_default = true, created_at = now, updated_at = now,
            )
        }
        // Standard-Mail-Vorlagen anlegen.
        EmailTemplateService.seed(companyDatabase, companyId, now)
    }
}

/** Standard-Einheiten je Mandant (Code → Bezeichnung). */
private val DEFAULT_UNITS: List<Pair<String, String>> = listOf(
    "H87" to "Stück",
    "HUR" to "Stunde",
    "DAY" to "Tag",
    "KMT" to "km",
    "MTR" to "m",
    "MTK" to "m²",
    "MTQ" to "m³",
    "C62" to "pauschal",
)

/** Standard-Textbausteine je Mandant. */
private val DEFAULT_TEXT_TEMPLATES: List<DefaultTemplate> = listOf(
    DefaultTemplate("INTRO", "Standard-Einleitung", "vielen Dank für Ihren Auftrag. Wir erlauben uns, wie folgt zu berechnen:"),
    DefaultTemplate("FOOTER", "Standard-Fußzeile", "Vielen Dank für Ihr Vertrauen."),
    DefaultTemplate("PAYMENT_INSTRUCTIONS", "Standard-Zahlungshinweis", "Bitte überweisen Sie den Rechnungsbetrag unter Angabe der Rechnungsnummer auf das unten genannte Konto."),
    DefaultTemplate("QUOTE_TERMS", "Standard-Angebotsbedingungen", "Dieses Angebot ist freibleibend und 30 Tage gültig."),
    DefaultTemplate("REMINDER", "Standard-Mahntext", "leider konnten wir bislang keinen Zahlungseingang zu obiger Rechnung feststellen. Wir bitten um Ausgleich."),
    DefaultTemplate("LEGAL_NOTICE_KLEINUNTERNEHMER", "Kleinunternehmer-Hinweis", "Gemäß § 19 UStG wird keine Umsatzsteuer berechnet."),
    DefaultTemplate("LEGAL_NOTICE_REVERSE_CHARGE", "§13b-Hinweis", "Steuerschuldnerschaft des Leistungsempfängers (§ 13b UStG)."),
    DefaultTemplate("LEGAL_NOTICE_INTRA_EU_SUPPLY", "Hinweis innergemeinschaftliche Lieferung", "Steuerfreie innergemeinschaftliche Lieferung (§ 4 Nr. 1b UStG)."),
    DefaultTemplate("LEGAL_NOTICE_EU_SERVICE", "Hinweis EU-Leistung (Reverse Charge)", "Steuerschuldnerschaft des Leistungsempfängers (Reverse Charge, § 3a Abs. 2 UStG, Art. 196 MwStSystRL)."),
    DefaultTemplate("LEGAL_NOTICE_EXPORT", "Hinweis Ausfuhrlieferung", "Steuerfreie Ausfuhrlieferung (§ 4 Nr. 1a UStG)."),
    DefaultTemplate("LEGAL_NOTICE_NOT_TAXABLE", "Hinweis nicht steuerbare Leistung", "Nicht im Inland steuerbare Leistung (Leistungsort im Drittland, § 3a Abs. 2 UStG)."),
    DefaultTemplate("LEGAL_NOTICE_TAX_EXEMPT", "Hinweis steuerfreie Leistung", "Steuerfreie Leistung gemäß § 4 UStG."),
    DefaultTemplate("LEGAL_NOTICE_PV_ZERO_RATE", "Hinweis Nullsteuersatz", "Nullsteuersatz gemäß § 12 Abs. 3 UStG."),
)
