/*
 * Defines the banking screenshot targets, each pairing a route with a setup that prepares shared
 * state before the screen is built. Every setup calls configure, which resets BankingHooks and
 * then sets the dialog, wizard step, account selection, pending import file and focused
 * transaction on the BankingContext. The four import-wizard targets also call markDuplicates after
 * configure. markDuplicates temporarily rewrites fingerprints in the open company's
 * bank_transaction table so that two rows of the generated sample statement match register rows.
 * The original values wait in originalFingerprints until teardown calls restoreFingerprints.
 */
package de.jalletix.app.screenshots.features

import de.jalletix.app.navigation.BankingTab
import de.jalletix.app.navigation.Route
import de.jalletix.app.screens.banking.BankingContext
import de.jalletix.app.screens.banking.BankingHooks
import de.jalletix.app.screens.documents.PickedFile
import de.jalletix.app.screenshots.ScreenshotSpec
import de.jalletix.core.error.Outcome
import de.jalletix.domain.RawSql
import de.jalletix.domain.banking.BankAccountService
import de.jalletix.domain.banking.BankImportService
import de.jalletix.domain.banking.BankTransactionRepository
import de.jalletix.domain.banking.TransactionFilter
import de.jalletix.domain.session.CompanySession
import org.koin.core.context.GlobalContext

/**
 * Maps a preview row's fingerprint (the decoy written into the table) to the register row's
 * original fingerprint. It lives at file level so it survives from a spec's setup to its teardown.
 * markDuplicates fills it and restoreFingerprints empties it.
 */
private val originalFingerprints = mutableMapOf<String, String>()

/** Screenshot-Ziele fuer Banking: Abgleich (auch mit Dialogen), die uebrigen
 *  Banking-Tabs und die vier Schritte des Import-Assistenten. */
val BankingScreenshots: List<ScreenshotSpec> = listOf(
    // 1. Abgleich ohne Fokus.
    ScreenshotSpec("banking_reconciliation", Route.Banking(BankingTab.Reconciliation), setup = {
        configure()
    }),
    // 2. Dieselbe Ansicht, fokussiert auf eine Brandt-Buchung.
    ScreenshotSpec(
        "banking_reconciliation_matched",
        Route.Banking(BankingTab.Reconciliation),
        setup = {
            configure(focusBrandt = true)
        },
    ),
    // 3. Split-Dialog.
    ScreenshotSpec("banking_split_dialog", Route.Banking(BankingTab.Reconciliation), setup = {
        configure("split")
    }),
    // 4. Dialog zur manuellen Suche.
    ScreenshotSpec("banking_manual_search", Route.Banking(BankingTab.Reconciliation), setup = {
        configure("search")
    }),
    ScreenshotSpec("banking_transactions", Route.Banking(BankingTab.Transactions), setup = {
        configure()
    }),
    ScreenshotSpec("banking_accounts", Route.Banking(BankingTab.Accounts), setup = {
        configure()
    }),
    ScreenshotSpec("banking_imports", Route.Banking(BankingTab.ImportHistory), setup = {
        configure()
    }),
    // Import-Assistent, Schritt fuer Schritt: der Beispielauszug ist vorbelegt,
    // zwei seiner Zeilen erscheinen als bereits importiert. cleanup stellt die
    // dafuer geaenderten Fingerprints wieder her.
    ScreenshotSpec("banking_import_step1", Route.BankImportWizard, setup = {
        configure(wizardStep = 0, file = sampleStatement())
        markDuplicates()
    }, teardown = { restoreFingerprints() }),
    ScreenshotSpec("banking_import_step2", Route.BankImportWizard, setup = {
        configure(wizardStep = 1, file = sampleStatement())
        markDuplicates()
    }, teardown = { restoreFingerprints() }),
    ScreenshotSpec("banking_import_step3", Route.BankImportWizard, setup = {
        configure(wizardStep = 2, file = sampleStatement())
        markDuplicates()
    }, teardown = { restoreFingerprints() }),
    ScreenshotSpec("banking_import_step4", Route.BankImportWizard, setup = {
        configure(wizardStep = 3, file = sampleStatement())
        markDuplicates()
    }, teardown = { restoreFingerprints() }),
)

