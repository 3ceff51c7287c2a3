/*
 * Prepares and packages a DATEV export for one company. prepare reads journal lines, partners and
 * stored person accounts. It maps them to DATEV bookings, stores the newly allocated person
 * accounts that the bookings use, and resolves a document file for each referenced journal entry.
 * It then builds the header, booking batch and master batch, and collects every issue in one list.
 * preview condenses that result for display, and assemble turns it into a ZIP holding the booking
 * CSV, an optional master data CSV, optional document files and the overview PDF. prepare must run
 * first, because preview and assemble only read the DatevPrepared it returns.
 */
package de.jalletix.domain.datevexport

import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.datev.DatevPackageEntry
import de.jalletix.datev.DatevValidationContext
import de.jalletix.datev.DatevValidator
import de.jalletix.datev.DatevWriters
import de.jalletix.datev.DatevZipPackager
import de.jalletix.domain.accounting.ChartOfAccountsSeeder
import de.jalletix.domain.reporting.toCents
import de.jalletix.domain.tax.TaxSettingsRepository
import de.jalletix.model.datev.DatevBooking
import de.jalletix.model.datev.DatevBookingBatch
import de.jalletix.model.datev.DatevHeader
import de.jalletix.model.datev.DatevIssue
import de.jalletix.model.datev.DatevIssueSeverity
import de.jalletix.model.datev.DatevMasterBatch
import de.jalletix.model.datev.DatevMasterRecord
import de.jalletix.pdf.ReportPdfWriter
import java.io.File
import java.util.UUID
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.toJavaLocalDateTime

/** The bookings of the prepared package's booking batch. */
val DatevPrepared.bookings: List<DatevBooking> get() = bookingBatch.bookings

/**
 * Builds a DATEV export:
 * journal lines → DATEV bookings + partner master data →
 * validation → document resolution → package assembly.
 */
