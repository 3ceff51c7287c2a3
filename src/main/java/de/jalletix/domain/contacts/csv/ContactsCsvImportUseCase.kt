/*
 * Turns raw CSV bytes into customer or supplier records in three stages that the caller drives in
 * order. First parseFile decodes the file. Next a column mapping comes from a header guess or a
 * saved template, and the matching preview method uses it to check each row against the database.
 * Then a commit method writes the selected preview rows and one audit entry inside
 * TransactionRunner.runAtomic. Mapping templates are stored through db.contactsQueries as JSON,
 * keyed by company, entity type and trimmed name. The class holds no state, so every database
 * method takes db and companyId explicitly.
 */
package de.jalletix.domain.contacts.csv

import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.core.ids.IdGenerator
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.data.tx.TransactionRunner
import de.jalletix.domain.audit.AuditLog
import de.jalletix.domain.audit.AuditOperation
import de.jalletix.domain.contacts.AddressInput
import de.jalletix.domain.contacts.ContactKind
import de.jalletix.domain.contacts.ContactNumberingService
import de.jalletix.domain.contacts.ContactPersonInput
import de.jalletix.domain.contacts.ContactType
import de.jalletix.domain.contacts.CustomerDraft
import de.jalletix.domain.contacts.CustomerDuplicateDetector
import de.jalletix.domain.contacts.CustomerRepository
import de.jalletix.domain.contacts.SupplierDraft
import de.jalletix.domain.contacts.SupplierDuplicateDetector
import de.jalletix.domain.contacts.SupplierRepository
import kotlin.time.Instant

/**
 * Bringt die CSV-Bausteine ([CsvFormatDetector], [CsvMappingJson]) zum
 * Kunden-/Lieferanten-Import zusammen.
 *
 * Der Import läuft in mehreren Schritten:
 *  1. [parseFile] liest die Rohbytes (reiner [ByteArray]) und liefert die geparste
 *     CSV inkl. Kopfzeile sowie erkanntem Begrenzer und Encoding.
 *  2. Die UI legt anhand der Kopfzeile eine Zuordnung an — initial per Heuristik
 *     ([suggestCustomerMapping] bzw. [suggestSupplierMapping]) oder aus einer
 *     gespeicherten Vorlage ([applyCustomerTemplate] bzw. [applySupplierTemplate])
 *     — und baut daraus die Vorschau ([buildCustomerPreview] bzw. [buildSupplierPreview]).
 *     Die Vorschau prüft zeilenweise Pflichtfelder SOWIE Duplikate.
 *  3. [commitCustomers] bzw. [commitSuppliers] übernimmt die gültigen Zeilen
 *     atomar; nicht zugeordnete Felder werden ignoriert. Duplikate werden
 *     je nach Caller-Flag übersprungen.
 *
 * Zusätzlich werden wiederverwendbare Import-Vorlagen gespeichert/gelesen
 * ([saveCustomerMappingTemplate]/[listCustomerMappingTemplates] bzw. die
 * Lieferanten-Pendants).
 */
class ContactsCsvImportUseCase {

    /**
     * Builds the failure that both commit methods return when no row is left to import; dataSaved
     * = false tells the caller that nothing was written.
     */
    private fun <T> fileError(why: String): Outcome<T> = Outcome.failure(
        AppError(
            what = "Die Datei konnte nicht gelesen werden.",
            why = why,
            action = "Bitte prüfen Sie die Datei und versuchen Sie es erneut.",
            dataSaved = false,
        ),
    )

