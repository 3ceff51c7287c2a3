/*
 * Runs a catalog CSV import in stages: parseFile decodes the bytes and splits off the header,
 * suggestMapping or applyTemplate assigns columns to fields, buildPreview validates each data row
 * and flags SKUs already in the database, and commit inserts the valid rows in one transaction.
 * Mappings can be saved as named templates, stored as a flat JSON object from header text to field
 * name, so a template fits any file whose header names match, whatever their column order.
 * Templates are stored under entity type "ITEM" and replaced when saved again under the same name.
 */
package de.jalletix.domain.catalog

import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.core.ids.IdGenerator
import de.jalletix.core.money.UnitPrice
import de.jalletix.core.money.VatRate
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.data.tx.TransactionRunner
import de.jalletix.domain.audit.AuditLog
import de.jalletix.domain.audit.AuditOperation
import de.jalletix.domain.catalog.csv.CatalogCsvColumnMapping
import de.jalletix.domain.catalog.csv.CatalogCsvParseResult
import de.jalletix.domain.catalog.csv.CatalogCsvPreviewRow
import de.jalletix.domain.catalog.csv.CsvCodec
import de.jalletix.domain.catalog.csv.CsvParser
import de.jalletix.domain.catalog.csv.ImportMappingTemplateOption
import de.jalletix.domain.catalog.csv.ItemImportField
import de.jalletix.domain.catalog.csv.parseItemTypeCell
import kotlin.time.Instant

/**
 * Entity type under which item mapping templates are stored and read.
 */
private const val IMPORT_ENTITY_TYPE = "ITEM"

/**
 * Use cases for importing catalog items from CSV.
 */
class CatalogCsvImportUseCase {
    /**
     * Fails on empty bytes, on text without a non-blank line, and when parsing yields no rows;
     * otherwise the first parsed row is the header.
     */
    fun parseFile(bytes: ByteArray): Outcome<CatalogCsvParseResult> {
        if (bytes.isEmpty()) {
            return Outcome.failure(
                AppError(
                    what = "Die Datei konnte nicht gelesen werden.",
                    why = "Die Datei ist leer.",
                    action = "Bitte wählen Sie eine gültige CSV-Datei aus.",
                    dataSaved = false,
                ),
            )
        }
        // The detected encoding label is kept in the result so a saved template can record it.
        val decoded = CsvCodec.decode(bytes)
        val firstLine = decoded.text.lineSequence().firstOrNull { it.isNotBlank() }
            ?: return Outcome.failure(
                AppError(
                    what = "Die Datei konnte nicht gelesen werden.",
                    why = "Es wurde keine Kopfzeile gefunden.",
                    action = "Bitte prüfen Sie die Datei und versuchen Sie es erneut.",
                    dataSaved = false,
                ),
            )
        // The delimiter is guessed from the first non-blank line only, so a blank first line does
        // not affect the guess.
        val delimiter = CsvParser.detectDelimiter(firstLine)
        val allRows = CsvParser.parse(decoded.text, delimiter)
        if (allRows.isEmpty()) {
            return Outcome.failure(
                AppError(
                    what = "Die Datei konnte nicht gelesen werden.",
                    why = "Es wurden keine Zeilen gefunden.",
                    action = "Bitte prüfen Sie die Datei und versuchen Sie es erneut.",
                    dataSaved = false,
                ),
            )
        }
        val header = allRows.first()
        // A file holding only a header gives an empty list of data rows, not a failure.
        val dataRows = allRows.drop(1)
        return Outcome.success(
            CatalogCsvParseResult(
                header = header,
                dataRows = dataRows,
                delimiter = delimiter,
                encodingLabel = decoded.encodingLabel,
            ),
        )
    }

    fun suggestMapping(header: List<String>): CatalogCsvColumnMapping =
        CatalogCsvColumnMapping.guess(header)

