/*
 * Tests the catalog CSV import in its call order. parseFile detects the delimiter and header.
 * suggestMapping assigns columns to item fields by header name. buildPreview checks each row
 * against the company's units, tax codes, accounts and existing SKUs, and commit writes the rows
 * that pass. Each test works on its own CompanyTestDb, which is closed afterwards.
 */
package de.jalletix.domain.catalog

import de.jalletix.core.error.Outcome
import de.jalletix.core.ids.IdGenerator
import de.jalletix.core.money.UnitPrice
import de.jalletix.core.money.VatRate
import de.jalletix.domain.accounting.ChartOfAccountsSeeder
import de.jalletix.domain.catalog.csv.ItemImportField
import kotlinx.datetime.LocalDate
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class CatalogCsvImportTest {
    private val t = CompanyTestDb()

    @AfterTest
    fun close() = t.close()

    @Test
    fun `a catalog file imports its valid rows with unit and tax code, and skips a bad price and a known SKU`() {
        val unitId = t.standardUnit("HUR", "Stunde")
        val ust19 = IdGenerator.newId()
        // A 19 % tax code has to exist before a "USt %" value of 19 can resolve to it.
        t.db.accountingQueries.insertTaxCode(
            ust19, t.companyId, "UST19", "USt 19 %", "UST", VatRate.ofInt(19), LocalDate(2020, 1, 1),
            null, null, null, null, null, null, true,
        )
        // ART-1 exists before the import, so the file's ART-1 row is a duplicate.
        CreateCatalogItemUseCase().execute(
            t.db, t.companyId, "local",
            CatalogItemInput("ART-1", "Vorhanden", null, CatalogItemType.PRODUCT, null, UnitPrice.parseGerman("1"), null, null, null, notes = null),
            t.now,
        )
        // One file holds a BOM, semicolon delimiters, a quoted name that contains the delimiter,
        // German number format, an unparseable price and an empty line.
        val csv = "\uFEFFArt.-Nr.;Bezeichnung;Typ;Einheit;Preis netto;USt %\n" +
            "LEI-1;\"Planung; Elektro\";Leistung;HUR;1.450,50;19\n" +
            "LEI-2;Prüfung;Leistung;HUR;abc;19\n" +
            "\n" +
            "ART-1;Kabel;Artikel;;2,85;7\n"
        val useCase = CatalogCsvImportUseCase()
        val parsed = assertIs<Outcome.Success<*>>(useCase.parseFile(csv.toByteArray())).value as de.jalletix.domain.catalog.csv.CatalogCsvParseResult
        assertEquals(';', parsed.delimiter)
        val mapping = useCase.suggestMapping(parsed.header)
        // Columns count from zero, so "USt %", which follows five other headers, is column 5.
        assertEquals(5, mapping.columnFor(ItemImportField.VatRatePercent))

        val preview = useCase.buildPreview(t.db, t.companyId, parsed, mapping)
        // The empty line yields no row. LEI-1 is valid, LEI-2 fails on the price "abc", and ART-1
        // is valid but a duplicate.
        assertEquals(listOf(true, false, true), preview.map { it.isValid })
        assertEquals(listOf(false, false, true), preview.map { it.isDuplicate })

        // With skipDuplicates only LEI-1 is written, so the count is 1.
        val imported = useCase.commit(t.db, t.companyId, "local", preview, skipDuplicates = true, now = t.now)
        assertEquals(1, assertIs<Outcome.Success<Int>>(imported).value)
        val item = CatalogItemRepository.listActive(t.db, t.companyId).single { it.sku == "LEI-1" }
        assertEquals("Planung; Elektro", item.name)
        assertEquals(unitId, item.unitId)
        assertEquals(ust19, item.vatCodeId)
        // In "1.450,50" the dot is read as the thousands separator and the comma as the decimal
        // mark.
        assertEquals(UnitPrice.parseGerman("1450,5"), item.netPrice)
        // Without LEI-1 the preview holds only an invalid row and a duplicate, and commit refuses
        // a batch that has nothing to import.
        assertTrue(useCase.commit(t.db, t.companyId, "local", preview.drop(1), true, t.now) is Outcome.Failure)
    }

    @Test
    fun `a mapped revenue account number is imported as that account`() {
        // Seeding SKR03 provides account 8400, which the Erlöskonto column refers to by number.
        ChartOfAccountsSeeder.seed(t.db, t.companyId, ChartOfAccountsSeeder.Chart.SKR03)
        val erloese = CatalogItemRepository.accountOptions(t.db, t.companyId).single { it.number == "8400" }.id
        val csv = "\uFEFFBezeichnung;Preis netto;Erlöskonto\nPlanung;100,00;8400\n"
        val useCase = CatalogCsvImportUseCase()
        val parsed = assertIs<Outcome.Success<*>>(useCase.parseFile(csv.toByteArray())).value as de.jalletix.domain.catalog.csv.CatalogCsvParseResult
        val preview = useCase.buildPreview(t.db, t.companyId, parsed, useCase.suggestMapping(parsed.header))

        assertIs<Outcome.Success<Int>>(useCase.commit(t.db, t.companyId, "local", preview, skipDuplicates = true, now = t.now))
        // The account number from the file is stored as that account's id.
        assertEquals(erloese, CatalogItemRepository.listActive(t.db, t.companyId).single().revenueAccountId)
    }
}