    /**
     * Liest die Datei und liefert bei Fehlern eine verständliche deutsche Meldung:
     * leere Datei, keine Kopfzeile, keine Zeilen.
     */
    fun parseFile(bytes: ByteArray): Outcome<ParsedCsv> {
        // Rejects zero bytes before decoding, so decodeBytes and the header search never run on an
        // empty input.
        if (bytes.isEmpty()) {
            return Outcome.failure(
                AppError(
                    what = "Die Datei konnte nicht gelesen werden.",
                    why = "Die Datei ist leer.",
                    action = "Bitte prüfen Sie die Datei und versuchen Sie es erneut.",
                    dataSaved = false,
                ),
            )
        }
        // decodeBytes returns the decoded text together with the encoding label it chose. The
        // label is handed to parse so that ParsedCsv carries it and saveTemplate can store it with
        // a template.
        val (text, encoding) = CsvFormatDetector.decodeBytes(bytes)
        // Leading blank lines are skipped. For "\n\nName;Ort\n…" the header line is "Name;Ort". A
        // file that decodes to nothing but whitespace and line breaks yields null here.
        val firstLine = text.lineSequence().firstOrNull { it.isNotBlank() }
        if (firstLine == null) {
            return Outcome.failure(
                AppError(
                    what = "Die Datei konnte nicht gelesen werden.",
                    why = "Es wurde keine Kopfzeile gefunden.",
                    action = "Bitte prüfen Sie die Datei und versuchen Sie es erneut.",
                    dataSaved = false,
                ),
            )
        }
        // Only this first non-blank line is inspected to choose the delimiter; data rows play no
        // part in the choice.
        val delimiter = CsvFormatDetector.detectDelimiter(firstLine)
        // Only IllegalArgumentException from parse becomes a failure; any other exception type
        // propagates to the caller unchanged.
        val parsed = try {
            CsvFormatDetector.parse(text, delimiter, encoding)
        } catch (e: IllegalArgumentException) {
            // The exception message becomes the user-facing reason; the German fallback text is
            // used only when the message is null.
            return Outcome.failure(
                AppError(
                    what = "Die Datei konnte nicht gelesen werden.",
                    why = e.message ?: "Es wurden keine Zeilen gefunden.",
                    action = "Bitte prüfen Sie die Datei und versuchen Sie es erneut.",
                    dataSaved = false,
                ),
            )
        }
        return Outcome.success(parsed)
    }

    /** Schlägt eine Ausgangszuordnung für den Kunden-Import anhand der Kopfzeilennamen vor. */
    fun suggestCustomerMapping(header: List<String>): CustomerCsvColumnMapping =
        CustomerCsvColumnMapping.guess(header)

    /** Schlägt eine Ausgangszuordnung für den Lieferanten-Import anhand der Kopfzeilennamen vor. */
    fun suggestSupplierMapping(header: List<String>): SupplierCsvColumnMapping =
        SupplierCsvColumnMapping.guess(header)

    /**
     * Baut die Vorschau für den Kunden-Import: je Datenzeile wird geprüft, ob ein
     * Name vorhanden ist (sonst Pflichtfehler), ob ein Duplikat existiert (mit
     * Grund), und die Ziel-Werte extrahiert.
     */
    fun buildCustomerPreview(
        db: JalleTixDatabase,
        companyId: String,
        parsed: ParsedCsv,
        mapping: CustomerCsvColumnMapping,
    ): List<CustomerCsvPreviewRow> = parsed.rows.mapIndexed { index, row ->
        val name = mapping.cell(row, CustomerImportField.Name)?.takeIf { it.isNotBlank() }.orEmpty()
        // Email, VAT ID and number are kept in locals because each feeds both the duplicate lookup
        // and the preview row.
        val email = mapping.cell(row, CustomerImportField.Email)
        val vatId = mapping.cell(row, CustomerImportField.VatId)
        val number = mapping.cell(row, CustomerImportField.Number)
        // A missing name is the only row error raised here; every other field is optional at
        // preview time.
        val issues = buildList {
            if (name.isBlank()) add("Name fehlt")
        }
        // One detector call runs per data row, so preview cost grows with file size. Only the
        // first match is kept, and its reason is shown. A nameless row is still checked, with ""
        // as its name.
        val duplicate = CustomerDuplicateDetector.findDuplicates(
            db = db,
            companyId = companyId,
            name = name,
            email = email,
            vatId = vatId,
            customerNumber = number,
        ).firstOrNull()
        // rowIndex is the zero-based position within parsed.rows, which counts data rows only, not
        // the line in the file.
        CustomerCsvPreviewRow(
            rowIndex = index,
            number = number,
            name = name,
            street = mapping.cell(row, CustomerImportField.Street),
            postalCode = mapping.cell(row, CustomerImportField.PostalCode),
            city = mapping.cell(row, CustomerImportField.City),
            email = email,
            phone = mapping.cell(row, CustomerImportField.Phone),
            vatId = vatId,
            paymentTermsDaysRaw = mapping.cell(row, CustomerImportField.PaymentTermsDays),
            taxHandling = parseTaxHandlingCell(mapping.cell(row, CustomerImportField.TaxHandling)),
            contactPersonName = mapping.cell(row, CustomerImportField.ContactPersonName),
            contactPersonEmail = mapping.cell(row, CustomerImportField.ContactPersonEmail),
            notes = mapping.cell(row, CustomerImportField.Notes),
            isDuplicate = duplicate != null,
            duplicateReason = duplicate?.reason,
            errors = issues,
        )
    }

