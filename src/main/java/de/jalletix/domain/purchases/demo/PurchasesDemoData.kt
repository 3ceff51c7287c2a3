/*
 * Seeds a demo company with purchase-side data: incoming e-invoices, manual incoming invoices,
 * cash expenses and scanned receipts. Two local helpers build an InvoiceDocument from plain amount
 * strings and serialize it, either as XML or as a PDF carrying the invoice data. They then archive
 * the bytes, parse them back and create the incoming invoice from the parsed result, so each demo
 * e-invoice passes through writer, archive and reader in that order. Receipts are rendered on the
 * fly as PNG images or PDFs and imported as scans. Account ids are looked up by number on each use
 * and may be null, in which case dependent updates are skipped or the null is passed on.
 */
package de.jalletix.domain.purchases.demo

import de.jalletix.core.ids.IdGenerator
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.core.money.Quantity
import de.jalletix.core.money.UnitPrice
import de.jalletix.core.money.VatRate
import de.jalletix.domain.demo.DemoContext
import de.jalletix.domain.demo.DemoContributor
import de.jalletix.domain.documents.DocumentArchiveService
import de.jalletix.domain.documents.DocumentSource
import de.jalletix.domain.purchases.ExpenseRepository
import de.jalletix.domain.purchases.IncomingInvoiceRepository
import de.jalletix.domain.purchases.ManualIncomingInvoiceRequest
import de.jalletix.domain.purchases.ManualLineRequest
import de.jalletix.domain.purchases.PaymentMethod
import de.jalletix.domain.purchases.PaymentStatus
import de.jalletix.domain.purchases.QuickExpenseRequest
import de.jalletix.domain.purchases.ReceiptsRepository
import de.jalletix.domain.purchases.SupplierMatcher
import de.jalletix.domain.purchases.ocr.HeuristicGermanOcrEngine
import de.jalletix.einvoice.EInvoiceFormat
import de.jalletix.einvoice.desktop.MustangEInvoiceReader
import de.jalletix.einvoice.desktop.MustangEInvoiceWriter
import de.jalletix.model.invoice.Address
import de.jalletix.model.invoice.InvoiceDocument
import de.jalletix.model.invoice.InvoiceLine
import de.jalletix.model.invoice.InvoiceTaxSummaryEntry
import de.jalletix.model.invoice.InvoiceTotals
import de.jalletix.model.invoice.InvoiceTypeCode
import de.jalletix.model.invoice.Party
import de.jalletix.model.invoice.PartyContact
import de.jalletix.model.invoice.PaymentTerms
import de.jalletix.model.invoice.VatCategoryCode
import java.awt.Color
import java.awt.Graphics2D
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.time.Duration
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts

class PurchasesDemoData : DemoContributor {
    override val order: Int = 60