    /**
     * Validates every data row without writing anything; rowIndex is the position among data rows,
     * starting at 0 after the header.
     */
    fun buildPreview(
        db: JalleTixDatabase,
        companyId: String,
        parseResult: CatalogCsvParseResult,
        mapping: CatalogCsvColumnMapping,
    ): List<CatalogCsvPreviewRow> =
        parseResult.dataRows.mapIndexed { index, row ->
            val sku = mapping.buildPreviewCell(row, ItemImportField.Sku)
            val name = mapping.buildPreviewCell(row, ItemImportField.Name) ?: ""
            val itemTypeRaw = mapping.buildPreviewCell(row, ItemImportField.ItemType)
            val itemType = parseItemTypeCell(itemTypeRaw)
            val unitCode = mapping.buildPreviewCell(row, ItemImportField.UnitCode)
            // A missing or empty price cell becomes "0", so a row without a price is valid with a
            // zero price.
            val netPriceRaw = mapping.buildPreviewCell(row, ItemImportField.NetPrice) ?: "0"
            val vatRatePercentRaw = mapping.buildPreviewCell(row, ItemImportField.VatRatePercent)
            val revenueAccount = mapping.buildPreviewCell(row, ItemImportField.RevenueAccount)
            val notes = mapping.buildPreviewCell(row, ItemImportField.Notes)

            val errors = mutableListOf<String>()
            if (name.isBlank()) {
                errors += "Bezeichnung fehlt"
            }
            // Any exception from price parsing counts as an invalid price; the row is still
            // returned with the error listed.
            try {
                UnitPrice.parseGerman(netPriceRaw)
            } catch (_: Throwable) {
                errors += "Nettopreis ungültig"
            }
            // Only SKUs already stored for the company count as duplicates; two rows with the same
            // SKU inside the file are not flagged.
            val duplicate = sku?.let {
                CatalogItemRepository.findBySku(db, companyId, it) != null
            } ?: false

            CatalogCsvPreviewRow(
                rowIndex = index,
                sku = sku,
                name = name,
                description = mapping.buildPreviewCell(row, ItemImportField.Description),
                itemType = itemType,
                unitCode = unitCode,
                netPriceRaw = netPriceRaw,
                vatRatePercentRaw = vatRatePercentRaw,
                revenueAccount = revenueAccount,
                notes = notes,
                isDuplicate = duplicate,
                errors = errors,
            )
        }

    /**
     * Imports rows that are valid, leaving out duplicates only when skipDuplicates is set; fails
     * when no row qualifies.
     */
    fun commit(
        db: JalleTixDatabase,
        companyId: String,
        profile: String,
        rows: List<CatalogCsvPreviewRow>,
        skipDuplicates: Boolean,
        now: Instant,
    ): Outcome<Int> {
        val toImport = rows.filter { row ->
            row.isValid && (!skipDuplicates || !row.isDuplicate)
        }
        if (toImport.isEmpty()) {
            return Outcome.failure(
                AppError(
                    what = "Es wurden keine Artikel importiert.",
                    why = "Keine der Zeilen war gültig oder alle waren Duplikate.",
                    action = "Bitte prüfen Sie die Spaltenzuordnung und die Vorschau.",
                    dataSaved = false,
                ),
            )
        }

        // Caches lookups per unit code and per rate text; getOrPut treats a stored null as absent,
        // so values that resolve to nothing are looked up again on each row.
        val unitCache = mutableMapOf<String, String?>()
        val taxCodeCache = mutableMapOf<String, String?>()
        var imported = 0
        // Inserts and the audit entry share one transaction, so a failure leaves no partial
        // import.
        TransactionRunner.runAtomic(db) {
            // Tax codes and accounts are loaded once per commit and shared by all rows.
            val taxCodeOptions = CatalogItemRepository.taxCodeOptions(db, companyId)
            val accountOptions = CatalogItemRepository.accountOptions(db, companyId)
            toImport.forEach { row ->
                val unitId = row.unitCode?.let { code ->
                    unitCache.getOrPut(code) { UnitRepository.findByCode(db, companyId, code)?.id }
                }
                // A rate cell that matches no tax code leaves the item without a VAT code rather
                // than failing the row.
                val vatRateId = row.vatRatePercentRaw?.let { raw ->
                    taxCodeCache.getOrPut(raw) { resolveTaxCodeIdForRateText(taxCodeOptions, raw) }
                }
                val item = CatalogItem(
                    id = IdGenerator.newId(),
                    companyId = companyId,
                    sku = row.sku,
                    name = row.name.trim(),
                    description = row.description,
                    itemType = row.itemType,
                    unitId = unitId,
                    netPrice = UnitPrice.parseGerman(row.netPriceRaw),
                    vatCodeId = vatRateId,
                    // The cell holds an account number such as "8400"; an unknown number stores no account.
                    revenueAccountId = row.revenueAccount?.trim()
                        ?.let { number -> accountOptions.firstOrNull { it.number == number }?.id },
                    costAccountId = null,
                    active = true,
                    notes = row.notes,
                    createdAt = now,
                    updatedAt = now,
                )
                // imported counts every inserted row and ends up equal to toImport.size.
                CatalogItemRepository.insert(db, item)
                imported++
            }
            // One audit entry for the whole import, carrying the row count in its metadata.
            AuditLog.append(
                db,
                companyId,
                profile,
                "CATALOG_ITEM",
                "csv-import",
                AuditOperation.IMPORT_CATALOG_ITEMS,
                now,
                metadataJson = "{\"count\":$imported}",
            )
        }
        return Outcome.success(imported)
    }