    /**
     * Übernimmt gültige Zeilen als Kunden atomar. Der Name geht in das Namensfeld
     * (Firmenkunde); Anschrift / Zahlungsziel / Steuervermerk / Notizen / Ansprechpartner
     * folgen aus der Zuordnung. Fehlt die Kundennummer oder ist sie schon vergeben,
     * wird fortlaufend vergeben. Duplikate werden je [skipDuplicates] übersprungen.
     * Ein IMPORT-Audit-Eintrag hält fest, wie viele Kunden importiert wurden.
     */
    fun commitCustomers(
        db: JalleTixDatabase,
        companyId: String,
        profile: String,
        rows: List<CustomerCsvPreviewRow>,
        skipDuplicates: Boolean,
        now: Instant,
    ): Outcome<Int> {
        // Example with skipDuplicates = true and three rows (one invalid, one valid duplicate, one
        // valid new): only the new row passes. With false, the valid duplicate is imported as
        // well.
        val importable = rows.filter { row ->
            row.isValid && !(skipDuplicates && row.isDuplicate)
        }
        // The check runs before the transaction, so an empty selection writes neither contacts nor
        // an audit entry.
        if (importable.isEmpty()) {
            return fileError("Keine der Zeilen war gültig oder alle waren Duplikate.")
        }
        // The counter lives outside the runAtomic lambda so that its final value can be returned
        // after the block.
        var imported = 0
        TransactionRunner.runAtomic(db) {
            // Every row becomes a ContactType.COMPANY with the name as companyName. First and last
            // name, shipping address, website and tax number stay null. paymentTermsDaysRaw "30"
            // becomes 30, while "30 Tage" becomes null without any error.
            importable.forEach { row ->
                val draft = CustomerDraft(
                    companyId = companyId,
                    type = ContactType.COMPANY,
                    companyName = row.name,
                    firstName = null,
                    lastName = null,
                    billingAddress = buildAddress(row.street, row.postalCode, row.city),
                    shippingAddress = null,
                    email = row.email,
                    phone = row.phone,
                    website = null,
                    vatId = row.vatId,
                    taxNumber = null,
                    paymentTermsDays = row.paymentTermsDaysRaw?.toIntOrNull(),
                    taxHandling = row.taxHandling,
                    notes = row.notes,
                )
                // Three-way number choice. A blank or missing cell draws the next number. A number
                // not yet used by this company is kept. A taken number, e.g. an existing "K-1001",
                // is silently replaced by the next free one.
                val chosenNumber = row.number
                val number = if (chosenNumber.isNullOrBlank()) {
                    ContactNumberingService.assignNext(db, companyId, ContactKind.CUSTOMER)
                } else if (CustomerRepository.getByNumber(db, companyId, chosenNumber) == null) {
                    chosenNumber
                } else {
                    ContactNumberingService.assignNext(db, companyId, ContactKind.CUSTOMER)
                }
                // The returned id is needed to attach the contact person to the new customer.
                val customerId = CustomerRepository.insert(db, draft, number, now)
                // A contact person is added only when a non-blank name exists; an email without a
                // name is dropped.
                row.contactPersonName?.takeIf { it.isNotBlank() }?.let { personName ->
                    CustomerRepository.addContactPerson(
                        db,
                        ContactKind.CUSTOMER,
                        customerId,
                        ContactPersonInput(
                            name = personName,
                            email = row.contactPersonEmail,
                        ),
                    )
                }
                imported++
            }
            // Written once, after the loop and inside the same runAtomic block, so count equals
            // the number of rows inserted. entityId is the fixed marker "csv-import" because no
            // single contact is meant.
            AuditLog.append(
                db = db,
                companyId = companyId,
                profile = profile,
                entityType = "CUSTOMER",
                entityId = "csv-import",
                operation = AuditOperation.IMPORT_CONTACTS,
                now = now,
                metadataJson = """{"entity":"CUSTOMER","count":$imported}""",
            )
        }
        // The returned count matches importable.size when the block completes.
        return Outcome.success(imported)
    }