/** Setzt den Zustand, den die Banking-Screens beim naechsten Aufbau lesen. */
private fun configure(
    dialog: String? = null,
    wizardStep: Int = 0,
    focusBrandt: Boolean = false,
    file: PickedFile? = null,
) {
    val koin = GlobalContext.get()
    val context = koin.get<BankingContext>()
    // Reset comes first so that a dialog, step or other hook value from the previous spec cannot
    // carry over; only the fields set below differ from the reset state.
    BankingHooks.reset()
    BankingHooks.sticky = true
    BankingHooks.openDialog = dialog
    BankingHooks.wizardStep = wizardStep
    context.selectAccount(null) // alle Konten
    context.pendingImportFile = file
    // Fokus auf die erste Buchung, die zur Suche "Brandt" passt.
    context.focusTransactionId = if (focusBrandt) {
        // Asks the repository for a page filtered by that text. The first row's id becomes the
        // focus, and an empty page leaves the focus null.
        koin.get<BankTransactionRepository>()
            .page(TransactionFilter(text = "Brandt"), null, 5)
            .rows
            .firstOrNull()
            ?.id
    } else {
        null
    }
}

// --- Gemeinsamer Beispielauszug -----------------------------------------
//
// CSV-Kontoauszug mit Kopfzeile: Semikolon als Trenner, jedes Feld in
// Anfuehrungszeichen, Zeilenende CRLF.
private fun sampleStatement(): PickedFile {
    // These are 17 column names; sampleStatementRow returns exactly 17 cells in the same order, so
    // header and rows line up.
    val header = listOf(
        "Auftragskonto", "Buchungstag", "Valutadatum", "Buchungstext",
        "Verwendungszweck", "Glaeubiger ID", "Mandatsreferenz",
        "Kundenreferenz (End-to-End)", "Sammlerreferenz",
        "Lastschrift Ursprungsbetrag", "Auslagenersatz Ruecklastschrift",
        "Beguenstigter/Zahlungspflichtiger", "Kontonummer/IBAN", "BIC (SWIFT-Code)",
        "Betrag", "Waehrung", "Info",
    )
    // Ten rows with amounts in German notation (dot for thousands, comma for decimals, minus for
    // debits). markDuplicates filters the preview for the two 09/2026 purpose texts among them.
    val rows = listOf(
        // (Datum, Buchungstext, Verwendungszweck, Zahlungspflichtiger, IBAN, Betrag)
        sampleStatementRow(
            "28.09.26", "GUTSCHR. UEBERWEISG", "Rechnung 2026-0152 Danke",
            "Lindner Elektrotechnik GmbH", "DE55370100500123456789", "1.428,00",
        ),
        sampleStatementRow(
            "28.09.26", "KARTENZAHLUNG", "Kartenzahlung Terminal 8812 Papier und Toner",
            "Bürobedarf Sachse", "", "-64,90",
        ),
        sampleStatementRow(
            "27.09.26", "BASISLASTSCHRIFT", "Hosting Oktober 2026",
            "Hetzner Online GmbH", "DE63700100100012345678", "-38,07",
        ),
        sampleStatementRow(
            "26.09.26", "GUTSCHR. UEBERWEISG", "Anzahlung Projekt Relaunch",
            "Weber Gastronomie OHG", "DE11860555921234567890", "2.500,00",
        ),
        sampleStatementRow(
            "26.09.26", "BASISLASTSCHRIFT", "Creative Cloud 09/2026",
            "Adobe Systems Software Ltd.", "IE29AIBK93115212345678", "-71,39",
        ),
        sampleStatementRow(
            "25.09.26", "DAUERAUFTRAG", "Miete Büro Oktober",
            "Immobilien Vogel", "DE24860555920000123456", "-980,00",
        ),
        sampleStatementRow(
            "24.09.26", "GUTSCHR. UEBERWEISG", "RE 2026-0147",
            "Autohaus Reinhardt", "DE38100100100054321098", "595,00",
        ),
        sampleStatementRow(
            "23.09.26", "ENTGELTABSCHLUSS", "Kontoführung 09/2026",
            "Sparkasse Leipzig", "DE05860555920010904471", "-12,90",
        ),
        sampleStatementRow(
            "22.09.26", "KARTENZAHLUNG", "Tankstelle Aral Leipzig Süd",
            "Aral Tankstelle", "", "-71,25",
        ),
        sampleStatementRow(
            "21.09.26", "GUTSCHR. UEBERWEISG", "Rechnung 2026-0149 Skonto abgezogen",
            "Fischer Schreinerei", "DE73860555920098765432", "1.166,20",
        ),
    )
    // The result is the header plus ten rows, so 11 lines; the postfix gives the last line a CRLF
    // too.
    val csv = (listOf(sampleStatementLine(header)) + rows.map(::sampleStatementLine))
        .joinToString("\r\n", postfix = "\r\n")
    // This name matches the one markDuplicates passes to prepare, so both work on identical bytes.
    return PickedFile(
        name = "Umsaetze_20260928.csv",
        bytes = csv.toByteArray(Charsets.UTF_8),
        mimeType = "text/csv",
    )
}

