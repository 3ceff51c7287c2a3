package de.jalletix.domain.licensing

import de.jalletix.core.error.AppError
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.domain.AppInfo
import kotlinx.datetime.LocalDate

/**
 * Finalisieren verlangt eine gültige Lizenz oder eine noch laufende Testphase. Ist beides
 * vorbei, wird mit einem [AppError] abgelehnt. Korrekturen sind unabhängig davon erlaubt.
 *
 * Die Zahl der finalisierten Rechnungen für die Testphase wird hier **nur gelesen**.
 */
class TrialLicenseGate(private val licenses: LicenseService) : LicenseGate {

    /**
     * Corrections and always-allowed document types are accepted before any licence lookup or
     * database query.
     */
    override fun checkFinalize(
        db: JalleTixDatabase,
        companyId: String,
        docType: String,
        issueDate: LocalDate,
        isCorrection: Boolean,
    ): AppError? {
        if (isCorrection) return null              // Korrekturen sind immer erlaubt
        if (docType in ALWAYS_ALLOWED) return null  // Gutschrift/Mahnung bleiben erlaubt
        // The invoice count is only read here. Raising it is left to onFinalized.
        val e = licenses.current(finalizedInvoices(db, companyId))
        if (e.isLicensed || e.trial.active) return null
        // Gesperrt: begründet absagen.
        val why = when {
            // If both time and invoice limit have run out, the invoice limit is given as the
            // reason.
            e.trial.endedByInvoices ->
                "Die Testphase ist beendet: ${e.trial.invoicesMax} Rechnungen wurden bereits erstellt."
            else -> "Die Testphase ist beendet (${licenses.limits.trialDays} Tage)."
        }
        // App Store builds point to the in-app purchase. Other builds point to the shop URL for a
        // key.
        val action = if (AppInfo.isAppStore())
            "Die Vollversion unter Einstellungen > Lizenz kaufen. Der Entwurf bleibt gespeichert; " +
                "alle Daten bleiben zugänglich."
        else
            "Einen Lizenzschlüssel unter ${licenses.limits.shopUrl} kaufen und unter Einstellungen " +
                "> Lizenz eingeben. Der Entwurf bleibt gespeichert; alle Daten bleiben zugänglich."
        // Marked retryable because the draft stays saved and can be finalized again once a licence
        // exists.
        return AppError(
            what = "Finalisieren nur mit Lizenz möglich.",
            why = why + (e.message?.let { " $it" } ?: ""),
            action = action,
            dataSaved = true,
            code = "LICENSE_REQUIRED",
        )
    }

    override fun onFinalized(db: JalleTixDatabase, companyId: String, docType: String) {
        // Only invoice types count toward the trial. Credit notes and reminders never raise it.
        if (docType !in INVOICES) return
        // Errors while recording are swallowed, so an already finalized document is not reported
        // as failed.
        runCatching {
            if (!licenses.current().isLicensed) licenses.recordTrialInvoice(finalizedInvoices(db, companyId))
        }
    }

    /** Anzahl der finalisierten Rechnungen dieses Mandanten – nur lesend; bei Fehlern 0. */
    private fun finalizedInvoices(db: JalleTixDatabase, companyId: String): Int = runCatching {
        // Demo‑Mandant zählt nie.
        if (db.companyQueries.isDemoCompany(companyId).executeAsOne()) return 0
        // The bounds span all dates, so this counts the whole history rather than one period.
        db.companyQueries.countFinalizedInvoicesInPeriod(companyId, LocalDate(1, 1, 1), LocalDate(9999, 12, 31)).executeAsOne().toInt()
    }.getOrDefault(0)

    private companion object {
        /** Abrechnungsbelege, die die Testphase zählt. */
        val INVOICES = setOf("RECHNUNG", "ABSCHLAGSRECHNUNG", "SCHLUSSRECHNUNG")

        /** Gutschrift und Mahnung sind auch ohne Lizenz erlaubt. */
        val ALWAYS_ALLOWED = setOf("GUTSCHRIFT", "MAHNUNG")
    }
}