    override suspend fun seed(ctx: DemoContext) {
        // Every service and repository below is built on this one session, and the local helper
        // functions close over them, so all seeded records belong to the company whose id and open
        // data are read here.
        val session = ctx.session
        val db = session.requireDb()
        val cid = session.requireCompanyId()
        val company = session.requireOpen().company
        val docService = DocumentArchiveService(session)
        val einvoiceWriter = MustangEInvoiceWriter()
        val einvoiceReader = MustangEInvoiceReader()
        val supplierMatcher = SupplierMatcher(session)
        // The matcher is passed to the incoming repository and is also called directly for the
        // manual invoices further down, so both paths share one instance.
        val incoming = IncomingInvoiceRepository(session, supplierMatcher)
        val expenses = ExpenseRepository(session)
        val receipts = ReceiptsRepository(session, docService, HeuristicGermanOcrEngine())

        // Returns the id of the company's account with this number, or null when the chart has no
        // such account; executeAsOneOrNull also throws if the query yields more than one row.
        fun account(number: String): String? =
            db.accountingQueries.selectAccountByCompanyAndNumber(cid, number).executeAsOneOrNull()?.id

        // Template buyer built from the open company's own data; each invoice below copies it with
        // its own buyerReference, or with none.
        val buyer = Party(
            name = company.name,
            address = Address(street = company.street, postalCode = company.postal_code, city = company.city, countryCode = company.country_code),
            vatId = company.vat_id,
        )

        // ── E-Invoice (XML) → incoming invoice ─────────────────────────────
        fun seedEinvoice(
            fileName: String,
            format: EInvoiceFormat,
            xrechnung: Boolean,
            buyerOverride: Party,
            num: String,
            issue: LocalDate,
            due: LocalDate,
            net: String,
            vat: String,
            gross: String,
            categoryAccount: String?,
            status: PaymentStatus,
            diagnostic: Boolean = false,
            sellerName: String,
            sellerVat: String,
            sellerCity: String,
        ): String {
            // The three amounts are parsed independently and never checked against each other, so
            // callers must pass consistent figures; for example, 1837.00 net at 19 % gives 349.03
            // VAT and 2186.03 gross.
            val netM = Money.of(Decimal.parsePlain(net))
            val vatM = Money.of(Decimal.parsePlain(vat))
            val grossM = Money.of(Decimal.parsePlain(gross))
            val seller = Party(
                name = sellerName,
                address = Address(street = "Musterstr. 1", postalCode = "04109", city = sellerCity, countryCode = "DE"),
                vatId = sellerVat,
                contact = PartyContact(name = "Buchhaltung", phone = "+49 341 000000", email = "rechnung@${sellerName.lowercase().filter { it.isLetterOrDigit() }.take(20)}.de"),
                email = "rechnung@${sellerName.lowercase().filter { it.isLetterOrDigit() }.take(20)}.de",
            )
            // A single line with quantity 1 and unit price equal to net, at standard rate 19 %, so
            // the line sum equals the supplied net. The totals reuse the caller's net and gross
            // strings verbatim and nothing recomputes VAT.
            val invoiceDoc = InvoiceDocument(
                id = IdGenerator.newId(),
                typeCode = InvoiceTypeCode.COMMERCIAL_INVOICE,
                number = num,
                issueDate = issue,
                dueDate = due,
                seller = seller,
                buyer = buyerOverride,
                paymentTerms = PaymentTerms(description = "Zahlbar ohne Abzug", dueDate = due, iban = "DE02120300000000202051"),
                lines = listOf(
                    InvoiceLine(
                        id = "1",
                        name = "Lieferung / Leistung",
                        quantity = Quantity.of(Decimal.ONE),
                        unitCode = "C62",
                        unitPrice = UnitPrice.of(netM.amount),
                        net = netM,
                        vatCategory = VatCategoryCode.STANDARD,
                        vatRate = VatRate.ofInt(19),
                    ),
                ),
                taxSummary = listOf(
                    InvoiceTaxSummaryEntry(VatCategoryCode.STANDARD, VatRate.ofInt(19), netM, vatM),
                ),
                totals = InvoiceTotals(netM, netM, vatM, grossM, Money.zero(), grossM),
                deliveryDate = issue,
            )
            // The diagnostic flag is passed straight to the writer; it is the only difference
            // between the call with diagnostic = true and the other XML calls.
            val bytes = einvoiceWriter.writeXml(invoiceDoc, format, diagnostic)
            // The bytes are archived first because the archived document's id is needed to link
            // the incoming invoice below; the format tag is "XRechnung" whatever format was
            // requested.
            val importedDoc = docService.importBytes(
                originalFilename = fileName,
                bytes = bytes,
                mimeType = "application/xml",
                source = DocumentSource.GENERATED,
                formatTag = "XRechnung",
                documentDate = issue,
                now = ctx.now,
            )
            // Reads back the bytes just written instead of using invoiceDoc, so the incoming
            // invoice reflects what the reader extracts; a null result throws NullPointerException
            // and aborts the whole seed.
            val parsed = einvoiceReader.read(bytes, fileName)!!
            // Creates the incoming invoice from the parsed data and ties it to the archived XML
            // through the document id.
            val created = incoming.createFromEInvoice(parsed, importedDoc.document.id, ctx.now)
            // The category is set only when the account lookup found the number; otherwise the
            // invoice stays without a category account.
            if (categoryAccount != null) {
                incoming.updateCategoryAccount(created.invoice.id, categoryAccount, ctx.now)
            }
            // The id is returned so that callers can chain further updates, as the OVERDUE marking
            // does.
            return created.invoice.id
        }

        // ── ZUGFeRD → PDF + incoming invoice ───────────────────────────────
        fun seedZugferd(
            fileName: String,
            buyerOverride: Party,
            num: String,
            issue: LocalDate,
            due: LocalDate,
            net: String,
            vat: String,
            gross: String,
            categoryAccount: String?,
            status: PaymentStatus,
            sellerName: String,
            sellerVat: String,
            sellerCity: String,
        ): String {
            val netM = Money.of(Decimal.parsePlain(net))
            val vatM = Money.of(Decimal.parsePlain(vat))
            val grossM = Money.of(Decimal.parsePlain(gross))
            val seller = Party(
                name = sellerName,
                address = Address(street = "Musterstr. 1", postalCode = "04109", city = sellerCity, countryCode = "DE"),
                vatId = sellerVat,
                contact = PartyContact(name = "Buchhaltung", phone = "+49 341 000000", email = "rechnung@${sellerName.lowercase().filter { it.isLetterOrDigit() }.take(20)}.de"),
                email = "rechnung@${sellerName.lowercase().filter { it.isLetterOrDigit() }.take(20)}.de",
            )
            val invoiceDoc = InvoiceDocument(
                id = IdGenerator.newId(),
                typeCode = InvoiceTypeCode.COMMERCIAL_INVOICE,
                number = num,
                issueDate = issue,
                dueDate = due,
                seller = seller,
                buyer = buyerOverride,
                paymentTerms = PaymentTerms(description = "Zahlbar ohne Abzug", dueDate = due, iban = "DE02120300000000202051"),
                lines = listOf(
                    InvoiceLine(
                        id = "1",
                        name = "Lieferung / Leistung",
                        quantity = Quantity.of(Decimal.ONE),
                        unitCode = "C62",
                        unitPrice = UnitPrice.of(netM.amount),
                        net = netM,
                        vatCategory = VatCategoryCode.STANDARD,
                        vatRate = VatRate.ofInt(19),
                    ),
                ),
                taxSummary = listOf(
                    InvoiceTaxSummaryEntry(VatCategoryCode.STANDARD, VatRate.ofInt(19), netM, vatM),
                ),
                totals = InvoiceTotals(netM, netM, vatM, grossM, Money.zero(), grossM),
                deliveryDate = issue,
            )
            // Renders a plain one-page PDF that prints the gross string exactly as passed, such as
            // "58.90", with a dot rather than a German decimal comma.
            val visualPdf = simpleVisualInvoicePdf(sellerName, num, gross)
            // The writer combines the visual PDF with invoiceDoc, and the result is what gets
            // archived and parsed, so the reader must find the invoice data inside these PDF
            // bytes.
            val pdfBytes = einvoiceWriter.writeZugferd(visualPdf, invoiceDoc)
            val importedDoc = docService.importBytes(
                originalFilename = fileName,
                bytes = pdfBytes,
                mimeType = "application/pdf",
                source = DocumentSource.GENERATED,
                formatTag = "ZUGFeRD",
                documentDate = issue,
                now = ctx.now,
            )
            // As in the XML path, the `!!` makes a PDF the reader cannot interpret abort the seed.
            val parsed = einvoiceReader.read(pdfBytes, fileName)!!
            val created = incoming.createFromEInvoice(parsed, importedDoc.document.id, ctx.now)
            if (categoryAccount != null) {
                incoming.updateCategoryAccount(created.invoice.id, categoryAccount, ctx.now)
            }
            return created.invoice.id
        }

        // ── E-Rechnungen ────────────────────────────────────────────────────
        // (a) XRechnung CII offen — Elektro-Großhandel, account 3400, OPEN
        seedEinvoice(
            "2026-88412.xml",
            EInvoiceFormat.XRECHNUNG_CII,
            true,
            buyer.copy(buyerReference = "RE-EINK-2026-0142"),
            "2026-88412",
            LocalDate(2026, 9, 22),
            LocalDate(2026, 10, 6),
            "1837.00",
            "349.03",
            "2186.03",
            account("3400"),
            PaymentStatus.OPEN,
            sellerName = "Elektro-Großhandel Sachsen GmbH",
            sellerVat = "DE141882037",
            sellerCity = "Leipzig",
        )
        // (b) ZUGFeRD Telekom offen
        seedZugferd(
            "1100-2231-0924.pdf",
            buyer.copy(buyerReference = "K-88213"),
            "1100-2231-0924",
            LocalDate(2026, 9, 15),
            LocalDate(2026, 9, 29),
            "49.50",
            "9.40",
            "58.90",
            account("4920"),
            PaymentStatus.OPEN,
            sellerName = "Telekom Deutschland GmbH",
            sellerVat = "DE814645262",
            sellerCity = "Bonn",
        )
        // (c) ZUGFeRD Würth offen
        seedZugferd(
            "6120551921.pdf",
            buyer.copy(buyerReference = "K-70014"),
            "6120551921",
            LocalDate(2026, 9, 12),
            LocalDate(2026, 9, 26),
            "346.77",
            "65.89",
            "412.66",
            account("3400"),
            PaymentStatus.OPEN,
            sellerName = "Würth Handelsgesellschaft",
            sellerVat = "DE146223110",
            sellerCity = "Künzelsau",
        ).also { invoiceId ->
            // mark one incoming as OVERDUE
            incoming.updatePaymentStatus(invoiceId, PaymentStatus.OVERDUE, ctx.now)
        }
        // (d) XRechnung Autohaus Pleißental — no buyer reference, written in diagnostic mode
        seedEinvoice(
            "ER-0921.xml",
            EInvoiceFormat.XRECHNUNG_CII,
            true,
            buyer.copy(buyerReference = null),
            "ER-0921",
            LocalDate(2026, 9, 10),
            LocalDate(2026, 9, 24),
            "575.00",
            "109.25",
            "684.25",
            null,
            PaymentStatus.OPEN,
            diagnostic = true,
            sellerName = "Autohaus Pleißental",
            sellerVat = "DE231118904",
            sellerCity = "Markkleeberg",
        )

        // ── Direct incoming invoices (Adobe reverse-charge; Sparkasse fee)
        // (e) Adobe IE reverse-charge — account 4964, 19 % self-assessed, 71.39 net
        val adobeSupplier = supplierMatcher.matchOrCreate("Adobe Systems Software Ltd.", "IE6364992H", null, ctx.now)
        // The matcher returns a pair whose first element is used as the supplier id. The line
        // carries category REVERSE_CHARGE at rate zero, so the invoice itself shows no VAT.
        val adobeIncoming = incoming.createManual(
            ManualIncomingInvoiceRequest(
                supplierId = adobeSupplier.first,
                invoiceNumber = "IE-9918273",
                invoiceDate = LocalDate(2026, 9, 1),
                dueDate = null,
                categoryAccountId = account("4964"),
                notes = null,
                lines = listOf(
                    ManualLineRequest(
                        description = "Creative Cloud 09/2026",
                        quantity = Quantity.of(Decimal.ONE),
                        unitCode = "C62",
                        unitPrice = UnitPrice.of(Decimal.parsePlain("71.39")),
                        vatCategory = VatCategoryCode.REVERSE_CHARGE,
                        vatRate = VatRate.ZERO,
                        accountId = account("4964"),
                    ),
                ),
            ),
            ctx.now,
        )
        // The line carries rate zero with category REVERSE_CHARGE, so reverseChargeVatRate supplies the
        // 19 % for the self-assessed tax and the matching input tax. That is 19 % of 71.39, or
        // 13.5641 before any rounding.
        incoming.postToAccounting(adobeIncoming.id, "demo", ctx.now, reverseCharge = true, euService = true, reverseChargeVatRate = VatRate.ofInt(19))
        // Posting happens before payment, and the payment amount is the gross reported by the
        // created invoice rather than a literal, so it follows whatever gross createManual
        // computed.
        incoming.recordManualPayment(adobeIncoming.id, adobeIncoming.gross, LocalDate(2026, 9, 26), null, "demo", ctx.now)

        // (f) Sparkasse bank fee — account 4970, 12.90 out of scope
        val sparkasseSupplier = supplierMatcher.matchOrCreate("Sparkasse Leipzig", null, null, ctx.now)
        // Bank fee with category OUT_OF_SCOPE and rate zero; unlike the reverse-charge case, it is
        // posted below with the default options and no VAT rate override.
        val bankFeeIncoming = incoming.createManual(
            ManualIncomingInvoiceRequest(
                supplierId = sparkasseSupplier.first,
                invoiceNumber = "Entgelt 09/2026",
                invoiceDate = LocalDate(2026, 9, 23),
                dueDate = null,
                categoryAccountId = account("4970"),
                notes = null,
                lines = listOf(
                    ManualLineRequest(
                        description = "Kontoführung 09/2026",
                        quantity = Quantity.of(Decimal.ONE),
                        unitCode = "C62",
                        unitPrice = UnitPrice.of(Decimal.parsePlain("12.90")),
                        vatCategory = VatCategoryCode.OUT_OF_SCOPE,
                        vatRate = VatRate.ZERO,
                        accountId = account("4970"),
                    ),
                ),
            ),
            ctx.now,
        )
        // Uses postToAccounting's defaults, with no reverse-charge or EU-service flags.
        incoming.postToAccounting(bankFeeIncoming.id, "demo", ctx.now)
        // The payment date equals the invoice date, and the amount is again taken from the created
        // invoice's gross.
        incoming.recordManualPayment(bankFeeIncoming.id, bankFeeIncoming.gross, LocalDate(2026, 9, 23), null, "demo", ctx.now)

        // ── Receipt expenses (cash) ─────────────────────────────────────────
        expenses.create(
            QuickExpenseRequest(
                date = LocalDate(2026, 9, 8),
                merchant = "Büromarkt Böttcher",
                description = "Bürobedarf",
                gross = Money.of(Decimal.parsePlain("34.90")),
                vatRate = VatRate.ofInt(19),
                paymentMethod = PaymentMethod.CASH,
                paymentAccountId = account("1000"),
                categoryAccountId = account("4930"),
            ),
            "demo",
            ctx.now,
        )
        // Only gross and rate are given; any split into net and VAT is left to the expense
        // repository. Both cash expenses use account 1000 for payment and differ only in category
        // account.
        expenses.create(
            QuickExpenseRequest(
                date = LocalDate(2026, 9, 23),
                merchant = "Aral Tankstelle",
                description = "Tanken Firmenwagen",
                gross = Money.of(Decimal.parsePlain("78.52")),
                vatRate = VatRate.ofInt(19),
                paymentMethod = PaymentMethod.CASH,
                paymentAccountId = account("1000"),
                categoryAccountId = account("4500"),
            ),
            "demo",
            ctx.now,
        )

        // ── Receipts ────────────────────────────────────────────────────────

        // (g) Receipt seeding helper
        fun seedReceipt(
            fileName: String,
            mimeType: String,
            bytes: ByteArray,
            now: Instant = ctx.now,
        ) {
            // Every receipt is imported with source SCAN and passed to the receipts repository,
            // which was constructed with the OCR engine; now defaults to the seed time unless the
            // caller overrides it.
            receipts.importFile(fileName, bytes, mimeType, DocumentSource.SCAN, now)
        }

        // (h) Scanned receipts
        seedReceipt(
            "IMG_2211.png",
            "image/png",
            sampleReceiptImage("Bauhaus Leipzig", "24.09.2026", "186,40 EUR"),
            ctx.now.plus(Duration.parse("PT1H")),
        )
        // The lines use German number formatting, such as "78,52", with labelled net, VAT and
        // gross values. This receipt is only imported; nothing below links it to the cash expense
        // with the same gross.
        seedReceipt(
            "Tankbeleg_2309.pdf",
            "application/pdf",
            sampleReceiptPdf(
                listOf(
                    "Aral AG",
                    "Datum: 23.09.2026",
                    "Beleg-Nr: 0921-55812",
                    "Netto: 66,00",
                    "USt 19%: 12,52",
                    "Brutto: 78,52",
                ),
            ),
        )
        // Image receipts carry only merchant, date and amount, drawn as three text lines.
        seedReceipt(
            "Parkhaus_Hbf.png",
            "image/png",
            sampleReceiptImage("Q-Park Hauptbahnhof", "11.09.2026", "9,00"),
        )
        seedReceipt(
            "Bueromarkt_Quittung.png",
            "image/png",
            sampleReceiptImage("Büromarkt Böttcher AG", "08.09.2026", "34,90"),
        )
        seedReceipt(
            "Werkzeug_Hoffmann.pdf",
            "application/pdf",
            sampleReceiptPdf(
                listOf(
                    "Hoffmann GmbH",
                    "Rechnungsnr: RG 55120934",
                    "Datum: 04.09.2026",
                    "Netto: 242,86",
                    "USt 19%: 46,14",
                    "Brutto: 289,00",
                ),
            ),
        ).also {
            // find receipt by filename and confirm as expense
            val receipt = receipts.listAll().firstOrNull {
                // The receipt is found by comparing the archived document's original filename. If
                // several receipts share that name the first wins; if none matches, the
                // confirmation below is skipped silently.
                docService.byId(it.document_id)?.original_filename == "Werkzeug_Hoffmann.pdf"
            }
            if (receipt != null) {
                // The suggested account is updated only if account 4855 exists; confirmAsExpense
                // still runs and passes account("4855"), possibly null, as the category.
                val acct4855 = account("4855")
                if (acct4855 != null) {
                    receipts.updateSuggestedAccount(receipt.id, acct4855, ctx.now)
                }
                // Confirms the imported receipt as a bank-paid expense through account 1200, with
                // gross 289.00 matching the "Brutto" line printed in the PDF; the expense
                // repository is passed in so the confirmation can create the expense through it.
                receipts.confirmAsExpense(
                    id = receipt.id,
                    request = QuickExpenseRequest(
                        date = LocalDate(2026, 9, 4),
                        merchant = "Hoffmann GmbH",
                        description = "Werkzeug",
                        gross = Money.of(Decimal.parsePlain("289.00")),
                        vatRate = VatRate.ofInt(19),
                        paymentMethod = PaymentMethod.BANK,
                        paymentAccountId = account("1200"),
                        categoryAccountId = account("4855"),
                    ),
                    expenseRepository = expenses,
                    profile = "demo",
                    now = ctx.now,
                )
            }
        }
    }