    /**
     * Saves the mapping with the file's delimiter and encoding; an existing template of the same
     * name is deleted and reinserted, both in one transaction.
     */
    fun saveMappingTemplate(
        db: JalleTixDatabase,
        companyId: String,
        name: String,
        parseResult: CatalogCsvParseResult,
        mapping: CatalogCsvColumnMapping,
        now: Instant,
    ): Outcome<Unit> {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) {
            return Outcome.failure(
                AppError(
                    what = "Die Vorlage konnte nicht gespeichert werden.",
                    why = "Der Name darf nicht leer sein.",
                    action = "Bitte geben Sie einen Namen für die Vorlage ein.",
                    dataSaved = false,
                ),
            )
        }
        val headerToField = encodeMappingByHeader(parseResult.header, mapping)
        // Same-name lookup is an exact match on the trimmed name.
        val existing = db.contactsQueries.selectImportMappingTemplates(companyId, "ITEM").executeAsList()
            .find { it.name == trimmed }
        TransactionRunner.runAtomic(db) {
            if (existing != null) {
                db.contactsQueries.deleteImportMappingTemplate(existing.id)
            }
            db.contactsQueries.insertImportMappingTemplate(
                id = IdGenerator.newId(),
                company_id = companyId,
                entity_type = "ITEM",
                name = trimmed,
                delimiter = parseResult.delimiter.toString(),
                encoding = parseResult.encodingLabel,
                mapping_json = headerToField,
                created_at = now,
            )
        }
        return Outcome.success(Unit)
    }

    fun listMappingTemplates(
        db: JalleTixDatabase,
        companyId: String,
    ): List<ImportMappingTemplateOption> =
        db.contactsQueries.selectImportMappingTemplates(companyId, "ITEM").executeAsList().map { row ->
            ImportMappingTemplateOption(
                id = row.id,
                name = row.name,
                delimiter = row.delimiter.firstOrNull() ?: ',',
                encoding = row.encoding,
                headerToField = decodeMappingByHeader(row.mapping_json),
            )
        }

    /**
     * Maps each column by its header text; headers unknown to the template become Ignored, and two
     * columns with the same header text get the same field.
     */
    fun applyTemplate(
        template: ImportMappingTemplateOption,
        header: List<String>,
    ): CatalogCsvColumnMapping {
        val entries = header.mapIndexed { index, col ->
            index to (template.headerToField[col] ?: ItemImportField.Ignored)
        }.toMap()
        return CatalogCsvColumnMapping(entries)
    }

    /**
     * Ignored columns and indexes beyond the header are left out; a column "Art.-Nr." mapped to
     * Sku gives {"Art.-Nr.":"Sku"}.
     */
    private fun encodeMappingByHeader(header: List<String>, mapping: CatalogCsvColumnMapping): String {
        val pairs = mapping.columnToField.entries
            .filter { (_, field) -> field != ItemImportField.Ignored }
            .mapNotNull { (columnIndex, field) ->
                header.getOrNull(columnIndex)?.let { it to field }
            }
        return pairs.joinToString(prefix = "{", postfix = "}") { (colName, field) ->
            "${jsonString(colName)}:${jsonString(field.name)}"
        }
    }

    /**
     * Field names that no longer exist in ItemImportField are dropped; if a header appears twice,
     * the later entry wins.
     */
    private fun decodeMappingByHeader(json: String): Map<String, ItemImportField> {
        val entries = parseFlatJsonObject(json)
        return entries.mapNotNull { (colName, fieldName) ->
            val field = ItemImportField.entries.find { it.name == fieldName } ?: return@mapNotNull null
            colName to field
        }.toMap()
    }

    /**
     * Escapes only backslashes and double quotes, which is all parseFlatJsonObject reads back.
     */
    private fun jsonString(value: String): String {
        val escaped = value.replace("\\", "\\\\").replace("\"", "\\\"")
        return "\"$escaped\""
    }

    /**
     * Reads only an object of string keys and string values with no nesting; a backslash makes the
     * next character literal, so \" gives " and \\ gives \.
     */
    private fun parseFlatJsonObject(json: String): List<Pair<String, String>> {
        val trimmed = json.trim().removePrefix("{").removeSuffix("}").trim()
        if (trimmed.isEmpty()) return emptyList()
        val entries = mutableListOf<Pair<String, String>>()
        var i = 0
        fun readString(): String {
            // A key or value not starting with a quote throws, so malformed stored JSON fails
            // loudly instead of being misread.
            require(trimmed[i] == '"')
            i++
            val sb = StringBuilder()
            while (i < trimmed.length && trimmed[i] != '"') {
                if (trimmed[i] == '\\' && i + 1 < trimmed.length) {
                    i++
                    sb.append(trimmed[i])
                } else {
                    sb.append(trimmed[i])
                }
                i++
            }
            i++ // closing quote
            return sb.toString()
        }
        while (i < trimmed.length) {
            while (i < trimmed.length && trimmed[i].isWhitespace()) i++
            if (i >= trimmed.length) break
            val key = readString()
            // Skips the colon and any whitespace between a key and its value.
            while (i < trimmed.length && (trimmed[i] == ':' || trimmed[i].isWhitespace())) i++
            val value = readString()
            entries += key to value
            // Skips commas and whitespace before the next key.
            while (i < trimmed.length && (trimmed[i] == ',' || trimmed[i].isWhitespace())) i++
        }
        return entries
    }

    /**
     * Returns null when the field is unmapped, the row is shorter than the column index, or the
     * trimmed cell is empty.
     */
    private fun CatalogCsvColumnMapping.buildPreviewCell(row: List<String>, field: ItemImportField): String? =
        columnFor(field)
            ?.let { idx -> row.getOrNull(idx)?.trim()?.takeIf { it.isNotEmpty() } }

    /**
     * Accepts text such as "19 %" or "19": the percent sign is removed before parsing, and the
     * first tax code with the same percent wins; unparsable text gives null.
     */
    private fun resolveTaxCodeIdForRateText(options: List<TaxCodeOption>, raw: String): String? {
        val percent = raw.trim().removeSuffix("%").trim()
        val rate = runCatching { VatRate.parseGerman(percent) }.getOrNull() ?: return null
        return options.find { it.rate.percent == rate.percent }?.id
    }
}
