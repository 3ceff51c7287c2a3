/*
 * Turns a bank statement file into stored bank transactions in three stages. prepare detects the
 * format and parses or analyses the bytes. preview resolves the final transaction list against a
 * chosen account and flags exact duplicates and date-plus-amount duplicates. commit recomputes
 * that preview and, in one atomic block, writes the archive document, import record, transactions
 * and audit entry. CSV files carry a CsvAnalysis whose dialect and mapping can be overridden
 * between steps, while CAMT and MT940 files are parsed once in prepare. Saved CSV templates are
 * stored as JSON and matched by header signature, and undo deletes an import's transactions only
 * while none are booked or allocated.
 */
package de.jalletix.domain.banking

import de.jalletix.bankimport.BankFileParser
import de.jalletix.bankimport.BankImportParseException
import de.jalletix.bankimport.CamtParserRegistry
import de.jalletix.bankimport.CsvAnalysis
import de.jalletix.bankimport.CsvBankParser
import de.jalletix.bankimport.Mt940Parser
import de.jalletix.bankimport.SkippedCsvRow
import de.jalletix.bankimport.TextDecoding
import de.jalletix.bankimport.TransactionFingerprint
import de.jalletix.core.error.Outcome
import de.jalletix.core.ids.AppClock
import de.jalletix.core.ids.IdGenerator
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.core.money.Money
import de.jalletix.core.validation.IbanValidator
import de.jalletix.data.Bank_import
import de.jalletix.data.Bank_import_template
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.data.tx.TransactionRunner
import de.jalletix.domain.audit.AuditLog
import de.jalletix.domain.audit.AuditOperation
import de.jalletix.domain.documents.DocumentArchiveService
import de.jalletix.domain.documents.DocumentEntityType
import de.jalletix.domain.documents.DocumentSource
import de.jalletix.domain.logging.Log
import de.jalletix.domain.session.CompanySession
import de.jalletix.model.bank.BankFileFormat
import de.jalletix.model.bank.CsvColumnMapping
import de.jalletix.model.bank.CsvDialect
import de.jalletix.model.bank.ParsedBankFile
import de.jalletix.model.bank.ParsedBankTransaction

import kotlinx.serialization.json.Json

/**
 * Importiert Kontoauszüge (CSV, CAMT.052/053, MT940) in ein Bankkonto.
 *
 * Grundregeln:
 *  - Der Import läuft in **einer** Transaktion: Original-Datei ins Archiv →
 *    Import-Datensatz → Umsätze → Audit-Log. Jeder Fehler rollt alles zurück.
 *  - Umsätze mit bereits vorhandenem Fingerprint werden übersprungen; doppelter
 *    Import der gleichen Datei liefert keine Fehlermeldung, sondern
 *    "X neu, Y bereits vorhanden".
 *  - Umsätze mit gleichem Datum und Betrag wie ein vorhandener Umsatz werden
 *    standardmäßig nicht importiert (nur bei Bestätigung).
 *  - Fremdwährungen (≠ EUR) werden abgewiesen.
 *  - Rückgängig ist nur möglich, solange kein Umsatz des Imports zugeordnet
 *    oder gebucht ist; der Import-Datensatz bleibt als Nachweis bestehen.
 */