    /**
     * Draws three strings in the default font onto a 400 × 300 image and encodes it as PNG in
     * memory; no file is written.
     */
    private fun sampleReceiptImage(
        merchant: String,
        date: String,
        amount: String,
    ): ByteArray {
        val img = BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB)
        val g: Graphics2D = img.createGraphics()
        g.color = Color.WHITE
        // The background is filled white first because a new TYPE_INT_RGB image starts out black.
        g.fillRect(0, 0, 400, 300)
        g.color = Color.DARK_GRAY
        // Coordinates are text baselines, 30 pixels apart at x = 20, so the third line sits at y =
        // 100, well inside the 300-pixel height.
        g.drawString(merchant, 20, 40)
        g.drawString(date, 20, 70)
        g.drawString(amount, 20, 100)
        // Releases the graphics context before encoding; nothing is drawn after this.
        g.dispose()
        val out = ByteArrayOutputStream()
        // The boolean ImageIO.write returns is ignored, so if no PNG writer were found the
        // returned array would simply be empty.
        ImageIO.write(img, "png", out)
        return out.toByteArray()
    }

    /**
     * Builds a one-page PDF with one text line per list entry and returns its bytes; the document
     * is closed by use even if writing throws.
     */
    private fun sampleReceiptPdf(lines: List<String>): ByteArray =
        PDDocument().use { doc ->
            val page = PDPage()
            doc.addPage(page)
            // The content stream is closed by its own use block before doc.save, which is needed
            // for the drawn text to be part of the saved page.
            PDPageContentStream(doc, page).use { cs ->
                cs.beginText()
                // A Standard 14 font uses a fixed single-byte encoding, and showText throws
                // IllegalArgumentException for characters it cannot encode.
                cs.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 11f)
                // PDF coordinates start at the bottom left; on the default page, 750 is near the
                // top and 60 leaves a left margin.
                cs.newLineAtOffset(60f, 750f)
                lines.forEach { line ->
                    cs.showText(line)
                    // Moves 16 points down for each line, so six lines end at y = 670, and about
                    // 46 lines fit before the text passes the bottom edge.
                    cs.newLineAtOffset(0f, -16f)
                }
                cs.endText()
            }
            // Saved into memory while the document is still open, inside use, since a closed
            // PDDocument cannot be saved.
            ByteArrayOutputStream().apply { doc.save(this) }.toByteArray()
        }

    /**
     * Same layout as sampleReceiptPdf but at 12 points with 18-point spacing and exactly three
     * lines: seller, invoice number and gross.
     */
    private fun simpleVisualInvoicePdf(sellerName: String, num: String, gross: String): ByteArray =
        PDDocument().use { doc ->
            val page = PDPage()
            doc.addPage(page)
            PDPageContentStream(doc, page).use { cs ->
                cs.beginText()
                cs.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 12f)
                cs.newLineAtOffset(60f, 750f)
                // The seller name goes through the same font encoding as in sampleReceiptPdf, so
                // the umlauts in the seller names must exist in that encoding or showText throws.
                listOf(sellerName, "Rechnung $num", "Gesamtbetrag: $gross EUR").forEach {
                    cs.showText(it)
                    cs.newLineAtOffset(0f, -18f)
                }
                cs.endText()
            }
            ByteArrayOutputStream().apply { doc.save(this) }.toByteArray()
        }
}
