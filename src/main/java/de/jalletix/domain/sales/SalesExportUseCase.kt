/*
 * Turns sales documents into PDFs and e-invoice exports, and provides the previews and layout and
 * letterpaper checks that go with them. Each export first calls renderService.render to get an
 * InvoiceDocument. PDFs are drawn by pdfRenderer from the triple that renderInputs builds, while
 * XML and ZUGFeRD output comes from the optional einvoiceWriter. For finalized documents, issued
 * serves bytes from the archive when one is configured, or stores them there, so repeat exports
 * return the first archived bytes. Previews and layout checks build the same renderer inputs from
 * a real document or a generated sample invoice, then validate the renderer's layout measurement.
 */
package de.jalletix.domain.sales

import de.jalletix.data.Company
import kotlin.text.Regex
import kotlin.text.RegexOption
import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.core.ids.AppClock
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.core.money.Quantity
import de.jalletix.core.money.UnitPrice
import de.jalletix.core.money.VatRate
import de.jalletix.domain.company.CompanySettingsRepository
import de.jalletix.domain.documents.DocumentArchiveService
import de.jalletix.domain.documents.DocumentEntityType
import de.jalletix.domain.letterpaper.LetterpaperSettings
import de.jalletix.domain.letterpaper.LetterpaperStore
import de.jalletix.domain.letterpaper.PdfLayoutStore
import de.jalletix.domain.logging.Log
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.session.CompanySession
import de.jalletix.einvoice.EInvoiceFormat
import de.jalletix.einvoice.EInvoiceWriter
import de.jalletix.einvoice.Severity
import de.jalletix.einvoice.ValidationIssue
import de.jalletix.einvoice.ValidationReport
import de.jalletix.model.invoice.Address
import de.jalletix.model.invoice.InvoiceDocument
import de.jalletix.model.invoice.InvoiceLine
import de.jalletix.model.invoice.InvoiceTaxSummaryEntry
import de.jalletix.model.invoice.InvoiceTotals
import de.jalletix.model.invoice.InvoiceTypeCode
import de.jalletix.model.invoice.Party
import de.jalletix.model.invoice.PartyContact
import de.jalletix.model.invoice.PaymentTerms
import de.jalletix.model.invoice.PdfLayout
import de.jalletix.model.invoice.ServicePeriod
import de.jalletix.model.invoice.VatCategoryCode
import de.jalletix.pdf.PdfBranding
import de.jalletix.pdf.PdfDocumentOptions
import de.jalletix.pdf.PdfLayoutIssue
import de.jalletix.pdf.PdfLayoutIssueKind
import de.jalletix.pdf.PdfLayoutSeverity
import de.jalletix.pdf.PdfLayoutValidator
import de.jalletix.pdf.PdfLetterhead
import de.jalletix.pdf.PdfRenderer
import de.jalletix.pdf.PdfTemplate
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.datetime.LocalDate

/** Artifact format tags. */
const val TAG_PDF: String = "PDF"
const val TAG_XRECHNUNG: String = "XRechnung"
const val TAG_ZUGFERD: String = "ZUGFeRD"

/** How many line rows the layout sample carries. */
const val LAYOUT_SAMPLE_LINES: Int = 32

/**
 * The management line for a seller block, derived from the legal form: directors of a
 * GmbH/UG/AG/SE are "Geschäftsführung", partners of a partnership "Vertreten durch",
 * anyone else "Inhaber" — `null` when no owner is set.
 */
fun sellerManagementLine(company: Company): String? {
    // A null legal form becomes empty, so it matches neither pattern and the owner is listed as
    // Inhaber.
    val form = company.legal_form.orEmpty()
    // A null or blank owner returns null here, before the legal form is examined, so no management
    // line is printed at all.
    val owner = (company.owner_contact_person ?: "").takeIf { it.isNotBlank() } ?: return null
    return when {
        // This pattern is checked first, so a mixed form such as "GmbH & Co. KG" yields
        // "Geschäftsführung" even though it also contains KG; "GmbH" and "UG" have no word
        // boundary and match anywhere in the text.
        Regex("GmbH|UG|AG\\b|SE\\b").containsMatchIn(form) -> "Geschäftsführung: $owner"
        // Partnerships reach this branch only when no capital-company pattern matched; any other
        // form, for example "e.K.", falls through to "Inhaber".
        Regex("GbR|OHG|KG|PartG").containsMatchIn(form) -> "Vertreten durch: $owner"
        else -> "Inhaber: $owner"
    }
}

/** Is this legal form a registered company whose letters must disclose the register? */
fun registerRequiredOnLetters(legalForm: String?): Boolean =
    Regex(
        "GmbH|\\bUG\\b|\\bAG\\b|\\bSE\\b|\\bOHG\\b|\\bKG\\b|\\bPartG|e\\.\\s?K\\.|e\\.\\s?Kfm|eingetragene[rn]? Kau",
        RegexOption.IGNORE_CASE,
    ).containsMatchIn(legalForm.orEmpty())

/**
 * PDF- und E-Rechnungs-Export eines Verkaufsdokuments.
 *
 * Die writer-Abhängigkeit ist optional: ohne Writer melden die E-Rechnungs-Exporte einen
 * klaren Fehler, die Validierung prüft nur Pflichtfelder, und der PDF-Export bleibt verfügbar.
 */