    /**
     * Speichert (oder überschreibt, gleicher Vorlagenname) eine Import-Vorlage für
     * den Kunden-Import. Die Zuordnung (Kopfzeilenname → Ziel-Feld) wird anhand der
     * Kopfzeile der [parsed]-CSV als JSON gesichert, sodass die Vorlage später
     * direkt wiederverwendbar ist.
     */
    fun saveCustomerMappingTemplate(
        db: JalleTixDatabase,
        companyId: String,
        name: String,
        parsed: ParsedCsv,
        mapping: CustomerCsvColumnMapping,
        now: Instant,
    ): Outcome<Unit> = saveTemplate(
        db = db,
        companyId = companyId,
        entityType = "CUSTOMER",
        name = name,
        parsed = parsed,
        now = now,
        headerMap = { header ->
            header.withIndex().mapNotNull { (index, h) ->
                mapping.columnToField[index]
                    ?.takeIf { it != CustomerImportField.Ignored }
                    ?.let { h to it.name }
            }.toMap()
        },
    )

    /**
     * Alle gespeicherten Kunden-Vorlagen eines Mandanten — mit der gespeicherten
     * Zuordnung (Kopfzeile → Ziel-Feld), bereit zum Anwenden über
     * [applyCustomerTemplate].
     */
    fun listCustomerMappingTemplates(
        db: JalleTixDatabase,
        companyId: String,
    ): List<CustomerImportMappingTemplateOption> = db.contactsQueries
        .selectImportMappingTemplates(companyId, "CUSTOMER")
        .executeAsList()
        .map { row ->
            val headerMap = CsvMappingJson.decode(row.mapping_json)
                .mapNotNull { (header, fieldName) ->
                    CustomerImportField.entries.firstOrNull { it.name == fieldName }
                        ?.let { field -> header to field }
                }
                .toMap()
            // The stored delimiter string is reduced to its first character, with ';' if it is
            // empty. Stored field names matching no current enum entry were already dropped by the
            // mapNotNull above.
            CustomerImportMappingTemplateOption(
                id = row.id,
                name = row.name,
                delimiter = row.delimiter.firstOrNull() ?: ';',
                encodingLabel = row.encoding,
                headerToField = headerMap,
            )
        }

    /**
     * Wendet eine gespeicherte Kunden-Vorlage auf eine aktuelle Kopfzeile an: je
     * Spalte wird das gemerkte Ziel-Feld nachgeschlagen (über den Kopfzeilennamen),
     * unbekannte Spalten bleiben [CustomerImportField.Ignored].
     */
    fun applyCustomerTemplate(
        template: CustomerImportMappingTemplateOption,
        header: List<String>,
    ): CustomerCsvColumnMapping = CustomerCsvColumnMapping(
        columnToField = header.mapIndexed { index, name ->
            index to (template.headerToField[name] ?: CustomerImportField.Ignored)
        }.toMap(),
    )

    /** Baut die Vorschau für den Lieferanten-Import (Pflichtfeld + Duplikat je Zeile). */
    fun buildSupplierPreview(
        db: JalleTixDatabase,
        companyId: String,
        parsed: ParsedCsv,
        mapping: SupplierCsvColumnMapping,
    ): List<SupplierCsvPreviewRow> = parsed.rows.mapIndexed { index, row ->
        val name = mapping.cell(row, SupplierImportField.Name)?.takeIf { it.isNotBlank() }.orEmpty()
        // Suppliers additionally read the IBAN, because the supplier duplicate check also compares
        // it.
        val email = mapping.cell(row, SupplierImportField.Email)
        val vatId = mapping.cell(row, SupplierImportField.VatId)
        val number = mapping.cell(row, SupplierImportField.Number)
        // Kept in a local because it goes both to the detector and into the preview row.
        val iban = mapping.cell(row, SupplierImportField.Iban)
        val issues = buildList {
            if (name.isBlank()) add("Name fehlt")
        }
        // Like the customer path, only the first match and its reason are kept. A row with name ""
        // is still checked.
        val duplicate = SupplierDuplicateDetector.findDuplicates(
            db = db,
            companyId = companyId,
            name = name,
            email = email,
            vatId = vatId,
            supplierNumber = number,
            iban = iban,
        ).firstOrNull()
        // Unlike customers, supplier rows carry bank details and have no contact person or tax
        // handling.
        SupplierCsvPreviewRow(
            rowIndex = index,
            number = number,
            name = name,
            street = mapping.cell(row, SupplierImportField.Street),
            postalCode = mapping.cell(row, SupplierImportField.PostalCode),
            city = mapping.cell(row, SupplierImportField.City),
            email = email,
            phone = mapping.cell(row, SupplierImportField.Phone),
            vatId = vatId,
            iban = iban,
            bic = mapping.cell(row, SupplierImportField.Bic),
            bankName = mapping.cell(row, SupplierImportField.BankName),
            paymentTermsDaysRaw = mapping.cell(row, SupplierImportField.PaymentTermsDays),
            notes = mapping.cell(row, SupplierImportField.Notes),
            isDuplicate = duplicate != null,
            duplicateReason = duplicate?.reason,
            errors = issues,
        )
    }

