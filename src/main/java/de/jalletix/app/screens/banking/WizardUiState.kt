/*
 * Holds the import wizard's whole screen state as one immutable value and derives from it the
 * visible stages and whether the user may advance; both derivations depend on prepared.
 */
package de.jalletix.app.screens.banking

import de.jalletix.bankimport.CsvAnalysis
import de.jalletix.core.error.AppError
import de.jalletix.domain.banking.BankAccountView
import de.jalletix.domain.banking.ImportPreview
import de.jalletix.domain.banking.ImportResult
import de.jalletix.domain.banking.PreparedImport
import de.jalletix.model.bank.CsvColumnMapping
import de.jalletix.model.bank.CsvDialect

data class WizardUiState(
    val stage: WizardStage = WizardStage.FILE,
    val busy: Boolean = false,
    val dropHover: Boolean = false,
    val fileName: String? = null,
    val prepared: PreparedImport? = null,
    val analysis: CsvAnalysis? = null,
    val dialect: CsvDialect? = null,
    val mapping: CsvColumnMapping? = null,
    val templateApplied: String? = null,
    val accounts: List<BankAccountView> = emptyList(),
    val accountId: String? = null,
    val saveTemplate: Boolean = false,
    val templateName: String = "",
    val preview: ImportPreview? = null,
    val allowIbanMismatch: Boolean = false,
    val result: ImportResult? = null,
    val error: AppError? = null,
) {
    /**
     * A missing prepared import counts as not needing a mapping.
     */
    val needsMapping: Boolean
        get() = prepared?.needsMapping ?: false

    /** Stages ohne MAPPING-Step, wenn keine Zuordnung nötig ist. */
    val stages: List<WizardStage>
        get() =
            if (!needsMapping && prepared != null)
                /**
                 * MAPPING is only dropped once prepared exists, so it stays listed before any file
                 * is loaded.
                 */
                WizardStage.entries.filter { it != WizardStage.MAPPING }
            else WizardStage.entries

    /**
     * A booking date plus any one of amount, debit or credit suffices; a debit column alone counts
     * as complete.
     */
    val mappingComplete: Boolean
        get() = mapping?.let { it.bookingDate != null && (it.amount != null || it.debit != null || it.credit != null) } ?: false

    val canNext: Boolean
        get() = !busy && when (stage) {
            WizardStage.FILE -> prepared != null
            WizardStage.FORMAT -> prepared != null && accountId != null
            WizardStage.MAPPING -> mappingComplete
            // At least one new booking is required, and an IBAN mismatch blocks advancing unless
            // allowIbanMismatch is set.
            WizardStage.PREVIEW -> preview != null && preview.newCount > 0 &&
                (!preview.ibanMismatch || allowIbanMismatch)
            WizardStage.DONE -> false
        }
}
