package de.jalletix.app.screens.onboarding

import de.jalletix.domain.company.NewCompanyRequest

/** Creates the workspace and stores what the Erstlauf asked for. */
internal suspend fun OnboardingViewModel.createCompany(s: OnboardingState) {
    // Blank optional fields become null. The VAT ID is dropped under Kleinunternehmer even if
    // entered, and the IBAN loses only spaces, e.g. "AB12 34" becomes "AB1234".
    val handle = workspaceService.create(
        NewCompanyRequest(
            name = s.name.trim(),
            displayName = s.name.trim(),
            legalForm = s.legalForm,
            ownerName = s.owner.trim().ifBlank { null },
            street = s.street.trim(),
            postalCode = s.zip.trim(),
            city = s.city.trim(),
            email = s.email.trim().ifBlank { null },
            phone = s.phone.trim().ifBlank { null },
            taxNumber = s.taxNumber.trim().ifBlank { null },
            vatId = s.vatId.trim().takeIf { it.isNotBlank() && !s.kleinunternehmer },
            iban = s.iban.filter { it != ' ' }.ifBlank { null },
            bic = s.bic.trim().ifBlank { null },
            bankName = s.bank.trim().ifBlank { null },
            logoPath = s.logoPath,
            pdfTemplate = s.pdfTemplate.name,
            chartOfAccounts = s.chart,
            bookkeepingMode = if (s.doubleEntry) "BILANZ" else "EUER",
            standardVat = !s.kleinunternehmer,
            kleinunternehmerRegelung = s.kleinunternehmer,
            umsatzsteuerMethode = if (s.istVersteuerung) "IST" else "SOLL",
            paymentTermDays = s.paymentTermDays,
            invoicePrefix = s.prefix.trim(),
            taxAdviserName = s.adviser.trim().ifBlank { null },
        ),
    )
    session.adopt(handle)
    // The backup password goes into the key store.
    keyStore.storePassword(s.password.toCharArray())

    val folder = when (s.backupTarget) {
        // Default backup folder, created if missing.
        BackupTarget.ThisComputer -> defaultBackupFolder().apply { mkdirs() }.absolutePath
        // Unlike ThisComputer, these folders are not created; an unset one is saved as an empty
        // string.
        BackupTarget.ExternalDrive -> s.externalFolder.orEmpty()
        BackupTarget.NetworkDrive -> s.networkFolder.orEmpty()
    }
    // Loading first and copying keeps every other saved backup setting as it was.
    val backup = backupSettings.load()
    backupSettings.save(backup.copy(
        enabled = s.autoBackup,
        schedule = if (s.autoBackup) "DAILY" else "OFF",
        folder = folder,
    ))

    // Imports are queued, not run here.
    importQueue.set(s.imports)
}