/**
 * The account column is fixed and the date fills both booking and value date. Every other unlisted
 * column is blank except the end-to-end reference, currency and info. For example, ("21.09.26", …,
 * "1.166,20") yields 17 cells with "1.166,20" in the 15th.
 */
private fun sampleStatementRow(
    date: String,
    text: String,
    purpose: String,
    name: String,
    iban: String,
    amount: String,
): List<String> = listOf(
    "DE05860555920010904471", date, date, text, purpose,
    "", "", "NOTPROVIDED", "", "", "", name, iban, "",
    amount, "EUR", "Umsatz gebucht",
)

/**
 * Wraps every cell in double quotes and joins them with semicolons, e.g. ["a", "b"] becomes
 * "a";"b".
 */
private fun sampleStatementLine(cells: List<String>): String =
    cells.joinToString(";") { "\"$it\"" }

/**
 * Laesst zwei Zeilen des Beispielauszugs in der Vorschau als bereits
 * importiert erscheinen: die Fingerprints der passenden Register-Buchungen
 * werden auf die der Vorschauzeilen gesetzt, die Originalwerte in
 * [originalFingerprints] gemerkt.
 */
private fun markDuplicates() {
    // Undoing any earlier marking first ensures the values read below are true originals, not
    // decoys left by a previous step's setup.
    restoreFingerprints()
    val koin = GlobalContext.get()
    // Ohne offenen Mandanten oder Konto gibt es nichts zu markieren.
    val driver = koin.get<CompanySession>().current.value?.driver ?: return
    // Only the first listed account is used, and the preview's fingerprints are computed against
    // it.
    val accountId = koin.get<BankAccountService>().list().firstOrNull()?.account?.id ?: return
    val importer = koin.get<BankImportService>()
    // Any outcome other than Success at prepare or preview ends the function quietly, leaving
    // nothing to restore.
    val prepared = (importer.prepare("Umsaetze_20260928.csv", sampleStatement().bytes) as? Outcome.Success)
        ?.value ?: return
    val preview = (importer.preview(prepared, accountId) as? Outcome.Success)?.value ?: return
    // Die beiden Zeilen, die als Dubletten erscheinen sollen.
    val doubletten = preview.rows.filter { row ->
        row.tx.reference == "Kontoführung 09/2026" ||
            row.tx.reference == "Creative Cloud 09/2026"
    }
    for (row in doubletten) {
        // The register row is found by account, booking date and reference, all taken from the
        // preview row and inserted directly into the SQL text.
        val where =
            "bank_account_id = '$accountId' AND booking_date = '${row.tx.bookingDate}' " +
                "AND reference = '${row.tx.reference}'"
        // Only the first fingerprint returned is used. A preview row with no matching register row
        // is skipped and never enters the map.
        val original = RawSql.queryStrings(
            driver,
            "SELECT fingerprint FROM bank_transaction WHERE $where",
        ).firstOrNull() ?: continue
        // The mapping is recorded before the update so that restoreFingerprints can undo it even
        // if a later row fails.
        originalFingerprints[row.fingerprint] = original
        // The update matches on the original fingerprint, so every row carrying that value
        // receives the decoy.
        driver.execute(
            null,
            "UPDATE bank_transaction SET fingerprint = '${row.fingerprint}' " +
                "WHERE fingerprint = '$original'",
            0,
        )
    }
}

/** Setzt die in [markDuplicates] geaenderten Fingerprints auf ihren
 *  Originalwert zurueck. */
private fun restoreFingerprints() {
    // Returns early when nothing was marked, so no session lookup happens for the seven specs
    // without a teardown-relevant change.
    if (originalFingerprints.isEmpty()) return
    // Without an open company the map is kept, so a later call can still restore the values.
    val driver = GlobalContext.get().get<CompanySession>().current.value?.driver ?: return
    for ((decoy, original) in originalFingerprints) {
        driver.execute(
            null,
            "UPDATE bank_transaction SET fingerprint = '$original' WHERE fingerprint = '$decoy'",
            0,
        )
    }
    // Clearing happens only after every update, which makes a repeated call a no-op.
    originalFingerprints.clear()
}