public class DatevExportService(
    private val db: JalleTixDatabase,
    private val companyId: String,
    private val info: DatevCompanyInfo,
) {
    /**
     * Steps run in a fixed order: the mapper needs the allocated person accounts, document
     * resolution needs the mapper's entry sources and bookings, and validation needs the finished
     * batch. The result is returned even when it holds ERROR issues, so the caller decides whether
     * to export.
     */
    public fun prepare(period: DatevPeriod, options: DatevExportOptions, createdAt: LocalDateTime): DatevPrepared {
        val q = db.taxQueries
        // Journal rows for the company between period.from and period.to become DatevSourceLine
        // values; debit and credit pass through toCents, so the mapper works in integer cents.
        val lines = q.selectDatevLines(companyId, period.from, period.to)
            .executeAsList()
            .map { r ->
                DatevSourceLine(
                    entryId = r.entry_id, bookingDate = r.booking_date, documentDate = r.document_date,
                    description = r.description, reference = r.reference,
                    sourceType = r.source_entity_type, sourceId = r.source_entity_id,
                    reversesEntryId = r.reverses_entry_id, lineId = r.line_id, position = r.position.toInt(),
                    debitCents = toCents(r.debit), creditCents = toCents(r.credit),
                    partnerType = r.partner_type, partnerId = r.partner_id,
                    accountNumber = r.account_number, accountRole = r.account_role,
                    taxCode = r.tax_code, buKey = r.datev_bu_key,
                    salesDocumentNumber = r.sales_document_number,
                    incomingInvoiceNumber = r.incoming_invoice_number,
                )
            }

        val customers = q.selectDatevCustomers(companyId).executeAsList()
        val suppliers = q.selectDatevSuppliers(companyId).executeAsList()
        // Stored person accounts are keyed by the pair of party type and party id, so a partner
        // keeps the account number it had in earlier exports.
        val stored = q.selectDatevPersonAccounts(companyId).executeAsList()
            .associate { (it.party_type to it.party_id) to it.account_number }
        // allocate combines the stored numbers with customer and supplier numbers. Whatever it
        // assigns anew is reported in newlyAllocated and exists only in memory until it is
        // persisted below.
        val persons = DatevPersonAccounts.allocate(
            customers = customers.map { it.id to it.customer_number },
            suppliers = suppliers.map { it.id to it.supplier_number },
            existing = stored,
        )

        val automatic = ChartOfAccountsSeeder.automaticTaxCodes(info.chartOfAccounts)
        // Besides bookings and its own issues, the mapping reports the partner ids it used and one
        // source pair per journal entry, which is passed to the document query.
        val mapping = DatevBookingMapper.map(lines, persons, period.from, period.to, automaticAccounts = automatic)
        // This is a mutable copy so that document and validation issues can be appended in the
        // order they arise.
        val issues = mapping.issues.toMutableList()

        // Persist newly allocated person accounts, but only those the bookings actually use.
        val usedKeys = (mapping.usedCustomerIds.map { "CUSTOMER" to it } + mapping.usedSupplierIds.map { "SUPPLIER" to it }).toSet()
        // Allocations for partners that no booking uses are not stored. The match compares type
        // strings, so it only works when newlyAllocated uses the same CUSTOMER and SUPPLIER
        // literals.
        val toPersist = persons.newlyAllocated.filter { (type, id, _) -> (type to id) in usedKeys }
        if (toPersist.isNotEmpty()) {
            // All inserts run in one transaction, so either every new used account is stored or
            // none is; this write happens in prepare, before any package exists.
            db.transaction {
                for ((type, id, account) in toPersist) q.insertDatevPersonAccount(companyId, type, id, account)
            }
        }

        // Belege: resolve a document for each entry referenced by a booking.
        val documents = mutableListOf<DatevPackagedDocument>()
        // docByEntry gives each journal entry its packaged document, while documents holds each
        // document row once, even when several entries share it.
        val docByEntry = HashMap<String, DatevPackagedDocument>()
        var entriesWithoutDocument = 0
        // This lists the entries reached by at least one booking, each with the source reference
        // of the last such booking. It is used to skip unreferenced entries and to name the
        // booking in issue texts.
        val refByEntry = mapping.bookings.filter { it.journalEntryId != null }.associate { it.journalEntryId!! to it.sourceReference }
        // These are the package paths already handed out, so uniquePath never returns the same
        // path twice within one package.
        val usedPaths = HashSet<String>()
        for ((entryId, src) in mapping.entrySources) {
            if (entryId !in refByEntry) continue // no booking references this entry
            // Null parts of the entry source are sent as empty strings. executeAsOneOrNull yields
            // null when no document row matches.
            val row = q.selectDatevDocumentForEntry(
                companyId, entryId, src.first ?: "", src.second ?: "",
            ).executeAsOneOrNull()
            val file = row?.let { File(it.storage_path) }
            // A missing document only adds a WARNING and counts the entry in
            // entriesWithoutDocument; the export goes on without that document.
            if (row == null) {
                entriesWithoutDocument++
                issues += DatevIssue(
                    code = "DATEV_DOCUMENT_MISSING",
                    severity = DatevIssueSeverity.WARNING,
                    what = "Zur Buchung ${refByEntry[entryId] ?: entryId} gibt es keinen Beleg.",
                    why = "Der Steuerberater kann die Buchung ohne Beleg nicht nachvollziehen.",
                    action = "Hängen Sie den Beleg an die Buchung an oder exportieren Sie ohne Belegverknüpfung.",
                    entryId = entryId,
                    reference = refByEntry[entryId],
                )
                continue
            }
            // file is non-null here because row is. A row whose stored path is no longer a regular
            // file is handled like a missing document, but with its own issue code.
            if (!file!!.isFile) {
                entriesWithoutDocument++
                issues += DatevIssue(
                    code = "DATEV_DOCUMENT_FILE",
                    severity = DatevIssueSeverity.WARNING,
                    what = "Die Belegdatei zu ${refByEntry[entryId] ?: entryId} wurde nicht gefunden.",
                    why = "Die Datei ist im Belegarchiv nicht mehr vorhanden.",
                    action = "Prüfen Sie das Belegarchiv unter Einstellungen > Belege.",
                    entryId = entryId,
                    reference = refByEntry[entryId],
                )
                continue
            }
            // nameUUIDFromBytes gives a name-based UUID, so the same document id yields the same
            // GUID in every export.
            val guid = UUID.nameUUIDFromBytes(("jalletix-document:" + row.id).toByteArray()).toString()
            // A document shared by several entries keeps one GUID and one path per package.
            val doc = documents.find { it.documentId == row.id }?.let {
                DatevPackagedDocument(entryId, row.id, it.guid, it.path, it.source)
            } ?: run {
                val path = uniquePath(row.original_filename, guid, usedPaths)
                DatevPackagedDocument(entryId, row.id, guid, path, file)
            }
            docByEntry[entryId] = doc
            // Only the first entry's copy goes into documents; later entries that share the
            // document appear only in docByEntry.
            if (documents.none { it.documentId == row.id }) documents += doc
        }

        // Annotate bookings with their document link.
        val bookings = if (options.documentLinks) {
            // With documentLinks on, each booking whose journal entry has a document gets exactly
            // one documentInfo pair; other bookings stay unchanged.
            mapping.bookings.map { b ->
                val doc = docByEntry[b.journalEntryId]
                if (doc != null) {
                    b.copy(
                        documentInfo = listOf(
                            if (options.documentFiles) "Belegdatei" to doc.path else "Beleg" to doc.path.substringAfterLast('/'),
                        ),
                    )
                } else b
            }
        } else mapping.bookings

        // One header is shared by the booking batch and the master batch, so both carry the same
        // period, numbers and creation time.
        val header = DatevHeader(
            createdAt = createdAt,
            consultantNumber = info.consultantNumber,
            clientNumber = info.clientNumber,
            fiscalYearStart = fiscalYearStart(period.from),
            dateFrom = period.from,
            dateTo = period.to,
            label = ("JalleTix " + period.label).take(DatevValidator.MAX_LABEL),
            chartOfAccounts = info.chartCode,
            committed = TaxSettingsRepository.load(db, companyId).datevFestschreibung,
        )
        // Master records are built for every used partner regardless of options.masterData,
        // because the overview and assemble count them.
        val masterBatch = DatevMasterBatch(header, masterRecords(customers, suppliers, persons, mapping))
        val bookingBatch = DatevBookingBatch(header, bookings)

        // The account numbers of the company's own chart are given to the validator as the known
        // accounts.
        val accountNumbers = db.accountingQueries.selectAccountsByCompany(companyId).executeAsList().map { it.number }.toSet()
        val validation = DatevValidationContext(
            knownAccounts = accountNumbers,
            personAccounts = if (options.masterData) masterBatch.records.map { it.account }.toSet() else null,
        )
        issues += DatevValidator.validate(bookingBatch, validation)

        // An empty batch is not rejected here: it adds an ERROR issue next to any validator
        // findings, and the method still returns.
        if (bookings.isEmpty()) {
            issues += DatevIssue(
                code = "DATEV_NO_BOOKINGS",
                severity = DatevIssueSeverity.ERROR,
                what = "Im Zeitraum gibt es keine festgeschriebenen Buchungen.",
                why = "Ein leerer Buchungsstapel kann nicht importiert werden.",
                action = "Wählen Sie einen Zeitraum mit Buchungen.",
            )
        }

        // This counts distinct account numbers across both sides of all bookings. For example,
        // 8400 against 10001 and 8400 against 10002 give 3.
        val involved = bookings.flatMap { listOf(it.account, it.counterAccount) }.toSet().size
        return DatevPrepared(
            period = period, options = options,
            bookingBatch = bookingBatch, masterBatch = masterBatch,
            documents = documents, issues = issues,
            entryCount = mapping.entrySources.size,
            entriesWithoutDocument = entriesWithoutDocument,
            accountCount = involved,
        )
    }

    /**
     * This reads only the prepared data and the company info, with no database access.
     */
    public fun preview(prepared: DatevPrepared): DatevPreview = DatevPreview(
        period = prepared.period,
        chartCode = info.chartOfAccounts,
        consultantNumber = info.consultantNumber,
        clientNumber = info.clientNumber,
        bookingCount = prepared.bookingBatch.bookings.size,
        entryCount = prepared.entryCount,
        withoutDocument = prepared.entriesWithoutDocument,
        issues = prepared.issues,
    )

    /** Assembles the ZIP package; also returns the documents actually included. */
    public fun assemble(prepared: DatevPrepared, createdOn: LocalDate, createdAt: LocalDateTime): Pair<ByteArray, List<DatevPackagedDocument>> {
        // The writer is chosen by the header's format version; checkNotNull throws
        // IllegalStateException when no writer exists for that version.
        val writer = checkNotNull(DatevWriters.forVersion(prepared.bookingBatch.header.version.versionNumber)) { "unsupported DATEV format version" }
        val bookingName = "EXTF_Buchungsstapel_${prepared.period.label}.csv"
        val masterName = "EXTF_Debitoren_Kreditoren.csv"

        val entries = mutableListOf<DatevPackageEntry>()
        // The booking CSV is always the first entry, and the master data CSV follows only when
        // options.masterData is set.
        entries += DatevPackageEntry(bookingName, writer.writeBookings(prepared.bookingBatch))
        if (prepared.options.masterData) {
            entries += DatevPackageEntry(masterName, writer.writeMasterData(prepared.masterBatch))
        }
        // A document whose file cannot be read at this point is left out of both the ZIP and
        // includedDocs without an issue, so the overview counts only the files actually packed.
        val includedDocs = if (prepared.options.documentFiles) {
            prepared.documents.mapNotNull { doc ->
                runCatching { doc.source.readBytes() }.getOrNull()?.let {
                    entries += DatevPackageEntry(doc.path, it)
                    doc
                }
            }
        } else emptyList()

        val overviewName = "Exportuebersicht_${prepared.period.label}.pdf"
        // The overview's contents table follows the entry order. Documents appear as one summary
        // row for the Belege/ folder, and the overview lists itself because it is added last.
        val files = buildList {
            add(bookingName to "Buchungsstapel (EXTF 700, ${prepared.bookingBatch.bookings.size} Buchungssätze)")
            if (prepared.options.masterData) add(masterName to "Stammdaten Debitoren und Kreditoren (${prepared.masterBatch.records.size} Konten)")
            if (includedDocs.isNotEmpty()) add("Belege/" to "${includedDocs.size} Belegdateien, je Buchung in \"Beleginfo\" benannt")
            add(overviewName to "Diese Übersicht")
        }
        // Master records with an account below 70000 count as customers and all others as
        // suppliers, matching the ranges in the overview notes. For example, accounts 10001, 10002
        // and 70001 give 2 customers and 1 supplier.
        val customerCount = prepared.masterBatch.records.count { it.account.toLong() < 70000 }
        val overview = DatevExportOverview.build(
            DatevOverviewInput(
                companyName = info.companyName,
                createdOn = createdOn,
                period = prepared.period,
                chartCode = info.chartCode,
                consultantNumber = info.consultantNumber,
                clientNumber = info.clientNumber,
                fileName = packageFileName(prepared.period),
                bookingCount = prepared.bookingBatch.bookings.size,
                entryCount = prepared.entryCount,
                totalCents = prepared.totalCents,
                accountCount = prepared.accountCount,
                customerCount = customerCount,
                supplierCount = prepared.masterBatch.records.size - customerCount,
                documentCount = includedDocs.size,
                missingDocuments = prepared.entriesWithoutDocument,
                options = prepared.options,
                packageFiles = files,
                issues = prepared.issues,
            )
        )
        // The overview is rendered last because its file list and document count depend on the
        // entries above.
        entries += DatevPackageEntry(overviewName, ReportPdfWriter.render(overview))

        // createdAt is passed to the packager as the timestamp, and the second value tells the
        // caller which documents were packed.
        return DatevZipPackager.pack(entries, timestamp = createdAt.toJavaLocalDateTime()) to includedDocs
    }

    /**
     * This combines the period label and client number, so client 12345 gives
     * DATEV_<label>_12345.zip; the overview shows this same name as the package.
     */
    public fun packageFileName(period: DatevPeriod): String =
        "DATEV_${period.label}_${info.clientNumber}.zip"

    // ---- helpers --------------------------------------------------------------------------------

    private fun fiscalYearStart(from: LocalDate): LocalDate {
        // The start month is clamped to 1 through 12. If the period starts in or after that month,
        // the fiscal year began in the same calendar year, otherwise in the year before. For
        // example, start month 7 and a period from March give 1 July of the previous year.
        val month = info.fiscalYearStartMonth.coerceIn(1, 12)
        val year = if (from.month.ordinal + 1 >= month) from.year else from.year - 1
        return LocalDate(year, month, 1)
    }

    private fun uniquePath(originalName: String, guid: String, used: MutableSet<String>): String {
        // The extension is the text after the last dot, lowercased, limited to letters and digits
        // and at most 5 characters; it is empty when the name has no dot.
        val ext = originalName.substringAfterLast('.', "").lowercase().filter { it.isLetterOrDigit() }.take(5)
        // In the stem, each run of characters outside A-Z, a-z, 0-9, dot, underscore and dash
        // becomes one underscore. Outer underscores and dots are trimmed, the stem is cut to 40
        // characters, and it becomes Beleg when nothing is left.
        val stem = originalName.substringBeforeLast('.')
            .replace(Regex("[^A-Za-z0-9._-]+"), "_").trim('_', '.').take(40).ifEmpty { "Beleg" }
        // The first 8 GUID characters tell apart documents with the same name; for example, scan
        // 01.PDF gives Belege/scan_01_<8 chars>.pdf.
        var candidate = "Belege/${stem}_${guid.take(8)}" + if (ext.isNotEmpty()) ".$ext" else ""
        var i = 2
        // used.add returns false for a path already taken, so the suffixes _2, _3 and so on are
        // tried until one is new. The accepted path is then recorded in used.
        while (!used.add(candidate)) {
            candidate = "Belege/${stem}_${guid.take(8)}_$i" + if (ext.isNotEmpty()) ".$ext" else ""
            i++
        }
        return candidate
    }

    /**
     * Records are built only for partners that some booking uses and that have an allocated
     * account; all other partners are skipped.
     */
    private fun masterRecords(
        customers: List<de.jalletix.data.SelectDatevCustomers>,
        suppliers: List<de.jalletix.data.SelectDatevSuppliers>,
        persons: DatevPersonAccounts,
        mapping: DatevMapping,
    ): List<DatevMasterRecord> {
        val records = mutableListOf<DatevMasterRecord>()
        for (c in customers) {
            if (c.id !in mapping.usedCustomerIds) continue
            val account = persons.customerAccount(c.id) ?: continue
            val company = c.company_name?.takeIf { it.isNotBlank() }
            val person = c.last_name?.takeIf { it.isNotBlank() }
            // Persons prefer the last name and companies the company name, each falling back to
            // the other and then to the customer number. Blank names count as missing.
            val displayName = when {
                c.type == "PERSON" -> person ?: company
                else -> company ?: person
            } ?: c.customer_number
            records += DatevMasterRecord(
                account = account,
                name = displayName.ifBlank { c.customer_number },
                // 1 = natural person, 2 = company
                addresseeType = if (c.type == "PERSON") 1 else 2,
                firstName = c.first_name?.takeIf { c.type == "PERSON" && it.isNotBlank() },
                countryCode = euCountry(c.vat_id),
                vatId = euNumber(c.vat_id),
                street = c.street,
                postalCode = c.postal_code,
                city = c.city,
                datevCountry = c.country_code,
                email = c.email,
                phone = c.phone,
                additionalAddressInfo = c.address_line2,
                website = c.website,
                customerNumber = c.customer_number,
                taxNumber = c.tax_number,
                language = datevLanguage(c.language),
                paymentTermDays = c.payment_terms_days?.toInt(),
                isSupplier = false,
                partnerNumber = c.customer_number,
            )
        }
        for (s in suppliers) {
            if (s.id !in mapping.usedSupplierIds) continue
            val account = persons.supplierAccount(s.id) ?: continue
            // Suppliers are always written as companies and add bank data, which customer records
            // do not carry.
            records += DatevMasterRecord(
                account = account,
                name = s.name.ifBlank { s.supplier_number },
                addresseeType = 2,
                countryCode = euCountry(s.vat_id),
                vatId = euNumber(s.vat_id),
                street = s.street,
                postalCode = s.postal_code,
                city = s.city,
                datevCountry = s.country_code,
                email = s.email,
                phone = s.phone,
                additionalAddressInfo = s.address_line2,
                website = s.website,
                iban = s.iban,
                bic = s.bic,
                bankName = s.bank_name,
                taxNumber = s.tax_number,
                paymentTermDays = s.payment_terms_days?.toInt(),
                isSupplier = true,
                partnerNumber = s.supplier_number,
            )
        }
        // Records come out in ascending numeric account order, with customers and suppliers mixed
        // by number.
        return records.sortedBy { it.account.toLong() }
    }

    /** The VAT ID without whitespace and in upper case, if it starts with two letters
     *  followed by at least one more character; otherwise null. */
    private fun normalizedVatId(vatId: String?): String? =
        vatId?.filterNot { it.isWhitespace() }
            ?.takeIf { it.length > 2 && it[0].isLetter() && it[1].isLetter() }
            ?.uppercase()

    /**
     * This is only the two-letter prefix of a normalized VAT ID, and null when the ID has no such
     * prefix.
     */
    private fun euCountry(vatId: String?): String? = normalizedVatId(vatId)?.take(2)

    /** The VAT ID without its country prefix; an ID without a prefix is returned as is
     *  unless it is blank. */
    private fun euNumber(vatId: String?): String? =
        normalizedVatId(vatId)?.drop(2) ?: vatId?.takeIf { it.isNotBlank() }

    /** DATEV Sprach-ID. */
    private fun datevLanguage(iso: String?): Int? = when (iso?.lowercase()?.take(2)) {
        "de" -> 1
        "fr" -> 4
        "en" -> 5
        "it" -> 19
        "es" -> 10
        else -> null
    }
}
