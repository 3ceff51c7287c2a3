package de.jalletix.domain.contacts

import de.jalletix.core.error.AppError
import de.jalletix.core.validation.EmailValidator
import de.jalletix.core.validation.IbanValidator
import de.jalletix.core.validation.UstIdNrValidator

/**
 * Plattformfreie Grundprüfungen für Kunden- und Lieferantendaten.
 *
 * Sie liefern bei zu korrigierenden Eingaben **ruhige deutsche** Antworten als [AppError] und
 * bei gültiger Eingabe `null`. Ein `null`-Formatfeld (leer/nicht angegeben) gilt als gültig.
 *
 * Die Formatprüfungen delegieren an die vorhandenen Validatoren ([UstIdNrValidator],
 * [IbanValidator], [EmailValidator]); ergänzt werden nur die kundenbezogenen
 * Fehlermeldungen.
 */
object ContactValidation {

    /** Prüft eine E-Mail-Adresse (gefordert wird das E-Mail-Format, nicht mehr). */
    fun validateEmail(email: String?): AppError? {
        // Blank or whitespace-only input counts as not given and is valid.
        if (email.isNullOrBlank()) return null
        if (EmailValidator.isValid(email)) return null
        return AppError(
            what = "Die E-Mail-Adresse ist ungültig.",
            why = "\"$email\" entspricht nicht dem Format name@domain.tld.",
            action = "Bitte korrigieren Sie die E-Mail-Adresse.",
            false,
        )
    }

    /**
     * Prüft eine Umsatzsteuer-Identifikationsnummer.
     *
     * Deutsche Nummern (`DE…`) werden über [UstIdNrValidator.isValid] geprüft. Für andere
     * Länder wird nur ein loses Ländercode-plus-Bezeichner-Format gefordert.
     */
    fun validateVatId(vatId: String?): AppError? {
        if (vatId.isNullOrBlank()) return null
        // Trimming and uppercasing lets " de123…" take the German path; the error text still
        // quotes the raw input.
        val normalized = vatId.trim().uppercase()
        // Every value starting with DE gets the strict check; only other prefixes fall back to the
        // loose shape.
        val valid = if (normalized.startsWith("DE")) {
            UstIdNrValidator.isValid(normalized)
        } else {
            // For example, "ATU12345678" passes here, while "AT1" fails because at least two
            // characters must follow the country code.
            looseVatIdShape.matches(normalized)
        }
        if (valid) return null
        return AppError(
            what = "Die USt-IdNr. ist ungültig.",
            why =
            "\"$vatId\" hat nicht das erwartete Format (z. B. DE123456789) " +
                "oder die Prüfziffer stimmt nicht.",
            action = "Bitte prüfen Sie die USt-IdNr. und korrigieren Sie sie.",
            false,
        )
    }

    /** Prüft eine IBAN über den [IbanValidator]. */
    fun validateIban(iban: String?): AppError? {
        if (iban.isNullOrBlank()) return null
        if (IbanValidator.isValid(iban)) return null
        return AppError(
            what = "Die IBAN ist ungültig.",
            why = "\"$iban\" besteht die IBAN-Prüfziffernberechnung nicht.",
            action = "Bitte prüfen Sie die IBAN und korrigieren Sie sie.",
            false,
        )
    }

    /**
     * Prüft einen Kunden vor dem Speichern.
     *
     * Reihenfolge: Name → Leitweg-ID → E-Mail → USt-IdNr. Eine Leitweg-ID ist Pflicht für die
     * Steuerbehandlung *Öffentlich · XRechnung*.
     */
    fun validateCustomer(draft: CustomerDraft): AppError? {
        // A private customer needs only one of first or last name, while a company needs
        // companyName.
        val nameMissing = when (draft.type) {
            ContactType.COMPANY -> draft.companyName.isNullOrBlank()
            ContactType.PERSON ->
                draft.firstName.isNullOrBlank() && draft.lastName.isNullOrBlank()
        }
        if (nameMissing) {
            return AppError(
                what = "Der Name fehlt.",
                why = if (draft.type == ContactType.COMPANY) {
                    "Firmenkunden benötigen einen Firmennamen."
                } else {
                    "Privatkunden benötigen Vor- oder Nachname."
                },
                action = "Bitte tragen Sie einen Namen ein.",
                false,
            )
        }

        // Leitweg-ID is required only for PUBLIC_XRECHNUNG, and it is checked after the name, so a
        // missing name is reported first.
        if (draft.taxHandling == TaxHandling.PUBLIC_XRECHNUNG && draft.leitwegId.isNullOrBlank()) {
            return AppError(
                what = "Die Leitweg-ID fehlt.",
                why =
                "Bei der Steuerbehandlung \"Öffentlich · XRechnung\" ist die Leitweg-ID " +
                    "für den Versand der XRechnung Pflicht.",
                action = "Bitte tragen Sie die Leitweg-ID des öffentlichen Auftraggebers ein.",
                false,
            )
        }

        // Returns only the first failing check, so a bad VAT ID shows up only once the email is
        // valid or empty.
        return validateEmail(draft.email) ?: validateVatId(draft.vatId)
    }

    /** Prüft einen Lieferanten vor dem Speichern. */
    fun validateSupplier(draft: SupplierDraft): AppError? {
        if (draft.name.isBlank()) {
            return AppError(
                what = "Der Name fehlt.",
                why = "Lieferanten benötigen einen Namen.",
                action = "Bitte tragen Sie einen Namen ein.",
                false,
            )
        }
        // Same first-error-only chain. Of the shown checks, only suppliers check the IBAN.
        return validateEmail(draft.email)
            ?: validateVatId(draft.vatId)
            ?: validateIban(draft.iban)
    }

    // Lose Form für Nicht-DE-USt-IdNr.: Ländercode + mindestens 2 alphanumerische Zeichen.
    private val looseVatIdShape = Regex("^[A-Z]{2}[A-Z0-9]{2,}$")
}