    /** Übernimmt gültige Zeilen als Lieferanten atomar (Duplikate je nach [skipDuplicates] übersprungen). */
    fun commitSuppliers(
        db: JalleTixDatabase,
        companyId: String,
        profile: String,
        rows: List<SupplierCsvPreviewRow>,
        skipDuplicates: Boolean,
        now: Instant,
    ): Outcome<Int> {
        // Same selection rule as for customers: valid rows only, minus duplicates when
        // skipDuplicates is set.
        val importable = rows.filter { row ->
            row.isValid && !(skipDuplicates && row.isDuplicate)
        }
        // Checked before the transaction, so nothing, including the audit entry, is written when
        // no row qualifies.
        if (importable.isEmpty()) {
            return fileError("Keine der Zeilen war gültig oder alle waren Duplikate.")
        }
        var imported = 0
        // Each supplier gets one address built from street, postal code and city; website and tax
        // number are always null.
        TransactionRunner.runAtomic(db) {
            importable.forEach { row ->
                val draft = SupplierDraft(
                    companyId = companyId,
                    name = row.name,
                    address = buildAddress(row.street, row.postalCode, row.city),
                    email = row.email,
                    phone = row.phone,
                    website = null,
                    vatId = row.vatId,
                    taxNumber = null,
                    iban = row.iban,
                    bic = row.bic,
                    bankName = row.bankName,
                    paymentTermsDays = row.paymentTermsDaysRaw?.toIntOrNull(),
                    notes = row.notes,
                )
                // Same numbering rule as for customers, drawn from the SUPPLIER sequence: blank
                // draws the next number, free is kept, taken is replaced by the next number.
                val chosenNumber = row.number
                val number = if (chosenNumber.isNullOrBlank()) {
                    ContactNumberingService.assignNext(db, companyId, ContactKind.SUPPLIER)
                } else if (SupplierRepository.getByNumber(db, companyId, chosenNumber) == null) {
                    chosenNumber
                } else {
                    ContactNumberingService.assignNext(db, companyId, ContactKind.SUPPLIER)
                }
                // The new supplier id is not used further, since no dependent records are created
                // for suppliers.
                SupplierRepository.insert(db, draft, number, now)
                imported++
            }
            // One audit entry per import; count is the number of suppliers inserted in this block.
            AuditLog.append(
                db = db,
                companyId = companyId,
                profile = profile,
                entityType = "SUPPLIER",
                entityId = "csv-import",
                operation = AuditOperation.IMPORT_CONTACTS,
                now = now,
                metadataJson = """{"entity":"SUPPLIER","count":$imported}""",
            )
        }
        return Outcome.success(imported)
    }

    /** Speichert (oder überschreibt) eine Import-Vorlage für den Lieferanten-Import. */
    fun saveSupplierMappingTemplate(
        db: JalleTixDatabase,
        companyId: String,
        name: String,
        parsed: ParsedCsv,
        mapping: SupplierCsvColumnMapping,
        now: Instant,
    ): Outcome<Unit> = saveTemplate(
        db = db,
        companyId = companyId,
        entityType = "SUPPLIER",
        name = name,
        parsed = parsed,
        now = now,
        headerMap = { header ->
            header.withIndex().mapNotNull { (index, h) ->
                mapping.columnToField[index]
                    ?.takeIf { it != SupplierImportField.Ignored }
                    ?.let { h to it.name }
            }.toMap()
        },
    )

    /** Alle gespeicherten Lieferanten-Vorlagen eines Mandanten. */
    fun listSupplierMappingTemplates(
        db: JalleTixDatabase,
        companyId: String,
    ): List<SupplierImportMappingTemplateOption> = db.contactsQueries
        .selectImportMappingTemplates(companyId, "SUPPLIER")
        .executeAsList()
        .map { row ->
            val headerMap = CsvMappingJson.decode(row.mapping_json)
                .mapNotNull { (header, fieldName) ->
                    SupplierImportField.entries.firstOrNull { it.name == fieldName }
                        ?.let { field -> header to field }
                }
                .toMap()
            // Same decoding rules as for customer templates: the first delimiter character or ';',
            // and unknown field names left out.
            SupplierImportMappingTemplateOption(
                id = row.id,
                name = row.name,
                delimiter = row.delimiter.firstOrNull() ?: ';',
                encodingLabel = row.encoding,
                headerToField = headerMap,
            )
        }

