/*
 * Reads and writes the open company's settings row: profile fields, PDF accent colour and logo
 * file. save() runs validate(), copies the normalized form values onto the stored row, then writes
 * the row through writeCompany inside one transaction. If tax number, VAT ID or tax office
 * changed, an audit entry is written in the same transaction. Logo import checks the file, scales
 * it, writes a PNG into the company directory and stores that absolute path. save(), importLogo()
 * and removeLogo() call session.refresh() after writing, while setPdfAccentColor() writes without
 * it.
 */
package de.jalletix.domain.settings

import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.core.ids.AppClock
import de.jalletix.core.validation.BicValidator
import de.jalletix.core.validation.EmailValidator
import de.jalletix.core.validation.IbanValidator
import de.jalletix.core.validation.UstIdNrValidator
import de.jalletix.data.Company
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.domain.audit.AuditLog
import de.jalletix.domain.audit.AuditOperation
import de.jalletix.domain.company.CompanySettingsRepository
import de.jalletix.domain.session.CompanySession
import de.jalletix.pdf.PdfTemplate
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.time.Instant

/**
 * Anwendungsfälle des Reiters „Einstellungen › Firma".
 *
 * Hält Geschäftslogik und Prüfregeln vom UI getrennt: validate() sammelt alle Fehler
 * statt beim ersten abzubrechen, save() prüft und schreibt erst dann. Das Logo wird
 * lokal im Firmenordner unter `assets/logo.png` abgelegt.
 */
