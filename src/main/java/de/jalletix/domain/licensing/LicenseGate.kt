package de.jalletix.domain.licensing

import de.jalletix.core.error.AppError
import de.jalletix.data.db.JalleTixDatabase
import kotlinx.datetime.LocalDate

/**
 * Gate for the finalization of invoice documents.
 */
public interface LicenseGate {

    /**
     * Checks whether a document may be finalized. Returns null to allow or an [AppError]
     * that blocks finalization.
     */
    public fun checkFinalize(
        db: JalleTixDatabase,
        companyId: String,
        docType: String,
        issueDate: LocalDate,
        isCorrection: Boolean = false,
    ): AppError?

    /** Called after a document was finalized. No-op by default. */
    public fun onFinalized(db: JalleTixDatabase, companyId: String, docType: String) {}

    /**
     * Allows every finalization, including corrections, and keeps the no-op onFinalized, so
     * nothing is blocked or recorded.
     */
    public object Permissive : LicenseGate {
        override fun checkFinalize(
            db: JalleTixDatabase,
            companyId: String,
            docType: String,
            issueDate: LocalDate,
            isCorrection: Boolean,
        ): AppError? = null
    }
}