    /** Wendet eine gespeicherte Lieferanten-Vorlage auf eine aktuelle Kopfzeile an. */
    fun applySupplierTemplate(
        template: SupplierImportMappingTemplateOption,
        header: List<String>,
    ): SupplierCsvColumnMapping = SupplierCsvColumnMapping(
        columnToField = header.mapIndexed { index, name ->
            index to (template.headerToField[name] ?: SupplierImportField.Ignored)
        }.toMap(),
    )

    // ---- intern ----------------------------------------------------------------------------

    /** Gemeinsames Speichern einer Vorlage für Kunden/Lieferanten (Upsert per Name). */
    private fun saveTemplate(
        db: JalleTixDatabase,
        companyId: String,
        entityType: String,
        name: String,
        parsed: ParsedCsv,
        now: Instant,
        headerMap: (List<String>) -> Map<String, String>,
    ): Outcome<Unit> {
        // Names are compared after trimming and case-sensitively: "Bank " overwrites "Bank", while
        // "bank" creates a separate template.
        val trimmedName = name.trim()
        if (trimmedName.isEmpty()) {
            return Outcome.failure(
                AppError(
                    what = "Die Vorlage konnte nicht gespeichert werden.",
                    why = "Der Name darf nicht leer sein.",
                    action = "Bitte geben Sie einen Namen für die Vorlage ein.",
                    dataSaved = false,
                ),
            )
        }
        // The lambda sees the header of the current file. Example: headers ["Firma","Ort","X"]
        // with columnToField {0→Name, 1→City, 2→Ignored} give {"Firma":"Name","Ort":"City"}.
        // Repeated header names collapse to the last one.
        val mappingJson = CsvMappingJson.encode(headerMap(parsed.headers))
        // Loads all templates of this company and entity type and matches the name in memory; the
        // lookup runs before the transaction starts.
        val existing = db.contactsQueries.selectImportMappingTemplates(companyId, entityType)
            .executeAsList()
            .firstOrNull { it.name == trimmedName }
        TransactionRunner.runAtomic(db) {
            // Upsert per (Mandant, Zieltyp, Name): vorhandene Vorlage ersetzen.
            if (existing != null) {
                // An overwrite deletes the old row and inserts a new one with a fresh IdGenerator
                // id, so the template id changes.
                db.contactsQueries.deleteImportMappingTemplate(existing.id)
            }
            // The delimiter is stored as a one-character string and the encoding label as parsed,
            // for the list methods to read back.
            db.contactsQueries.insertImportMappingTemplate(
                IdGenerator.newId(),
                companyId,
                entityType,
                trimmedName,
                parsed.delimiter.toString(),
                parsed.encoding,
                mappingJson,
                now,
            )
        }
        return Outcome.success(Unit)
    }

    /** Anschrift nur, wenn Straße, PLZ und Ort vorhanden sind. */
    private fun buildAddress(street: String?, postalCode: String?, city: String?): AddressInput? =
        if (street != null && postalCode != null && city != null) {
            // All-or-nothing. Street "Hauptstr. 1" and city "Köln" with no postal code give no
            // address at all, because a blank cell already arrives here as null.
            AddressInput(street = street, postalCode = postalCode, city = city)
        } else {
            null
        }

    /**
     * Reads one mapped cell of a customer row. When columnFor yields null, the field is not mapped
     * and counts as absent. getOrNull covers rows shorter than the header. The value is trimmed,
     * and "  " becomes null, so blanks behave exactly like missing cells downstream.
     */
    private fun CustomerCsvColumnMapping.cell(
        row: List<String>,
        field: CustomerImportField,
    ): String? {
        val index = columnFor(field) ?: return null
        return row.getOrNull(index)?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Supplier counterpart with the same rules: an unmapped field, a short row or a blank cell all
     * give null, and other values come back trimmed.
     */
    private fun SupplierCsvColumnMapping.cell(
        row: List<String>,
        field: SupplierImportField,
    ): String? {
        val index = columnFor(field) ?: return null
        return row.getOrNull(index)?.trim()?.takeIf { it.isNotEmpty() }
    }
}