class CompanyProfileService(
    private val session: CompanySession,
    private val clock: AppClock,
) {
    /** Gespeicherter Akzent (#RRGGBB) oder null, wenn keiner gesetzt oder ungültig ist. */
    fun pdfAccentColor(): String? =
        CompanySettingsRepository.getCompany(session.requireDb(), session.requireCompanyId())
            .pdf_accent_color
            ?.takeIf { HEX.matches(it) }

    /**
     * Akzent setzen. null räumt ihn ab. Alles andere muss nach Ergänzen des
     * führenden # ein gültiges #RRGGBB sein.
     */
    fun setPdfAccentColor(hex: String?): Outcome<Unit> {
        // Normalizes input before the format check, e.g. " 1f3a5f " becomes "#1F3A5F" and "abc"
        // becomes "#ABC", which then fails the six-digit pattern; null stays null and clears the
        // colour.
        val normalized = hex
            ?.trim()
            ?.uppercase()
            ?.let { if (it.startsWith("#")) it else "#$it" }

        // null skips the check on purpose, so clearing the accent always succeeds.
        if (normalized != null && !HEX.matches(normalized)) {
            return Outcome.failure(
                AppError(
                    what = "Die Farbe wurde nicht übernommen.",
                    why = "Bitte einen Farbwert wie #1F3A5F eingeben.",
                    action = "Sechs Hex-Zeichen nach dem #.",
                    dataSaved = false,
                ),
            )
        }

        // The update stores the normalized value or null, stamped with clock.now(), for the open
        // company's id.
        val open = session.requireOpen()
        open.database.companyQueries.updateCompanyPdfAccentColor(
            normalized,
            clock.now(),
            open.companyId,
        )
        return Outcome.success(Unit)
    }

    /**
     * Nullable text columns are mapped to "" so the form always has non-null strings; save() turns
     * blanks back into null. logoPath stays nullable.
     */
    fun load(): CompanyProfile =
        CompanySettingsRepository.getCompany(session.requireDb(), session.requireCompanyId()).let { c ->
            CompanyProfile(
                name = c.name,
                legalName = c.legal_name,
                legalForm = c.legal_form.orEmpty(),
                ownerContactPerson = c.owner_contact_person.orEmpty(),
                street = c.street,
                postalCode = c.postal_code,
                city = c.city,
                countryCode = c.country_code,
                email = c.email.orEmpty(),
                phone = c.phone.orEmpty(),
                website = c.website.orEmpty(),
                taxNumber = c.tax_number.orEmpty(),
                vatId = c.vat_id.orEmpty(),
                businessId = c.business_id.orEmpty(),
                taxOffice = c.tax_office.orEmpty(),
                iban = c.iban.orEmpty(),
                bic = c.bic.orEmpty(),
                bankName = c.bank_name.orEmpty(),
                commercialRegister = c.commercial_register.orEmpty(),
                logoPath = c.logo_path,
                pdfTemplate = c.pdf_template,
                defaultPaymentTermDays = c.default_payment_term_days,
            )
        }

    /**
     * Leere Map = gültig. Prüft Pflichtfelder und Formate; speichert nichts.
     * Ein unbekannter Vorlagenname scheitert schon hier.
     */
    fun validate(p: CompanyProfile): Map<String, String> = buildMap {
        // Map keys are CompanyProfile property names, so the UI can mark the matching field;
        // several errors can be collected in one pass.
        if (p.name.isBlank()) put("name", "Bitte einen Firmennamen eingeben.")
        if (p.legalName.isBlank()) put("legalName", "Bitte den vollständigen Firmennamen eingeben.")
        if (p.street.isBlank()) put("street", "Bitte die Straße eingeben.")
        if (p.postalCode.isBlank()) put("postalCode", "Bitte die PLZ eingeben.")
        if (p.city.isBlank()) put("city", "Bitte den Ort eingeben.")

        // Format checks run only on non-blank values, because blank optional fields are stored as
        // null by save().
        if (p.email.isNotBlank() && !EmailValidator.isValid(p.email))
            put("email", "Diese E-Mail-Adresse ist ungültig.")
        if (p.vatId.isNotBlank() && !UstIdNrValidator.hasValidFormat(p.vatId))
            put("vatId", "Die USt-IdNr. muss z. B. so aussehen: DE123456789.")
        if (p.iban.isNotBlank() && !IbanValidator.isValid(p.iban))
            put("iban", "Diese IBAN ist ungültig (Prüfsumme stimmt nicht).")
        if (p.bic.isNotBlank() && !BicValidator.isValid(p.bic))
            put("bic", "Diese BIC ist ungültig.")

        // The range is inclusive: 0 and 365 pass, -1 and 366 fail.
        if (p.defaultPaymentTermDays !in 0..365)
            put("defaultPaymentTermDays", "Das Zahlungsziel muss zwischen 0 und 365 Tagen liegen.")
        // Compared against the enum constant names, so matching is exact and case-sensitive.
        if (p.pdfTemplate !in PDF_TEMPLATES)
            put("pdfTemplate", "Unbekannte PDF-Vorlage.")
    }

    fun save(p: CompanyProfile): Outcome<Unit> {
        // Only the first message reaches the AppError; buildMap keeps insertion order, so a
        // missing name is reported before later errors.
        val errors = validate(p)
        if (errors.isNotEmpty()) return Outcome.failure(
            AppError(
                what = "Die Firmendaten wurden nicht gespeichert.",
                why = errors.values.first(),
                action = "Bitte die markierten Felder korrigieren.",
                dataSaved = false,
            )
        )
        val open = session.requireOpen()
        val db = open.database
        // The stored row is the base of the copy, so columns the form does not edit (vat_liable,
        // prefixes, logo_path, DATEV numbers) are written back unchanged, and tax changes are
        // compared with stored values.
        val old = CompanySettingsRepository.getCompany(db, open.companyId)

        // Blank optional fields become null and an empty country becomes "DE"; e.g. VAT ID " de
        // 123 456 789 " is stored as "DE123456789", and BIC spaces are removed and letters
        // uppercased.
        val updated = old.copy(
            name = p.name.trim(),
            legal_name = p.legalName.trim(),
            legal_form = p.legalForm.trim().ifBlank { null },
            owner_contact_person = p.ownerContactPerson.trim().ifBlank { null },
            street = p.street.trim(),
            postal_code = p.postalCode.trim(),
            city = p.city.trim(),
            country_code = p.countryCode.trim().ifBlank { "DE" },
            email = p.email.trim().ifBlank { null },
            phone = p.phone.trim().ifBlank { null },
            website = p.website.trim().ifBlank { null },
            tax_number = p.taxNumber.trim().ifBlank { null },
            vat_id = p.vatId.trim().uppercase().replace(" ", "").ifBlank { null },
            business_id = p.businessId.trim().ifBlank { null },
            tax_office = p.taxOffice.trim().ifBlank { null },
            iban = p.iban.trim().ifBlank { null }?.let(IbanValidator::normalize),
            bic = p.bic.trim().replace(" ", "").uppercase().ifBlank { null },
            bank_name = p.bankName.trim().ifBlank { null },
            commercial_register = p.commercialRegister.trim().ifBlank { null },
            pdf_template = p.pdfTemplate,
            default_payment_term_days = p.defaultPaymentTermDays,
        )

        // One timestamp is shared by the row update and the audit entry.
        val now = clock.now()
        // Änderungen an den steuerlichen Stammdaten (tax_number/vat_id/tax_office)
        // landen im Audit-Log.
        val taxChange = buildList {
            // Compared after normalization, so re-entering the same VAT ID with spaces or
            // lowercase letters logs nothing.
            if (old.tax_number != updated.tax_number) add("tax_number")
            if (old.vat_id != updated.vat_id) add("vat_id")
            if (old.tax_office != updated.tax_office) add("tax_office")
        }
        // The profile update, the separate commercial register update and the optional audit entry
        // commit or roll back together.
        db.transaction {
            writeCompany(db, updated, now)
            if (taxChange.isNotEmpty()) AuditLog.append(
                db = db,
                companyId = open.companyId,
                profile = "local",
                entityType = "COMPANY",
                entityId = open.companyId,
                operation = AuditOperation.CHANGE_COMPANY_TAX_SETTINGS,
                now = now,
                metadataJson = buildJsonObject {
                    // Lists the changed columns, e.g. "tax_number,vat_id" when both changed.
                    put("fields", taxChange.joinToString(","))
                    put("area", "profile")
                }.toString(),
            )
        }
        // Runs after the transaction block, so the session is refreshed only once the writes have
        // completed.
        session.refresh()
        return Outcome.success(Unit)
    }

    /**
     * Übernimmt eine Logo-Datei: prüft (≤ 5 MB, PNG/JPG), skaliert auf ≤ 600 px und
     * speichert als PNG im Firmenordner unter `assets/logo.png`. Liefert den Pfad.
     */
    fun importLogo(source: File): Outcome<String> {
        // Missing or oversized files are rejected before the session is touched; writeLogoPng
        // repeats these checks through validateLogo.
        if (!source.isFile) return fail("Die Datei wurde nicht gefunden.")
        // A file of exactly 5,242,880 bytes passes, one byte more fails.
        if (source.length() > MAX_LOGO_BYTES) return fail("Die Datei ist größer als 5 MB.")

        val open = session.requireOpen()
        // Fixed name inside the company directory, so each import replaces the previous logo file.
        val target = File(open.paths.companyDir(open.companyId), "assets/logo.png")
        // A non-null result is an error text; it is wrapped by fail() and the database is left
        // unchanged.
        writeLogoPng(source, target)?.let { return fail(it) }

        // The absolute path is stored so the logo can be found regardless of the working
        // directory.
        open.database.companyQueries.updateCompanyLogoPath(
            target.absolutePath,
            clock.now(),
            open.companyId,
        )
        session.refresh()
        return Outcome.success(target.absolutePath)
    }

    /** Entfernt Logo-Dateien und Verweis; Fehler beim Löschen der Dateien werden ignoriert. */
    fun removeLogo() {
        val open = session.requireOpen()
        // Deletes the file at the stored path as well as the standard location, since the stored
        // path may point elsewhere; File.delete() returns false for missing files and runCatching
        // absorbs any exception.
        open.company.logo_path?.let { runCatching { File(it).delete() } }
        runCatching { File(open.paths.companyDir(open.companyId), "assets/logo.png").delete() }
        // The path reference is cleared whether or not the file deletions succeeded.
        open.database.companyQueries.updateCompanyLogoPath(null, clock.now(), open.companyId)
        session.refresh()
    }

    /**
     * Wraps a logo error text in an AppError with the fixed logo headline and hint.
     */
    private fun fail(why: String): Outcome<String> = Outcome.failure(
        AppError(
            what = "Das Logo konnte nicht übernommen werden.",
            why = why,
            action = "Bitte eine PNG- oder JPG-Datei bis 5 MB wählen.",
            dataSaved = false,
        )
    )

    /**
     * Companion members need no session, so writeLogoPng and validateLogo work on any source and
     * target files.
     */
    companion object {
        /** Rechtsformen als Vorschlag fürs Auswahlfeld. */
        val LEGAL_FORMS = listOf(
            "Einzelunternehmen",
            "Freiberufler",
            "GbR",
            "UG (haftungsbeschränkt)",
            "GmbH",
            "OHG",
            "KG",
            "GmbH & Co. KG",
            "e. K.",
        )

        // Accepts either letter case; pdfAccentColor() also applies it to stored values, so an
        // invalid stored colour reads as null.
        private val HEX = Regex("^#[0-9A-Fa-f]{6}$")

        /** Die erlaubten PDF-Vorlagen – kommt aus der Aufzählung, nicht aus Text. */
        val PDF_TEMPLATES: List<String> = PdfTemplate.entries.map { it.name }

        /** Obergrenze laut UI-Text („größer als 5 MB" wird abgelehnt). */
        const val MAX_LOGO_BYTES: Long = 5L * 1024 * 1024

        /** Maximale Kantenlänge nach der Skalierung. */
        const val MAX_LOGO_EDGE: Int = 600

        /** Reine Prüfung ohne Seiteneffekte: null = alles gut, sonst Fehlertext. */
        fun validateLogo(source: File): String? {
            // Same size rule as importLogo: over MAX_LOGO_BYTES fails.
            if (!source.isFile) return "Die Datei wurde nicht gefunden."
            if (source.length() > MAX_LOGO_BYTES) return "Die Datei ist größer als 5 MB."
            // Nicht lesbar (Ausnahme oder null) gilt als nicht unterstütztes Format.
            runCatching { ImageIO.read(source) }.getOrNull()
                ?: return "Das Format wird nicht unterstützt (nur PNG und JPG; CMYK-JPGs bitte als RGB speichern)."
            // The decoded image is discarded; only readability is checked here.
            return null
        }

        /**
         * Prüft, skaliert (≤ MAX_LOGO_EDGE, Seitenverhältnis bleibt) und schreibt als PNG
         * nach `target`. Null bei Erfolg, sonst Fehlertext.
         */
        fun writeLogoPng(source: File, target: File): String? {
            validateLogo(source)?.let { return it }
            // Decodes the file again because validateLogo does not return its image.
            val image = runCatching { ImageIO.read(source) }.getOrNull()
                ?: return "Das Format wird nicht unterstützt (nur PNG und JPG)."

            // Longest edge decides and there is no upscaling: 1200×300 gives scale 0.5, so
            // 600×150; 400×200 keeps scale 1.0.
            val scale = minOf(1.0, MAX_LOGO_EDGE.toDouble() / maxOf(image.width, image.height))
            // Keeps each edge at least one pixel, e.g. 3000×2 scales the height to 0.4, which
            // truncates to 0 and is raised to 1.
            val w = maxOf(1, (image.width * scale).toInt())
            val h = maxOf(1, (image.height * scale).toInt())
            // ARGB keeps PNG transparency in the output.
            val scaled = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).also { out ->
                val g = out.createGraphics()
                // Bicubic interpolation is used when the image is drawn at the new size.
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
                g.drawImage(image, 0, 0, w, h, null)
                // Releases the graphics context once drawing is finished.
                g.dispose()
            }

            return try {
                // Creates the assets directory if needed; target was built with a parent, so
                // parentFile is not null here.
                target.parentFile.mkdirs()
                // ImageIO.write returns false when no writer handles the format, which is reported
                // as a save error.
                if (ImageIO.write(scaled, "png", target)) null else "Das Logo konnte nicht gespeichert werden."
            } catch (e: Exception) {
                // Keine halb geschriebene Datei liegen lassen.
                target.delete()
                "Das Logo konnte nicht gespeichert werden (${e.message ?: e::class.simpleName})."
            }
        }
    }
}