class BankImportService(
    private val session: CompanySession,
    private val archive: DocumentArchiveService,
    private val clock: AppClock = SystemAppClock,
) {
    /**
     * Serializer shared by template saving and reading: encodeDefaults writes every property even
     * when it holds its default, and ignoreUnknownKeys lets decoding skip stored keys the current
     * classes do not declare.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    /**
     * Resolved through the session on every access rather than cached, so each call works against
     * the database the session holds at that moment.
     */
    private val db: JalleTixDatabase get() = session.requireDb()
    /**
     * Also resolved per access; every company-scoped query below uses the value current at the
     * time of the call.
     */
    private val companyId: String get() = session.requireCompanyId()

    /** Erkennt Format und parst die Datei (Vorschau-Vorbereitung). Noch kein Schreiben. */
    fun prepare(fileName: String, bytes: ByteArray): Outcome<PreparedImport> {
        // An empty byte array is rejected before format detection runs, so the detector never sees
        // zero bytes.
        if (bytes.isEmpty()) {
            return Outcome.failure(bankError(
                what = "Datei ist leer.",
                why = "\"$fileName\" enthält keine Daten.",
                action = "Eine andere Datei wählen.",
                dataSaved = false,
            ))
        }
        // Every exception from detection, decoding or parsing ends in the catch below as a
        // failure, including the BankImportParseException thrown for a row-less CSV; this method
        // only reads from the database.
        return try {
            val detected = BankFileParser.detect(bytes)
            var csv: CsvAnalysis? = null
            var parsed: ParsedBankFile? = null
            // Exactly one of csv and parsed gets filled. CSV files are only analysed here and are
            // parsed in preview with the chosen dialect and mapping. CAMT and MT940 are fully
            // parsed now and reused unchanged by preview.
            when (detected.format) {
                BankFileFormat.CSV -> {
                    csv = CsvBankParser.analyzeText(detected.text, detected.encoding)
                    if (csv.rows.isEmpty()) {
                        throw BankImportParseException("Die Datei enthält keine Zeilen.")
                    }
                }
                BankFileFormat.CAMT_052, BankFileFormat.CAMT_053 ->
                    parsed = CamtParserRegistry.parse(detected.text)
                BankFileFormat.MT940 -> parsed = Mt940Parser.parse(detected.text)
            }
            // Konto-/Vorlagen-Vorauswahl.
            val headerSignature = csv?.headerSignature
            // Template preselection only works for CSV, since only CsvAnalysis provides a header
            // signature; when several templates share a signature, the first one in query order
            // wins.
            val matchingTemplate = headerSignature?.let { signature ->
                templatesForSignature(signature).firstOrNull()
            }
            // Account preselection only happens for CAMT and MT940 files that name an account
            // IBAN; the IBAN is normalized before the lookup, which is limited to the current
            // company.
            val iban = parsed?.accountIban?.let(IbanValidator::normalize)
            val accountIdByIban = iban?.let {
                db.bankingQueries.selectBankAccountByIban(companyId, it).executeAsOneOrNull()?.id
            }
            // Template and account id are suggestions only; either can be null, and the caller
            // still decides which account is passed to preview.
            Outcome.success(
                PreparedImport(
                    fileName,
                    bytes,
                    detected,
                    csv,
                    parsed,
                    matchingTemplate,
                    accountIdByIban,
                ),
            )
        } catch (e: Exception) {
            // The message text names only the exception class; the exception itself goes along as
            // the throwable argument.
            Log.warn("BankImport", "Kontoauszug nicht lesbar (${e::class.simpleName})", e)
            // The exception message becomes the user-facing reason, with a generic fallback when
            // it has none; details carries toString for diagnosis.
            Outcome.failure(bankError(
                what = "Datei konnte nicht gelesen werden.",
                why = e.message ?: "Das Format wird nicht erkannt.",
                action = "Prüfen, ob es sich um einen Kontoauszug als CSV, CAMT.052/053 oder MT940 handelt.",
                dataSaved = false,
                details = e.toString(),
            ))
        }
    }

    /** Re-analysiert eine CSV-Datei mit anderem Dialekt (UI-Dialektwahl). */
    fun reanalyze(prepared: PreparedImport, dialect: CsvDialect): CsvAnalysis {
        // Decodes the original bytes again with the dialect's encoding instead of reusing the text
        // detected in prepare, so an encoding change chosen in the UI actually changes the
        // characters; failures are not wrapped in an Outcome and propagate to the caller.
        val text = TextDecoding.decode(prepared.bytes, dialect.encoding)
        return CsvBankParser.reanalyze(text, dialect)
    }

    /**
     * Baut die Vorschau gegen das Ziel-[accountId]: parsen, Zeilen verwerfen,
     * gegen vorhandene Fingerprints deduplizieren. [dialect]/[mapping] überlagern
     * die vom Parser gewählte Zuordnung (Schritt "Spalten zuordnen").
     */
    fun preview(
        prepared: PreparedImport,
        accountId: String,
        dialect: CsvDialect? = null,
        mapping: CsvColumnMapping? = null,
    ): Outcome<ImportPreview> {
        // The account is looked up by id alone; a missing account fails before any parsing work is
        // done.
        val account = db.bankingQueries.selectBankAccountById(accountId).executeAsOneOrNull()
            ?: return Outcome.failure(bankError(
                what = "Bankkonto fehlt.",
                why = "Für den Import muss ein Bankkonto gewählt sein.",
                action = "Konto wählen oder anlegen.",
                dataSaved = false,
            ))

        val warnings = mutableListOf<String>()
        val skipped = mutableListOf<SkippedCsvRow>()
        // CAMT and MT940 reuse the result from prepare, while CSV is parsed here on every call.
        // Caller overrides take precedence over the analysed dialect and mapping, so preview and
        // commit must receive the same overrides to see the same rows.
        val parsed: ParsedBankFile = try {
            if (prepared.parsed != null) {
                prepared.parsed
            } else {
                // Reached only when prepare stored neither result; error throws
                // IllegalStateException, which lands in the RuntimeException clause below.
                val csv = prepared.csv ?: error("CSV analysis missing")
                val result = CsvBankParser.parse(
                    prepared.bytes,
                    dialect ?: csv.dialect,
                    mapping ?: csv.mapping,
                )
                // CSV rows the parser could not use are passed through to the preview; CAMT and
                // MT940 contribute none.
                skipped += result.skipped
                result.file
            }
        } catch (e: BankImportParseException) {
            // Parse exceptions are reported as an incomplete column mapping, and the offered
            // remedy is assigning at least booking date and amount.
            Log.warn("BankImport", "Spaltenzuordnung unvollständig", e)
            return Outcome.failure(bankError(
                what = "Zuordnung der Spalten unvollständig.",
                why = e.message ?: "Die Spalten konnten nicht gelesen werden.",
                action = "Im Schritt \"Spalten zuordnen\" mindestens Buchungsdatum und Betrag zuordnen.",
                dataSaved = false,
            ))
        } catch (e: RuntimeException) {
            // Any other runtime failure during parsing, including the missing-analysis error
            // above, becomes a generic read failure.
            Log.warn("BankImport", "Parserfehler in der Vorschau (${e::class.simpleName})", e)
            return Outcome.failure(bankError(
                what = "Datei konnte nicht gelesen werden.",
                why = e.message ?: "Unbekannter Fehler.",
                action = "Datei und Spaltenzuordnung prüfen.",
                dataSaved = false,
                details = e.toString(),
            ))
        }
        warnings += parsed.warnings
        // Nullbeträge sind keine Umsätze; sie werden mit Hinweis übersprungen.
        val zeroAmount = parsed.transactions.count { it.amount.isZero }
        if (zeroAmount > 0) {
            warnings += "$zeroAmount Zeile(n) mit Betrag 0,00 € übersprungen (keine Umsätze)."
        }
        // From here on only non-zero rows count, and indices in transactions, fingerprints and
        // rows all refer to this filtered list. Example: 12 parsed rows with 2 at 0,00 € produce a
        // warning naming 2, and the remaining 10 are fingerprinted.
        val transactions = parsed.transactions.filter { !it.amount.isZero }
        // Fremdwährung abweisen.
        val foreign = transactions.firstOrNull { !it.currency.equals("EUR", true) }
        // A single foreign row rejects the whole file. The comparison ignores case, so "eur"
        // passes, and only the first foreign currency found is named.
        if (foreign != null) {
            return Outcome.failure(bankError(
                what = "Fremdwährung nicht unterstützt.",
                why = "Die Datei enthält Umsätze in ${foreign.currency}. " +
                    "JalleTix führt Konten nur in EUR.",
                action = "Eine EUR-Datei exportieren.",
                dataSaved = false,
            ))
        }
        // Fingerprints are computed over the whole list at once and are used by position, so entry
        // i must belong to transactions[i] for rows and possibleDuplicates to line up.
        val fingerprints = TransactionFingerprint.forFile(transactions)
        // Exact duplicates are the fingerprints from this file that are already stored for the
        // target account.
        val duplicates = existingFingerprints(accountId, fingerprints)
        // Gleiches Datum und gleicher Betrag wie ein vorhandener Umsatz mit anderem
        // Fingerprint: jeder vorhandene Umsatz zählt nur für eine Zeile.
        val possibleDuplicates = possibleDuplicates(accountId, transactions, fingerprints, duplicates)
        // Each row keeps its fingerprint so commit can filter without recomputing. The two flags
        // are independent inputs, but possibleDuplicates never contains an index whose fingerprint
        // is an exact duplicate.
        val rows = transactions.mapIndexed { index, tx ->
            val fp = fingerprints[index]
            PreviewRow(
                tx,
                fp,
                fp in duplicates,
                possibleDuplicate = index in possibleDuplicates,
            )
        }
        // The number in the warning counts file rows, not existing transactions.
        if (possibleDuplicates.isNotEmpty()) {
            warnings += "${possibleDuplicates.size} Umsatz/Umsätze mit gleichem Datum und " +
                "Betrag sind bereits vorhanden (anderes Dateiformat?) und werden nicht " +
                "importiert, außer Sie bestätigen sie."
        }
        val fileIban = parsed.accountIban?.let(IbanValidator::normalize)
        // A mismatch is only reported when both IBANs are known; the file IBAN is normalized,
        // while account.iban is compared as stored. Here it is just a warning, and only commit
        // turns it into a blocking failure.
        val ibanMismatch = fileIban != null && account.iban != null && fileIban != account.iban
        if (ibanMismatch) warnings += "Die Datei gehört laut IBAN zu einem anderen Konto."

        // A successful preview may consist only of duplicates; commit handles that case without
        // writing anything.
        return Outcome.success(ImportPreview(rows, skipped, warnings, ibanMismatch))
    }

    /**
     * Indizes der Zeilen, deren Datum und Betrag schon im Konto stehen, aber mit
     * einem Fingerprint, der nicht aus dieser Datei stammt. Exakte Duplikate
     * zählen nicht; jeder vorhandene Umsatz deckt höchstens eine Zeile ab.
     */
    private fun possibleDuplicates(
        accountId: String,
        transactions: List<ParsedBankTransaction>,
        fingerprints: List<String>,
        exactDuplicates: Set<String>,
    ): Set<Int> {
        // No transactions means there are no booking dates to query.
        if (transactions.isEmpty()) return emptySet()
        // Existing rows whose fingerprint appears anywhere in this file are excluded, so a
        // transaction already imported from the same file is not also counted as a date-and-amount
        // match.
        val ownFingerprints = fingerprints.toSet()
        // Builds a budget per (booking date, amount) pair: the number of existing account
        // transactions with foreign fingerprints that share that pair. Dates are deduplicated
        // first and queried 400 at a time.
        val candidates = transactions.map { it.bookingDate }.distinct()
            .chunked(400)
            .flatMap { chunk ->
                db.bankingQueries.selectBankTransactionKeysOnDates(accountId, chunk)
                    .executeAsList()
                    .filter { it.fingerprint !in ownFingerprints }
            }
            .groupingBy { it.booking_date to it.amount_cents }
            .eachCount()
            .toMutableMap()
        // Walks the file rows in order and spends one unit of budget per match. Example: the
        // account holds one 12,50 € transaction on a date and the file has two such rows with new
        // fingerprints. The first row takes the budget (1 → 0) and is flagged; the second finds 0
        // and is not.
        val hits = mutableSetOf<Int>()
        transactions.forEachIndexed { index, tx ->
            if (fingerprints[index] in exactDuplicates) return@forEachIndexed
            // The pair must equal the query's booking_date/amount_cents pair by value, so
            // Money.of(tx.amount) has to yield the same type and scale as amount_cents for any
            // match to occur.
            val key = tx.bookingDate to Money.of(tx.amount)
            val remaining = candidates[key] ?: 0
            // Missing keys read as 0, so dates without existing transactions never flag a row.
            if (remaining > 0) {
                hits += index
                candidates[key] = remaining - 1
            }
        }
        return hits
    }

    /**
     * Returns the subset of the given fingerprints already stored for the account; repeated inputs
     * collapse in the set. Example: 1000 fingerprints become three queries of 400, 400 and 200.
     */
    private fun existingFingerprints(accountId: String, fingerprints: List<String>): Set<String> {
        val found = mutableSetOf<String>()
        // In Chunks zu je 400 Parametern abfragen.
        for (chunk in fingerprints.chunked(400)) {
            found += db.bankingQueries.selectExistingFingerprints(accountId, chunk).executeAsList()
        }
        return found
    }

    /**
     * Führt den Import durch (eine Transaktion). [allowIbanMismatch] nur nach
     * expliziter Nutzerbestätigung. Berechnet zunächst die Vorschau gegen das
     * aktuelle Konto neu (Re-Validierung), dann importiert sie atomar.
     */
    fun commit(
        prepared: PreparedImport,
        accountId: String,
        dialect: CsvDialect? = null,
        mapping: CsvColumnMapping? = null,
        saveTemplateAs: String? = null,
        allowIbanMismatch: Boolean = false,
        profile: String = "local",
        importPossibleDuplicates: Boolean = false,
    ): Outcome<ImportResult> {
        // Recomputes the preview against the current database, so the duplicate flags, currency
        // check and IBAN check reflect the data at commit time; any preview failure is returned
        // unchanged.
        val preview = (preview(prepared, accountId, dialect, mapping)).let {
            when (it) {
                is Outcome.Failure -> return it
                is Outcome.Success -> it.value
            }
        }
        // allowIbanMismatch relaxes only this one check; every other preview failure still
        // applies.
        if (preview.ibanMismatch && !allowIbanMismatch) {
            return Outcome.failure(bankError(
                what = "Falsches Konto?",
                why = "Die IBAN in der Datei passt nicht zum gewählten Bankkonto.",
                action = "Das richtige Konto wählen. Nur wenn die Datei sicher zu diesem Konto gehört, den Import bestätigen.",
                dataSaved = false,
            ))
        }

        // Database, company id and timestamp are captured once, so every row, the archive entry
        // and the audit entry share the same instant and company.
        val db = this.db
        val cid = companyId
        val now = clock.now()
        return try {
            // Everything inside the block runs as one transaction, and an exception from any step
            // reaches the catch below.
            val result = TransactionRunner.runAtomic(db) {
                // Fingerprints are read again inside the transaction, so rows stored after the
                // preview was computed are also skipped.
                val alreadyKnown = existingFingerprints(accountId, preview.rows.map { it.fingerprint })
                // Exact duplicates are always dropped, and possible duplicates are dropped unless
                // importPossibleDuplicates is set. Example: 10 rows with 3 exact and 2 possible
                // duplicates and no confirmation leave 5 to insert.
                val toInsert = preview.rows.filter {
                    it.fingerprint !in alreadyKnown &&
                        (importPossibleDuplicates || !it.possibleDuplicate)
                }
                // This return comes before the template is saved, so saveTemplateAs has no effect
                // when nothing new is imported. All rows are then reported as duplicates, and no
                // import id or document id exists.
                if (toInsert.isEmpty()) {
                    // Alles schon da. Keine Datei-Archiv-Dublette, kein Importdatensatz.
                    return@runAtomic ImportResult(
                        null,
                        preview.rows.size,
                        0,
                        preview.rows.size,
                        preview.skipped.size,
                        null,
                        null,
                    )
                }
                // Vorlage zuerst, damit der Importdatensatz auf sie verweist.
                val templateId = if (saveTemplateAs != null && prepared.csv != null) {
                    // Templates are only saved for CSV imports. Overrides from the mapping step
                    // win over the analysed values, which is the same choice preview made.
                    saveTemplateInternal(
                        name = saveTemplateAs,
                        accountId = accountId,
                        dialect = dialect ?: prepared.csv.dialect,
                        mapping = mapping ?: prepared.csv.mapping,
                        signature = prepared.csv.headerSignature,
                        now = now,
                    )
                } else {
                    null
                }
                val importId = IdGenerator.newId()
                // Dates come from inserted rows only, so the first and last booking dates and the
                // document date describe what this import added; toInsert is non-empty here, so
                // minOf and maxOf cannot throw.
                val fileSpan = toInsert.map { it.tx.bookingDate }
                // The original bytes are archived once for each import that actually inserts rows,
                // dated by the latest inserted booking date.
                val documentId = archive.importBytes(
                    originalFilename = prepared.fileName,
                    bytes = prepared.bytes,
                    mimeType = mimeFor(prepared.format),
                    source = DocumentSource.IMPORT,
                    formatTag = prepared.format.label,
                    documentDate = fileSpan.maxOf { it },
                    now = now,
                ).document.id
                // duplicate_count counts every row not inserted, including possible duplicates
                // left out; with the example above it is 5.
                db.bankingQueries.insertBankImport(
                    id = importId,
                    bank_account_id = accountId,
                    source_format = prepared.format.name,
                    file_name = prepared.fileName,
                    imported_at = now,
                    template_id = templateId,
                    row_count = preview.rows.size.toLong(),
                    imported_count = toInsert.size.toLong(),
                    duplicate_count = (preview.rows.size - toInsert.size).toLong(),
                    status = "IMPORTED",
                    document_id = documentId,
                    undone_at = null,
                    first_booking_date = fileSpan.minOf { it },
                    last_booking_date = fileSpan.maxOf { it },
                )
                // Beleg mit dem Importdatensatz verknüpfen.
                archive.linkToEntity(
                    documentId = documentId,
                    entityType = DocumentEntityType.BANK_IMPORT,
                    entityId = importId,
                )
                // Sums the row counts the database reports for each insert; this sum feeds both
                // the audit entry and the result.
                var inserted = 0
                for (row in toInsert) {
                    val tx = row.tx
                    // Gegenkonto-IBAN ohne Leerraum und in Großbuchstaben speichern;
                    // leere Felder werden zu null.
                    val counterpartyName = tx.counterpartyName?.ifBlank { null }
                    // Example: " de12 3456 " is stored as "DE123456", and a whitespace-only IBAN
                    // becomes null.
                    val counterpartyIban =
                        tx.counterpartyIban
                            ?.filterNot { it.isWhitespace() }
                            ?.uppercase()
                            ?.ifBlank { null }
                    // reference itself is never null here, but blank text is stored as null.
                    val reference = tx.reference.ifBlank { null }
                    // Currency is written as EUR because preview has already rejected any other
                    // currency. Each row starts as UNMATCHED and carries the import id, which undo
                    // uses to find it.
                    val affected = db.bankingQueries.insertBankTransaction(
                        id = IdGenerator.newId(),
                        bank_account_id = accountId,
                        bank_import_id = importId,
                        booking_date = tx.bookingDate,
                        value_date = tx.valueDate,
                        amount_cents = Money.of(tx.amount),
                        currency = "EUR",
                        counterparty_name = counterpartyName,
                        counterparty_iban = counterpartyIban,
                        reference = reference,
                        end_to_end_reference = tx.endToEndId,
                        external_transaction_id = tx.transactionId,
                        fingerprint = row.fingerprint,
                        status = "UNMATCHED",
                        created_at = now,
                    ).value
                    // Example: 5 rows to insert, each reporting 1 affected row, give inserted = 5.
                    inserted += affected.toInt()
                }
                // The metadata JSON is assembled by hand from format.name and three counts, with
                // duplicates computed as rows minus inserted.
                AuditLog.append(
                    db = db,
                    companyId = cid,
                    profile = profile,
                    entityType = "BANK_IMPORT",
                    entityId = importId,
                    operation = AuditOperation.IMPORT_BANK_TRANSACTIONS,
                    now = now,
                    metadataJson = "{\"format\":\"${prepared.format.name}\"," +
                        "\"imported\":$inserted,\"duplicates\":${preview.rows.size - inserted}," +
                        "\"skipped\":${preview.skipped.size}}",
                )
                // The result holds total preview rows, inserted rows, rows minus inserted, skipped
                // CSV rows, and the new import, document and template ids.
                ImportResult(
                    importId,
                    preview.rows.size,
                    inserted,
                    preview.rows.size - inserted,
                    preview.skipped.size,
                    documentId,
                    templateId,
                )
            }
            Outcome.success(result)
        } catch (e: RuntimeException) {
            // Any runtime exception from the block, including one from archiving or saving the
            // template, is reported as this single generic failure; its text relies on runAtomic
            // having rolled everything back.
            Outcome.failure(bankError(
                what = "Import fehlgeschlagen.",
                why = "Der Import wurde abgebrochen, es wurde nichts gespeichert.",
                action = "Datei prüfen und erneut versuchen.",
                dataSaved = false,
                details = e.toString(),
            ))
        }
    }

    /**
     * The when has no else branch, so adding a format value means choosing its MIME type here.
     */
    private fun mimeFor(format: BankFileFormat): String = when (format) {
        BankFileFormat.CSV -> "text/csv"
        BankFileFormat.CAMT_052, BankFileFormat.CAMT_053 -> "application/xml"
        BankFileFormat.MT940 -> "text/plain"
    }

    // ----- Vorlagen -----------------------------------------------------

    fun listTemplates(): List<BankImportTemplateView> =
        db.bankingQueries.selectBankImportTemplatesByCompany(companyId).executeAsList().map(::toView)

    /**
     * Used by prepare to preselect a template whose stored header signature equals the analysed
     * one, limited to the current company.
     */
    fun templatesForSignature(signature: String): List<BankImportTemplateView> =
        db.bankingQueries.selectBankImportTemplatesBySignature(companyId, signature)
            .executeAsList().map(::toView)

    /** Speichert (oder überschreibt) eine Spaltenzuordnung als Vorlage. */
    fun saveTemplate(
        name: String,
        accountId: String?,
        dialect: CsvDialect,
        mapping: CsvColumnMapping,
        headerSignature: String?,
    ): Outcome<String> {
        // Blank names are rejected; other names are trimmed in saveTemplateInternal, so "  Konto "
        // and "Konto" address the same template.
        if (name.isBlank()) {
            return Outcome.failure(bankError(
                what = "Name fehlt.",
                why = "Die Vorlage braucht einen Namen.",
                action = "z. B. \"Sparkasse Geschäftskonto\".",
                dataSaved = false,
            ))
        }
        // Runs in its own transaction; unlike commit, exceptions from runAtomic are not converted
        // into a failure Outcome.
        val id = TransactionRunner.runAtomic(db) {
            saveTemplateInternal(name, accountId, dialect, mapping, headerSignature, clock.now())
        }
        return Outcome.success(id)
    }

    /**
     * Upsert keyed by company and trimmed name. Both callers run it inside runAtomic, so the
     * lookup and the write share one transaction.
     */
    private fun saveTemplateInternal(
        name: String,
        accountId: String?,
        dialect: CsvDialect,
        mapping: CsvColumnMapping,
        signature: String?,
        now: kotlin.time.Instant,
    ): String {
        val existing =
            db.bankingQueries.selectBankImportTemplateByName(companyId, name.trim()).executeAsOneOrNull()
        // The dialect is stored both as full JSON and as separate delimiter, encoding and
        // date-format columns; toView reads only the JSON.
        val mappingJson = json.encodeToString(CsvColumnMapping.serializer(), mapping)
        val dialectJson = json.encodeToString(CsvDialect.serializer(), dialect)
        // An update replaces account, dialect, mapping and signature but keeps the stored id, name
        // and created_at; now is only used for new templates.
        return if (existing != null) {
            db.bankingQueries.updateBankImportTemplate(
                bank_account_id = accountId,
                source_format = "CSV",
                column_mapping_json = mappingJson,
                delimiter = dialect.delimiter.toString(),
                encoding = dialect.encoding,
                date_format = dialect.dateFormat.name,
                dialect_json = dialectJson,
                header_signature = signature,
                id = existing.id,
            )
            existing.id
        } else {
            val id = IdGenerator.newId()
            db.bankingQueries.insertBankImportTemplate(
                id = id,
                company_id = companyId,
                bank_account_id = accountId,
                name = name.trim(),
                source_format = "CSV",
                column_mapping_json = mappingJson,
                delimiter = dialect.delimiter.toString(),
                encoding = dialect.encoding,
                date_format = dialect.dateFormat.name,
                dialect_json = dialectJson,
                header_signature = signature,
                created_at = now,
            )
            id
        }
    }

    /**
     * A stored JSON value that no longer decodes yields a null dialect or mapping instead of
     * failing the whole list.
     */
    private fun toView(row: Bank_import_template): BankImportTemplateView =
        BankImportTemplateView(
            id = row.id,
            name = row.name,
            bankAccountId = row.bank_account_id,
            format = row.source_format,
            dialect = row.dialect_json?.let {
                runCatching { json.decodeFromString(CsvDialect.serializer(), it) }.getOrNull()
            },
            mapping = row.column_mapping_json?.let {
                runCatching { json.decodeFromString(CsvColumnMapping.serializer(), it) }.getOrNull()
            },
            headerSignature = row.header_signature,
        )

    // ----- Historie & Rückgängig ---------------------------------------

    fun history(): List<ImportHistoryRow> =
        db.bankingQueries.selectBankImportsByCompany(companyId).executeAsList().map { r ->
            val import = Bank_import(
                r.id, r.bank_account_id, r.source_format, r.file_name, r.imported_at,
                r.template_id, r.row_count, r.imported_count, r.duplicate_count, r.status,
                r.document_id, r.undone_at, r.first_booking_date, r.last_booking_date,
            )
            // Only IMPORTED rows are checked for bookings, with one count query per such row; any
            // other status gets a fixed already-undone text.
            val block = if (import.status == "IMPORTED") undoBlockReason(import.id) else "Bereits rückgängig gemacht."
            // The third argument is true only for an IMPORTED row with no booked or allocated
            // transactions, and the fourth carries the reason shown otherwise.
            ImportHistoryRow(
                import,
                r.account_name,
                import.status == "IMPORTED" && block == null,
                block,
            )
        }

    /**
     * Returns null when no import with that id exists; the lookup is not limited to the current
     * company.
     */
    fun find(importId: String): Bank_import? =
        db.bankingQueries.selectBankImportById(importId).executeAsOneOrNull()

    /**
     * Grund, warum der Import nicht rückgängig gemacht werden kann, oder null.
     * Blockiert, sobald Umsätze dieses Imports zugeordnet oder gebucht sind.
     */
    private fun undoBlockReason(importId: String): String? {
        // Any positive count blocks undo, and the count is echoed in the reason text.
        val booked = db.bankingQueries.countBookedAllocationsOfImport(importId)
            .executeAsOne().toLong()
        return if (booked > 0) {
            "$booked Umsätze sind bereits zugeordnet oder gebucht."
        } else {
            null
        }
    }

    /**
     * Checks existence and status outside the transaction, then re-checks bookings inside it
     * before deleting. Returns the stored imported_count.
     */
    fun undo(importId: String, profile: String = "local"): Outcome<Int> {
        val db = this.db
        val import = find(importId) ?: return Outcome.failure(bankError(
            what = "Import nicht gefunden.",
            why = "Der Import existiert nicht mehr.",
            action = "Liste neu laden.",
        ))
        // A repeated undo is reported as a failure with dataSaved = true, because the earlier undo
        // already took effect.
        if (import.status != "IMPORTED") {
            return Outcome.failure(bankError(
                what = "Import bereits rückgängig gemacht.",
                why = "Dieser Import wurde schon entfernt.",
                action = "Nichts weiter zu tun.",
                dataSaved = true,
            ))
        }
        val cid = companyId
        val now = clock.now()
        return try {
            val removed = TransactionRunner.runAtomic(db) {
                // Checked again inside the transaction, so bookings made after the history was
                // loaded still block. Throwing leaves runAtomic, and the catch below turns the
                // exception into a failure.
                val reason = undoBlockReason(importId)
                if (reason != null) throw UndoBlockedException(reason)
                // The reported count comes from the import record, not from the number of rows the
                // deletes remove.
                val count = import.imported_count.toInt()
                // Zuerst die Zuordnungen, dann die Umsätze des Imports löschen.
                db.bankingQueries.deleteAllocationsOfImport(importId)
                db.bankingQueries.deleteBankTransactionsOfImport(importId)
                // Der Importdatensatz bleibt als Nachweis, dass importiert wurde.
                db.bankingQueries.markBankImportUndone(now, importId)
                AuditLog.append(
                    db = db,
                    companyId = cid,
                    profile = profile,
                    entityType = "BANK_IMPORT",
                    entityId = importId,
                    operation = AuditOperation.UNDO_BANK_IMPORT,
                    now = now,
                    metadataJson = "{\"removed\":$count}",
                )
                count
            }
            Outcome.success(removed)
        } catch (e: UndoBlockedException) {
            // Only blocked undos are mapped here; any other runtime exception from the transaction
            // propagates to the caller.
            Outcome.failure(bankError(
                what = "Import kann nicht rückgängig gemacht werden.",
                why = "${e.reason} Festgeschriebene Buchungen werden nie gelöscht " +
                    "(GoBD); der Import bleibt als Nachweis bestehen.",
                action = "Fehlerhafte Zuordnungen im Abgleich mit \"Aufheben\" korrigieren - " +
                    "das erzeugt eine Stornobuchung. Nicht benötigte Umsätze lassen sich " +
                    "\"Ignorieren\".",
                dataSaved = true,
            ))
        }
    }

    /**
     * Private carrier that aborts the atomic block with a reason and lets undo tell a blocked undo
     * apart from other failures.
     */
    private class UndoBlockedException(val reason: String) : RuntimeException(reason)
}
