/*
 * Holds the immutable state of a multi-step setup wizard and derives validation flags from its
 * fields. Each field-error flag is false while its field is blank, so optional entries pass until
 * something is typed. canProceed combines these flags to gate steps 1, 2, 3 and 5; any other step
 * index always passes.
 */
package de.jalletix.app.screens.onboarding

import de.jalletix.app.screens.documents.PickedFile
import de.jalletix.core.validation.BicValidator
import de.jalletix.core.validation.EmailValidator
import de.jalletix.core.validation.IbanValidator
import de.jalletix.core.validation.UstIdNrValidator
import de.jalletix.domain.accounting.ChartOfAccountsSeeder
import de.jalletix.pdf.PdfTemplate
import java.time.Year

/** Everything the wizard collects. */
data class OnboardingState(
    val step: Int = 0,
    /** Furthest step the user has *reached*. */
    val maxStep: Int = 0,
    val done: Boolean = false,
    // Stammdaten
    val name: String = "",
    val legalFormIndex: Int = 0,
    val owner: String = "",
    val street: String = "",
    val zip: String = "",
    val city: String = "",
    val email: String = "",
    val phone: String = "",
    // Buchhaltung
    val doubleEntry: Boolean = false,
    val kleinunternehmer: Boolean = false,
    val chart: ChartOfAccountsSeeder.Chart = ChartOfAccountsSeeder.Chart.SKR03,
    val istVersteuerung: Boolean = true,
    // Steuer & Bank
    val taxNumber: String = "",
    val vatId: String = "",
    val adviser: String = "",
    val iban: String = "",
    val bic: String = "",
    val bank: String = "",
    val termIndex: Int = 1,
    val prefix: String = "RE-",
    // Look & Logo
    val logoPath: String? = null,
    /** Set when the chosen logo is rejected. */
    val logoError: String? = null,
    val pdfTemplate: PdfTemplate = PdfTemplate.MODERN,
    // Import
    val imports: Map<OnboardingImport, PickedFile> = emptyMap(),
    // Sicherheit & Ablage
    val password: String = "",
    val password2: String = "",
    val backupTarget: BackupTarget = BackupTarget.ThisComputer,
    /** The self-chosen path for [BackupTarget.ExternalDrive]. */
    val externalFolder: String? = null,
    /** The self-chosen share for [BackupTarget.NetworkDrive]. */
    val networkFolder: String? = null,
    val autoBackup: Boolean = true,
    val submitting: Boolean = false,
    val error: String? = null,
    /** True while demo data is being seeded. */
    val seedingDemo: Boolean = false,
    /** Set when field errors are shown. */
    val showErrors: Boolean = false,
) {
    /**
     * A blank email is not an error, so step 1 can proceed without one.
     */
    val emailError get() = email.isNotBlank() && !EmailValidator.isValid(email.trim())
    /**
     * While kleinunternehmer is true, the VAT ID is never flagged, whatever it holds.
     */
    val vatIdError get() = !kleinunternehmer && vatId.isNotBlank() && !UstIdNrValidator.isValid(vatId.trim())
    val ibanError get() = iban.isNotBlank() && !IbanValidator.isValid(iban)
    val bicError get() = bic.isNotBlank() && !BicValidator.isValid(bic.trim())
    val passwordTooShort get() = password.length < 8
    /**
     * Both this and passwordsDiffer stay false while password2 is empty, so neither message
     * appears before the repeat is typed.
     */
    val passwordsMatch get() = password2.isNotEmpty() && password2 == password
    val passwordsDiffer get() = password2.isNotEmpty() && password2 != password

    /**
     * A blank prefix falls back to "RE-", and the counter is always 0001, so in year Y this gives
     * "RE-Y-0001".
     */
    val nextNumber get() = "${prefix.ifBlank { "RE-" }}${Year.now().value}-0001"
    /**
     * termIndex indexes PAYMENT_TERMS directly with no bounds check; the default of 1 selects the
     * second entry.
     */
    val paymentTermDays get() = PAYMENT_TERMS[termIndex]
    /**
     * LEGAL_FORMS holds pairs, and the second element of the chosen pair is the value used.
     */
    val legalForm get() = LEGAL_FORMS[legalFormIndex].second

    /** 0..4 for the strength meter. */
    val passwordScore get() = when {
        // The order of the checks matters: "abcdefgh1234" scores 4, "abcdefghijkl" scores 3, and
        // any 8 to 11 characters score 2.
        password.isEmpty() -> 0
        password.length < 8 -> 1
        password.length >= 12 && password.any { !it.isLetter() } -> 4
        password.length >= 12 -> 3
        else -> 2
    }

    fun canProceed(): Boolean = when (step) {
        1 -> name.isNotBlank() && street.isNotBlank() &&
            zip.isNotBlank() && city.isNotBlank() && !emailError
        2 -> !vatIdError
        3 -> !ibanError && !bicError && prefix.isNotBlank()
        // Step 5 needs at least 8 characters and a confirmed match, plus a chosen folder only when
        // the target is ExternalDrive or NetworkDrive.
        5 -> !passwordTooShort && passwordsMatch &&
            (backupTarget != BackupTarget.ExternalDrive || externalFolder != null) &&
            (backupTarget != BackupTarget.NetworkDrive || networkFolder != null)
        else -> true
    }
}