/**
 * Unternehmensprofil speichern: schreibt das ganze Profil samt
 * Handelsregister und stempelt [now] als `updated_at`.
 */
fun writeCompany(db: JalleTixDatabase, c: Company, now: Instant) {
    // Every column is taken from c, so callers must pass a complete row, as save() does with a
    // copy of the stored company; otherwise unchanged columns would be overwritten.
    CompanySettingsRepository.updateProfile(
        db = db,
        companyId = c.id,
        name = c.name,
        legalName = c.legal_name,
        legalForm = c.legal_form,
        ownerContactPerson = c.owner_contact_person,
        street = c.street,
        postalCode = c.postal_code,
        city = c.city,
        countryCode = c.country_code,
        email = c.email,
        phone = c.phone,
        website = c.website,
        taxNumber = c.tax_number,
        vatId = c.vat_id,
        businessId = c.business_id,
        taxOffice = c.tax_office,
        iban = c.iban,
        bic = c.bic,
        bankName = c.bank_name,
        logoPath = c.logo_path,
        pdfTemplate = c.pdf_template,
        vatLiable = c.vat_liable,
        kleinunternehmer = c.kleinunternehmer,
        vatPeriodBasis = c.vat_period_basis,
        defaultPaymentTermDays = c.default_payment_term_days,
        defaultInvoicePrefix = c.default_invoice_prefix,
        defaultQuotePrefix = c.default_quote_prefix,
        taxAdviserName = c.tax_adviser_name,
        taxAdviserEmail = c.tax_adviser_email,
        datevConsultantNumber = c.datev_consultant_number,
        datevClientNumber = c.datev_client_number,
        now = now,
    )
    // Handelsregister wird in derselben Speicher-Aktion mitgeführt
    // (separates UPDATE, da es nicht Teil von updateProfile ist).
    db.companyQueries.updateCompanyCommercialRegister(c.commercial_register, id = c.id)
}