class SalesExportUseCase(
    private val session: CompanySession,
    private val renderService: SalesRenderService,
    private val pdfRenderer: PdfRenderer,
    private val einvoiceWriter: EInvoiceWriter?,
    /**
     * Archiv für die Originale finalisierter Dokumente. Optional — ohne Archiv werden
     * die frisch erzeugten Bytes direkt zurückgegeben.
     */
    private val archive: DocumentArchiveService? = null,
    private val clock: AppClock = SystemAppClock,
) {
    /**
     * Liefert für finalisierte Dokumente das archivierte Original oder erzeugt es neu.
     *
     * - liegt für (Dokument, Art) ein Original vor → rohe Bytes, byte-genau.
     * - finalisiert ohne Eintrag → erzeugt, archiviert und zurückgegeben; ein
     *   Archiv-Schreibfehler wird protokolliert, die Bytes werden trotzdem geliefert.
     * - Entwurf bzw. ohne Archiv → frisch erzeugen/zurückgeben.
     */
    private fun issued(
        doc: SalesDocument,
        tag: String,
        ext: String,
        mime: String,
        produce: () -> ByteArray,
    ): ByteArray {
        // Copied to a local so that the null check below smart-casts it for the rest of the
        // method.
        val store = archive
        // Drafts, and setups without an archive, never read or write archived bytes; each call
        // runs produce again.
        if (!doc.isFinalized || store == null) return produce()
        // An existing original for this document id and tag is returned unchanged and produce is
        // not called, so later changes to company data, template or layout no longer affect it.
        store.archivedOriginal(DocumentEntityType.SALES_DOCUMENT, doc.id, tag)?.let { return it }
        // Reached only for a finalized document whose tag has no original yet, that is, the first
        // export of that kind.
        val bytes = produce()
        // Archiving is best effort: a failure is logged and swallowed, so the caller still gets
        // the bytes, and the next call generates and tries to archive again.
        runCatching {
            // The stored file name is the document number, or the id when the number is null, plus
            // the given extension; the issue date and the clock's current time are passed along.
            store.archiveGenerated(
                "${doc.number ?: doc.id}.$ext",
                bytes,
                mime,
                tag,
                DocumentEntityType.SALES_DOCUMENT,
                doc.id,
                doc.issueDate,
                clock.now(),
            )
        }.onFailure { e ->
            Log.error("Documents", "Original ($tag) konnte nicht archiviert werden", e)
        }
        return bytes
    }

    /** PDF erzeugen — für finalisierte Dokumente ggf. aus dem Archiv. */
    fun renderPdf(doc: SalesDocument): ByteArray = issued(doc, tag = "PDF", ext = "pdf", mime = "application/pdf") {
        // Runs only when issued needs fresh bytes; a RuntimeException is logged with the document
        // type and rethrown, so callers such as renderBulkZip still fail.
        try {
            renderPdfFresh(doc)
        } catch (e: RuntimeException) {
            Log.error("PDF", "PDF-Erzeugung fehlgeschlagen (${doc.docType.name})", e)
            throw e
        }
    }

    /** Die eigentliche PDF-Erzeugung — immer neu berechnet, nie aus dem Archiv. */
    private fun renderPdfFresh(doc: SalesDocument): ByteArray {
        val (inv, options, branding) = renderInputs(doc)
        return pdfRenderer.render(inv, options, branding)
    }

    /**
     * Alles, was eine PDF aus einem [SalesDocument] braucht. Finalisierte Dokumente nutzen
     * die eingefrorenen Werte, Entwürfe die aktuellen Firmendaten.
     */
    private fun renderInputs(doc: SalesDocument): Triple<InvoiceDocument, PdfDocumentOptions, PdfBranding> {
        val db = session.requireDb()
        val company = CompanySettingsRepository.getCompany(db, doc.companyId)
        val inv = renderService.render(doc)
        // Template precedence: first a name stored in the rendered document that matches a
        // PdfTemplate entry, then the document's own template, then the company setting. An
        // unmatched stored name is skipped, and an invalid company value falls back to MODERN.
        val template = (inv.pdfTemplate?.let { t -> PdfTemplate.entries.firstOrNull { it.name == t } })
            ?: doc.pdfTemplate ?: runCatching { PdfTemplate.valueOf(company.pdf_template) }
                .getOrElse { PdfTemplate.MODERN }
        // Finalized documents resolve the logo path frozen in the rendered document against the
        // company directory; drafts take the company's current logo path, but only when it points
        // to an existing file.
        val logoFile = if (doc.isFinalized) {
            FrozenLogo.resolve(
                session.requireOpen().paths.companyDir(doc.companyId), inv.sellerLogoPath,
            )
        } else company.logo_path?.let { File(it) }?.takeIf { it.isFile }
        // A logo that cannot be read yields null, and the PDF is rendered without a logo instead
        // of failing.
        val logoBytes = logoFile?.let { runCatching { it.readBytes() }.getOrNull() }
        // Finalized documents print the register line frozen in the document; drafts use the
        // current commercial register, with a blank value treated as none.
        val register = if (doc.isFinalized) inv.sellerRegisterLine
            else company.commercial_register?.takeIf { it.isNotBlank() }
        val companyDir = session.requireOpen().paths.companyDir(doc.companyId)
        // A finalized document gets letterpaper only when letterpaper was frozen into it; a draft
        // always converts the company's current letterpaper settings.
        val letterpaper = if (doc.isFinalized) {
            inv.letterpaper?.let { LetterpaperStore.resolve(companyDir, it) }
        } else {
            LetterpaperStore.toPdf(companyDir, LetterpaperStore.read(db, doc.companyId))
        }
        // A finalized document without a stored layout gets a default PdfLayout, not the company's
        // current one, so later layout edits do not change it.
        val layout = if (doc.isFinalized) {
            inv.pdfLayout ?: PdfLayout()
        } else {
            PdfLayoutStore.effective(db, doc.companyId)
        }
        val accent = accentOf(company)
        // The delivery-note flag goes into the branding here, and below it also turns off the
        // second options argument.
        val deliveryNote = doc.docType == NumberSequenceDocType.LIEFERSCHEIN
        val renderVersion = renderVersionOf(doc, inv)
        // Bei eingefrorenem Fußbereich kommen Bank und Geschäftsführung aus dem Dokument.
        val letterhead = letterheadOf(company).let { l ->
            if (doc.isFinalized && inv.sellerFooterFrozen) {
                // Only bank name and management line are replaced, and only when the document
                // froze its footer; phone, e-mail, website and tax office still come from the
                // current company data.
                l.copy(bankName = inv.sellerBankName, managementLine = inv.sellerManagementLine)
            } else {
                l
            }
        }
        val branding = PdfBranding(
            logoBytes, accent, template, true, deliveryNote,
            registerLine = register,
            letterhead = letterhead,
            letterpaper = letterpaper,
            layout = layout,
            renderVersion = renderVersion,
        )
        // A missing customer id, a missing customer row or a failing query all yield a null
        // customer number, and the PDF is still rendered.
        val customerNumber = doc.customerId?.let { cid ->
            runCatching {
                db.contactsQueries.selectCustomerById(cid).executeAsOneOrNull()?.customer_number
            }.getOrNull()
        }
        // The title comes from titleWord; the second argument is false only for delivery notes,
        // and the draft watermark is on exactly when the document is not finalized.
        val options = PdfDocumentOptions(
            doc.docType.titleWord(),
            doc.docType != NumberSequenceDocType.LIEFERSCHEIN,
            if (doc.docType == NumberSequenceDocType.GUTSCHRIFT && inv.precedingInvoiceReference == null) {
                // Gutschrift ohne korrigierte Rechnung.
                "Wir schreiben Ihnen folgende Beträge gut:"
            } else {
                // All other cases use the per-type text, so a Gutschrift that does correct an
                // invoice gets the correction wording.
                introTextFor(doc.docType)
            },
            draftWatermark = !doc.isFinalized,
            customerNumber = customerNumber,
        )
        return Triple(inv, options, branding)
    }

    /** Entwürfe rendern mit Version 2; ältere Originale mit Layout werden auf 2 gehoben. */
    private fun renderVersionOf(doc: SalesDocument, document: InvoiceDocument): Int = when {
        // Drafts always render with version 2.
        !doc.isFinalized -> 2
        // Example: a finalized original with renderVersion 1 and a stored layout renders as 2;
        // with version 1 and no layout it stays 1; version 3 stays 3.
        document.renderVersion <= 1 && document.pdfLayout != null -> 2
        else -> document.renderVersion
    }

    /** Akzentfarbe der Firma, falls gültiges #RRGGBB, sonst ein neutrales Dunkelgrau. */
    private fun accentOf(company: Company): String =
        company.pdf_accent_color?.takeIf { Regex("^#[0-9A-Fa-f]{6}$").matches(it) } ?: "#141414"

    // Blank contact fields are passed as null, the same as unset ones; the management line is
    // always the live value here, and renderInputs swaps in frozen values afterwards.
    private fun letterheadOf(company: Company): PdfLetterhead {
        val management = sellerManagementLine(company)
        return PdfLetterhead(
            phone = company.phone?.takeIf { it.isNotBlank() },
            email = company.email?.takeIf { it.isNotBlank() },
            website = company.website?.takeIf { it.isNotBlank() },
            bankName = company.bank_name?.takeIf { it.isNotBlank() },
            managementLine = management,
            taxOffice = company.tax_office?.takeIf { it.isNotBlank() },
        )
    }

    /**
     * Vorlagen-Vorschau mit generischen Beispieldaten und den echten Firmendaten.
     */
    fun renderTemplatePreview(template: PdfTemplate): ByteArray {
        // Uses the session's current company rather than a document, so no archive and no frozen
        // values are involved.
        val db = session.requireDb()
        val company = CompanySettingsRepository.getCompany(db, session.requireCompanyId())
        val sample = sampleInvoice(company, lineCount = 3)
        // Unlike renderInputs, this reads the logo file directly; a missing or unreadable file
        // just leaves the logo out.
        val logoBytes = company.logo_path?.let { path -> File(path) }
            ?.takeIf { it.isFile }?.let { file -> runCatching { file.readBytes() }.getOrNull() }
        // No letterpaper is passed, the layout is the company's effective one, and the customer
        // number is a fixed sample value.
        return pdfRenderer.render(
            sample,
            PdfDocumentOptions("Rechnung", introText = introTextFor(NumberSequenceDocType.RECHNUNG), customerNumber = "K-10001"),
            PdfBranding(
                logoPng = logoBytes, accentColor = accentOf(company),
                template = template,
                registerLine = company.commercial_register,
                letterhead = letterheadOf(company),
                layout = PdfLayoutStore.effective(db, company.id),
            ),
        )
    }

    /**
     * Briefpapier-Vorschau mit Beispieldaten: ohne Logo, das Layout ohne Briefpapier-Rahmen.
     */
    fun renderLetterpaperPreview(settings: LetterpaperSettings, lineCount: Int = LAYOUT_SAMPLE_LINES): ByteArray {
        // Works on the passed settings, which may be unsaved, rather than on the stored ones, so
        // edits can be previewed before they are saved.
        val open = session.requireOpen()
        val company = CompanySettingsRepository.getCompany(open.database, open.companyId)
        val sample = sampleInvoice(company, lineCount)
        val template = runCatching { PdfTemplate.valueOf(company.pdf_template) }
            .getOrElse { PdfTemplate.MODERN }
        val paper = LetterpaperStore.toPdf(open.paths.companyDir(open.companyId), settings)
        return pdfRenderer.render(
            sample,
            PdfDocumentOptions("Rechnung", introText = introTextFor(NumberSequenceDocType.RECHNUNG), customerNumber = "K-10001"),
            PdfBranding(
                accentColor = accentOf(company),
                template = template,
                registerLine = company.commercial_register,
                letterhead = letterheadOf(company),
                letterpaper = paper,
                layout = PdfLayoutStore.withoutLetterpaperFrame(
                    PdfLayoutStore.effective(open.database, open.companyId),
                ),
            ),
        )
    }

    /**
     * Vorschau eines Layouts im echten Renderpfad. Mit [realDocument] werden dieselben
     * Eingaben wie beim Ausstellen verwendet, sonst Beispieldaten mit [lineCount] Positionen.
     */
    fun renderLayoutPreview(
        layout: PdfLayout,
        realDocument: SalesDocument? = null,
        lineCount: Int = LAYOUT_SAMPLE_LINES,
    ): LayoutPreview {
        // worstCase is fixed to false here; only layoutFindings can use the worst-case sample.
        val inputs = layoutInputs(layout, realDocument, lineCount, false)
        // The same measurement feeds both the returned LayoutPreview and the validator, so the
        // findings describe exactly the inputs that were rendered.
        val measure = pdfRenderer.measureLayout(inputs.document, inputs.options, inputs.branding)
        return LayoutPreview(
            pdfRenderer.render(inputs.document, inputs.options, inputs.branding),
            measure,
            PdfLayoutValidator.validate(measure, inputs.registerRequired),
        )
    }

    /**
     * Die Befunde, die [renderLayoutPreview] liefern würde, ohne das PDF zu zeichnen.
     */
    fun layoutFindings(
        layout: PdfLayout,
        realDocument: SalesDocument? = null,
        worstCase: Boolean = false,
        lineCount: Int = LAYOUT_SAMPLE_LINES,
    ): List<PdfLayoutIssue> {
        // Uses the same inputs as the preview, but they are only measured and validated; nothing
        // is drawn.
        val inputs = layoutInputs(layout, realDocument, lineCount, worstCase)
        return PdfLayoutValidator.validate(
            pdfRenderer.measureLayout(inputs.document, inputs.options, inputs.branding),
            inputs.registerRequired,
        )
    }

    // Builds renderer inputs for a layout that may be unsaved: the layout is normalized, the
    // stored letterpaper settings take the layout's return-line and area values, and these are
    // combined with either a real document's inputs or a sample invoice.
    private fun layoutInputs(
        layout: PdfLayout,
        realDocument: SalesDocument?,
        lineCount: Int,
        worstCase: Boolean,
    ): LayoutInputs {
        val open = session.requireOpen()
        val company = CompanySettingsRepository.getCompany(open.database, open.companyId)
        val normalized = layout.normalized()
        val settings = LetterpaperStore.read(open.database, open.companyId)
        val area = PdfLayoutStore.areaOf(normalized)
        // Only showReturnLine and area come from the layout; every other letterpaper setting stays
        // as stored.
        val previewSettings = settings.copy(
            showReturnLine = PdfLayoutStore.showReturnLine(normalized),
            area = area,
        )
        val letterpaper = LetterpaperStore.toPdf(open.paths.companyDir(open.companyId), previewSettings)
        // A real document goes through the exact issuing path, including frozen values for
        // finalized documents, but its letterpaper and layout are still replaced below.
        val (document, options, baseBranding) = if (realDocument != null) {
            renderInputs(realDocument)
        } else {
            // In the sample branch the logo is read directly; lineCount applies only here and is
            // ignored for a real document.
            val logoBytes = company.logo_path?.let { path -> File(path) }
                ?.takeIf { it.isFile }
                ?.let { file -> runCatching { file.readBytes() }.getOrNull() }
            val template = runCatching { PdfTemplate.valueOf(company.pdf_template) }
                .getOrElse { PdfTemplate.MODERN }
            val sample = sampleInvoice(company, lineCount)
            // worstCase affects only the sample; it has no effect with a real document.
            val inv = if (worstCase) worstCaseOf(sample) else sample
            val opts = PdfDocumentOptions(
                "Rechnung",
                introText = introTextFor(NumberSequenceDocType.RECHNUNG),
                customerNumber = if (worstCase) "K-2026-10001-LANG" else "K-10001",
            )
            val branding = PdfBranding(
                logoPng = logoBytes, accentColor = accentOf(company),
                template = template,
                registerLine = company.commercial_register,
                letterhead = letterheadOf(company),
            )
            Triple(inv, opts, branding)
        }
        // copy overrides letterpaper and layout in both branches, so the layout being previewed is
        // measured instead of the document's own or the company's stored one; registerRequired
        // comes from the current legal form.
        return LayoutInputs(
            document = document,
            options = options,
            branding = baseBranding.copy(letterpaper = letterpaper, layout = normalized),
            registerRequired = registerRequiredOnLetters(company.legal_form),
        )
    }

    // Holds the result of layoutInputs; registerRequired is passed to PdfLayoutValidator together
    // with the measurement.
    private class LayoutInputs(
        val document: InvoiceDocument,
        val options: PdfDocumentOptions,
        val branding: PdfBranding,
        val registerRequired: Boolean,
    )

    /** Beispielrechnung mit überlangen Käuferangaben zum Prüfen der Layoutgrenzen. */
    private fun worstCaseOf(sample: InvoiceDocument): InvoiceDocument = sample.copy(
        number = "RE-2026-0001234",
        servicePeriod = ServicePeriod(
            from = LocalDate(2026, 8, 1),
            to = LocalDate(2026, 9, 30),
        ),
        buyer = sample.buyer.copy(
            name = "Musterkunde Verwaltungsgesellschaft mbH & Co. KG",
            address = Address(
                street = "Prof.-Dr.-Müller-Allee 117 b",
                postalCode = "10115",
                city = "Berlin-Prenzlauer-Berg",
                countryCode = "AT",
            ),
            vatId = "ATU12345678901",
            contact = PartyContact(
                name = "Dr. Maximilian Mustermann-Schulze",
            ),
            buyerReference = "BESTELLUNG-2026-09-0815-LANGE-REFERENZ",
        ),
        deliveryDate = null,
    )

    /**
     * Layoutbefunde eines Entwurfs als Prüfpunkte. Finalisierte Dokumente werden nicht geprüft.
     */
    fun layoutIssues(doc: SalesDocument): List<ValidationIssue> {
        /**
         * Finalized documents return no findings, even if their frozen layout would fail today.
         */
        if (doc.isFinalized) return emptyList()
        val db = session.requireDb()
        /**
         * For drafts this is the same effective layout that renderInputs uses; it is read
         * separately only to drive the filters below.
         */
        val layout = PdfLayoutStore.effective(db, doc.companyId)
        val paperActive = LetterpaperStore.read(db, doc.companyId).active
        val registerRequired = registerRequiredOnLetters(
            CompanySettingsRepository.getCompany(db, doc.companyId).legal_form,
        )
        /**
         * Any failure while building inputs or measuring makes the method return an empty list
         * instead of throwing.
         */
        val measure = runCatching {
            val (inv, options, branding) = renderInputs(doc)
            pdfRenderer.measureLayout(inv, options, branding)
        }.getOrNull() ?: return emptyList()
        /**
         * Example: with the default layout, a WARNING FOOTER_SQUEEZE is dropped by the first
         * filter and only a BLOCKING FOOTER_SQUEEZE survives; with a custom layout and active
         * letterpaper, that warning is dropped by the second filter while other kinds remain.
         * BLOCKING maps to ERROR and everything else to WARNING, and Locale.ROOT keeps the
         * lowercased field name independent of the default locale.
         */
        return PdfLayoutValidator.validate(measure, registerRequired)
            // Beim Standardlayout zählt nur ein blockierend gequetschter Fußbereich.
            .filterNot { issue ->
                layout.isDefault &&
                    !(issue.severity == PdfLayoutSeverity.BLOCKING && issue.kind == PdfLayoutIssueKind.FOOTER_SQUEEZE)
            }
            // Mit aktivem Briefpapier entfällt die Fußbereich-Warnung.
            .filterNot { issue ->
                paperActive && issue.kind == PdfLayoutIssueKind.FOOTER_SQUEEZE &&
                    issue.severity == PdfLayoutSeverity.WARNING
            }
            .map { issue ->
                ValidationIssue(
                    "layout." + (issue.block?.name?.lowercase(Locale.ROOT) ?: "page"),
                    issue.message,
                    "Unter Einstellungen > Layout anpassen korrigieren.",
                    if (issue.severity == PdfLayoutSeverity.BLOCKING) Severity.ERROR else Severity.WARNING,
                )
            }
    }

    // Keeps only the ERROR findings from layoutIssues, each problem text prefixed with "Layout: ";
    // finalized documents and measurement failures give an empty list.
    fun layoutBlockers(doc: SalesDocument): List<String> =
        layoutIssues(doc)
            .filter { it.severity == Severity.ERROR }
            .map { "Layout: ${it.problem}" }

    /** Hinweise des eingebauten Fußbereichs, nur beim Standardlayout. */
    private fun builtInFooterIssues(doc: SalesDocument): List<ValidationIssue> {
        val db = session.requireDb()
        if (!PdfLayoutStore.effective(db, doc.companyId).isDefault) return emptyList()
        // Each paper note from the renderer becomes one WARNING with field "layout.footer"; a
        // failure while building inputs or collecting notes yields no issues instead of an
        // exception.
        return runCatching {
            val (inv, options, branding) = renderInputs(doc)
            pdfRenderer.paperNotes(inv, options, branding)
        }.getOrElse { emptyList() }
            .map { note ->
                ValidationIssue(
                    "layout.footer",
                    note,
                    "Die Firmenangaben unter Einstellungen kürzen oder ein anderes Design wählen.",
                    Severity.WARNING,
                )
            }
    }

    /**
     * Musterrechnung mit festen Beispielpositionen. Ein größeres [lineCount] ergänzt
     * weitere generierte Positionen, ein kleineres kürzt die Liste.
     */
    private fun sampleInvoice(
        company: Company,
        lineCount: Int,
    ): InvoiceDocument {
        // The line net is computed as quantity times the parsed price and wrapped in Money; every
        // sample line is STANDARD at 19 %.
        fun line(id: String, name: String, desc: String?, qty: String, unit: String, price: String): InvoiceLine {
            val q = Quantity.parseGerman(qty)
            return InvoiceLine(
                id, name, desc, q, unit, UnitPrice.parseGerman(price),
                Money.of(q.amount.times(Decimal.parseGerman(price))),
                VatCategoryCode.STANDARD, VatRate.ofInt(19),
            )
        }

        val seller = SalesPartyMapper.seller(company)
        val base = listOf(
            line("1", "Beratung und Konzeption", "Bestandsaufnahme und Abstimmung vor Ort", "6", "HUR", "85,00"),
            line("2", "Umsetzung", "gemäß Angebot vom 02.09.2026", "1", "LS", "1.250,00"),
            line("3", "Material", null, "10", "C62", "12,90"),
        )
        // A lineCount up to three takes that many fixed lines, so 0 gives an invoice with no
        // lines; a negative value makes take throw IllegalArgumentException.
        val lines = if (lineCount <= base.size) {
            base.take(lineCount)
        } else {
            // Generated positions start at number 4. Example: n = 4 gives quantity 1 + 4 % 4 = 1
            // and price "14,00", and n = 5 gives quantity 2 and "15,00", so amounts cycle rather
            // than grow.
            base +
                ((base.size + 1)..lineCount).map { n ->
                    line(n.toString(), "Position $n", null, (1 + n % 4).toString(), "C62", "${10 + n % 7},00")
                }
        }
        val rate = VatRate.ofInt(19)
        // Net is the sum of the line nets and tax is net times the 19 % factor; for a
        // Kleinunternehmer company the tax is zero while the summary row still names the standard
        // rate.
        val net = lines.fold(Money.zero()) { acc, l -> acc + l.net }
        val tax = if (company.kleinunternehmer) Money.zero() else net.times(rate.factor())
        val today = LocalDate(2026, 9, 28)
        // Document id, number, buyer and dates are fixed; only seller, bank data, lines, tax and
        // register line depend on the company and lineCount.
        return InvoiceDocument(
            id = "template-preview",
            typeCode = InvoiceTypeCode.COMMERCIAL_INVOICE,
            number = "RE-2026-0001",
            issueDate = today,
            dueDate = LocalDate(2026, 10, 12),
            seller = seller,
            buyer = Party(
                name = "Musterkunde GmbH",
                address = Address(
                    street = "Musterstraße 1",
                    postalCode = "10115",
                    city = "Berlin",
                    countryCode = "DE",
                ),
                contact = PartyContact(
                    name = "Max Mustermann",
                ),
            ),
            paymentTerms = PaymentTerms(
                iban = company.iban,
                bic = company.bic,
            ),
            lines = lines,
            taxSummary = listOf(
                InvoiceTaxSummaryEntry(VatCategoryCode.STANDARD, rate, net, tax),
            ),
            totals = InvoiceTotals(net, net, tax, net + tax, Money.zero(), net + tax),
            deliveryDate = today,
            sellerRegisterLine = company.commercial_register?.takeIf { it.isNotBlank() },
        )
    }

    /** Einleitungstext je Dokumentart. */
    private fun introTextFor(type: NumberSequenceDocType): String = when (type) {
        // The remaining types, among them RECHNUNG, ABSCHLAGSRECHNUNG and SCHLUSSRECHNUNG, get the
        // generic billing text from the else branch; renderInputs replaces this text for a
        // Gutschrift without a corrected invoice.
        NumberSequenceDocType.ANGEBOT ->
            "Vielen Dank für Ihre Anfrage. Gerne bieten wir Ihnen folgende Leistungen an:"
        NumberSequenceDocType.AUFTRAGSBESTAETIGUNG ->
            "Vielen Dank für Ihren Auftrag. Wir bestätigen die Ausführung folgender Leistungen:"
        NumberSequenceDocType.LIEFERSCHEIN -> "Wir liefern Ihnen folgende Artikel:"
        NumberSequenceDocType.GUTSCHRIFT ->
            "Hiermit korrigieren wir die oben genannte Rechnung wie folgt:"
        NumberSequenceDocType.MAHNUNG ->
            "Leider konnten wir zu der folgenden Rechnung noch keinen Zahlungseingang feststellen."
        else -> "Vielen Dank für Ihren Auftrag. Wir berechnen Ihnen folgende Leistungen:"
    }

    /** Vorauswahl des Exportformats: mit Leitweg-ID XRechnung, sonst PDF. */
    fun defaultFormatFor(leitwegId: String?): SalesExportFormat =
        if (!leitwegId.isNullOrBlank()) SalesExportFormat.XRECHNUNG else SalesExportFormat.PDF

    /**
     * Sammelexport: mehrere Dokumente als ZIP mit je einer PDF, jede über [renderPdf] erzeugt.
     */
    fun renderBulkZip(docs: List<SalesDocument>): ByteArray {
        // The whole archive is built in memory; an exception from renderPdf propagates, use closes
        // the zip stream, and no partial ZIP is returned.
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            val used = linkedSetOf<String>()
            docs.forEach { doc ->
                // Ohne Nummer (Entwurf) die Entity-ID; doppelte Namen bekommen ein Suffix.
                var name = "${doc.number ?: doc.id}.pdf"
                // A duplicate name gets a suffix starting at the current count of used names and
                // counting up until the name is free. Example: two documents numbered "RE-1" give
                // "RE-1.pdf" and "RE-1-1.pdf".
                var suffix = used.size
                while (!used.add(name)) name = "${doc.number ?: doc.id}-${suffix++}.pdf"
                zip.putNextEntry(ZipEntry(name))
                // Each PDF goes through renderPdf, so a finalized document contributes its
                // archived original and may be archived on its first export.
                zip.write(renderPdf(doc))
                zip.closeEntry()
            }
        }
        // Called after use has closed the ZipOutputStream, which writes the ZIP's central
        // directory, so the returned bytes form a complete archive.
        return out.toByteArray()
    }

    // Builds a report with one ERROR issue for the given format name, tagged "unavailable".
    private fun unavailable(format: String) = ValidationReport(
        listOf(
            ValidationIssue(
                "format",
                "$format ist nicht verfügbar.",
                "E-Rechnungs-Modul ist in dieser Version nicht eingebunden.",
                Severity.ERROR,
            ),
        ),
        "unavailable",
    )

    /**
     * Briefpapier- und Layoutbefunde eines Entwurfs. Ohne aktives Briefpapier werden die
     * Hinweise des eingebauten Fußbereichs geprüft; finalisierte Dokumente gar nicht.
     */
    fun letterpaperIssues(doc: SalesDocument): List<ValidationIssue> {
        if (doc.isFinalized) return emptyList()
        val db = session.requireDb()
        val settings = LetterpaperStore.read(db, doc.companyId)
        // Without active letterpaper, only the built-in footer notes and the layout findings are
        // returned; the file and coverage checks are skipped.
        if (!settings.active) {
            return builtInFooterIssues(doc) + layoutIssues(doc)
        }
        val company = CompanySettingsRepository.getCompany(db, doc.companyId)
        val companyDir = session.requireOpen().paths.companyDir(doc.companyId)
        val issues = mutableListOf<ValidationIssue>()

        // Fehlende/defekte Briefpapier-Datei blockiert.
        LetterpaperStore.missingFileProblem(companyDir, settings)?.let { problem ->
            issues += ValidationIssue(problem.field, problem.problem, problem.correction, Severity.ERROR)
        }
        // Unzureichende Abdeckung: bei buchungsrelevanten Dokumentarten blockierend, sonst Warnung.
        LetterpaperStore.coverageProblem(settings, company)?.let { problem ->
            val severity = if (doc.docType in POSTING_TYPES) Severity.ERROR else Severity.WARNING
            // Coverage problems block only for document types in POSTING_TYPES; other types get
            // the same problem as a warning.
            issues += ValidationIssue(problem.field, problem.problem, problem.correction, severity)
        }
        // Druckbereich nur prüfen, wenn die Datei vorhanden ist.
        if (issues.none { it.severity == Severity.ERROR && it.field == "letterpaper.file" }) {
            // Skipped when an ERROR on field "letterpaper.file" is already recorded; a coverage
            // ERROR on another field does not prevent it, and failures while rendering or
            // collecting notes add nothing.
            runCatching {
                val (inv, options, branding) = renderInputs(doc)
                pdfRenderer.paperNotes(inv, options, branding)
            }.getOrElse { emptyList() }.forEach { note ->
                issues += ValidationIssue(
                    "letterpaper.area",
                    note,
                    "Den Druckbereich unter Einstellungen > Eigenes Briefpapier vergrößern.",
                    Severity.WARNING,
                )
            }
        }
        // Layout findings are appended last, so letterpaper problems come first in the list.
        issues += layoutIssues(doc)
        return issues
    }

    /**
     * Prüft das Dokument für das gewählte Exportformat. Ohne Writer nur eine
     * Pflichtfeldprüfung.
     */
    fun validate(doc: SalesDocument): ValidationReport {
        // The document is rendered before the format check, so even a document set to PDF format
        // goes through renderService once.
        val document = renderService.render(doc)
        val writer = einvoiceWriter
        // Any format other than ZUGFERD, which here means XRECHNUNG, is validated as
        // XRECHNUNG_CII.
        val format = when (doc.exportFormat) {
            SalesExportFormat.ZUGFERD -> EInvoiceFormat.ZUGFERD_EN16931
            else -> EInvoiceFormat.XRECHNUNG_CII
        }
        // PDF exports need no e-invoice check and get an empty report tagged "n/a".
        if (doc.exportFormat == SalesExportFormat.PDF) {
            return ValidationReport(emptyList(), "n/a")
        }
        // takeIf keeps only the wrong-type error: a draft of an invoice type is not rejected here
        // but continues to the writer or the fallback, and the fallback then flags the missing
        // number.
        notAnInvoice(doc)
            ?.takeIf { doc.docType.toInvoiceTypeCodeOrNull() == null }
            ?.let { error ->
                return ValidationReport(
                    listOf(ValidationIssue("docType", error.why, error.action, Severity.ERROR)),
                    "doc-type-guard",
                )
            }
        // With a writer, its full validation for the chosen format is returned unchanged.
        if (writer != null) {
            return writer.validate(document, format)
        }
        return fallbackValidate(document)
    }

    // Checks only the required fields of the rendered document; every report ends with an INFO
    // entry, so the issue list is never empty.
    private fun fallbackValidate(document: InvoiceDocument): ValidationReport {
        val issues = mutableListOf<ValidationIssue>()
        if (document.number == null) {
            issues += ValidationIssue("number", "Keine Rechnungsnummer", "Zuerst finalisieren.", Severity.ERROR)
        }
        // Either a VAT id or a tax number satisfies this check; it is an error only when both are
        // null or blank.
        if (document.seller.vatId.isNullOrBlank() && document.seller.taxNumber.isNullOrBlank()) {
            issues += ValidationIssue(
                "seller.taxId",
                "Keine Steuernummer/USt-IdNr.",
                "In den Firmendaten ergänzen.",
                Severity.ERROR,
            )
        }
        if (document.buyer.name.isBlank()) {
            issues += ValidationIssue("buyer.name", "Kein Käufername", "Kunden auswählen.", Severity.ERROR)
        }
        // Either a Leitweg-ID or a buyer reference is enough; when both are missing it is only a
        // warning.
        if (document.buyer.leitwegId.isNullOrBlank() && document.buyer.buyerReference.isNullOrBlank()) {
            issues += ValidationIssue(
                "buyer.reference",
                "Keine Käuferreferenz (BT-10)",
                "Leitweg-ID/Referenz erfassen.",
                Severity.WARNING,
            )
        }
        if (document.lines.isEmpty()) {
            issues += ValidationIssue(
                "lines",
                "Keine Positionen",
                "Mindestens eine Position hinzufügen.",
                Severity.ERROR,
            )
        }
        issues += ValidationIssue(
            "validator",
            "Vollständige EN-16931-Prüfung nicht verfügbar",
            "E-Rechnungs-Modul ist in dieser Version nicht eingebunden - nur Pflichtfelder wurden geprüft.",
            Severity.INFO,
        )
        return ValidationReport(issues, "fallback-1.0")
    }

    /** Fehler, wenn das Dokument keine E-Rechnung sein kann (keine Rechnungsart oder Entwurf). */
    private fun notAnInvoice(doc: SalesDocument): AppError? = when {
        // The type check comes first, so a draft of a non-invoice type reports the type error, not
        // the draft error.
        doc.docType.toInvoiceTypeCodeOrNull() == null -> AppError(
            "Keine E-Rechnung möglich.",
            "Ein ${doc.docType.titleWord()} ist keine Rechnung und kann nicht als XRechnung/ZUGFeRD ausgegeben werden.",
            "Als PDF exportieren.",
            true,
        )
        !doc.isFinalized -> AppError(
            "Keine E-Rechnung möglich.",
            "Das Dokument ist noch ein Entwurf ohne Rechnungsnummer.",
            "Zuerst finalisieren.",
            true,
        )
        else -> null
    }

    fun exportXml(doc: SalesDocument): Outcome<ByteArray> {
        // Rejects non-invoice types and drafts before the writer is checked.
        notAnInvoice(doc)?.let { return Outcome.failure(it) }
        // Without a writer the export fails with unavailableError and no XML is produced.
        val writer = einvoiceWriter ?: return Outcome.failure(unavailableError())
        val document = renderService.render(doc)
        val format = if (doc.exportFormat == SalesExportFormat.ZUGFERD) {
            EInvoiceFormat.ZUGFERD_EN16931
        } else {
            EInvoiceFormat.XRECHNUNG_CII
        }
        // Validation runs before issued, so even a finalized document that has an archived
        // original is refused when its current rendering fails validation.
        val report = writer.validate(document, format)
        // The failure detail joins only the ERROR issue texts, separated by spaces.
        if (!report.isValid()) {
            return Outcome.failure(
                AppError(
                    "E-Rechnung enthält Fehler.",
                    report.issues.filter { it.severity == Severity.ERROR }.joinToString(" ") { it.problem },
                    "Fehler beheben und erneut exportieren.",
                    true,
                ),
            )
        }
        return try {
            // The tag keeps ZUGFeRD XML and XRechnung apart, so each is archived and later served
            // from its own original; it also differs from the "ZUGFeRD" tag that exportZugferd
            // uses for the PDF.
            val tag = if (format == EInvoiceFormat.ZUGFERD_EN16931) "ZUGFeRD-XML" else "XRechnung"
            Outcome.success(issued(doc, tag, "xml", "application/xml") { writer.writeXml(document, format) })
        } catch (e: RuntimeException) {
            // A RuntimeException thrown while looking up or producing the bytes is logged and
            // turned into a failure that carries the message and the exception text.
            Log.error("EInvoice", "E-Rechnung konnte nicht erzeugt werden", e)
            Outcome.failure(
                AppError(
                    "E-Rechnung konnte nicht erzeugt werden.",
                    e.message ?: "Unbekannter Fehler.",
                    "Erneut versuchen.",
                    true,
                    e.toString(),
                ),
            )
        }
    }

    // Always validates and writes ZUGFERD_EN16931, whatever exportFormat the document has.
    fun exportZugferd(doc: SalesDocument): Outcome<ByteArray> {
        notAnInvoice(doc)?.let { return Outcome.failure(it) }
        val writer = einvoiceWriter ?: return Outcome.failure(unavailableError())
        val document = renderService.render(doc)
        val report = writer.validate(document, EInvoiceFormat.ZUGFERD_EN16931)
        if (!report.isValid()) {
            return Outcome.failure(
                AppError(
                    "ZUGFeRD-Export enthält Fehler.",
                    report.issues.filter { it.severity == Severity.ERROR }.joinToString(" ") { it.problem },
                    "Fehler beheben und erneut exportieren.",
                    true,
                ),
            )
        }
        return try {
            Outcome.success(
                issued(doc, "ZUGFeRD", "pdf", "application/pdf") {
                    // renderPdf goes through issued itself under tag "PDF", so for a finalized
                    // document the embedded PDF is the archived original, or is archived first;
                    // the combined result is then archived under "ZUGFeRD".
                    writer.writeZugferd(renderPdf(doc), document)
                },
            )
        } catch (e: RuntimeException) {
            Log.error("EInvoice", "ZUGFeRD konnte nicht erzeugt werden", e)
            Outcome.failure(
                AppError(
                    "ZUGFeRD konnte nicht erzeugt werden.",
                    e.message ?: "Unbekannter Fehler.",
                    "Erneut versuchen.",
                    true,
                    e.toString(),
                ),
            )
        }
    }

    // Returned by both e-invoice exports when no writer is configured.
    private fun unavailableError() = AppError(
        "E-Rechnung ist in dieser Version nicht verfügbar.",
        "Das E-Rechnungs-Modul ist noch nicht eingebunden.",
        "Als PDF exportieren oder später erneut versuchen.",
        true,
    )
}
