package de.jalletix.app.screens.backup

import androidx.compose.runtime.Composable
import de.jalletix.domain.backup.BackupManifest
import de.jalletix.domain.backup.VersionCheck

// Read-only rows comparing the backup's versions with this installation.
@Composable
private fun versionRows(v: VersionCheck) {
    // Each backup value sits directly above its installed counterpart, so mismatches show on
    // adjacent rows; only these rows use mono.
    KeyValue("Programmversion der Sicherung", v.backupAppVersion, mono = true)
    KeyValue("Installierte Programmversion", v.currentAppVersion, mono = true)
    // Schema versions are numeric and need toString, while app versions are passed as text.
    KeyValue("Datenversion der Sicherung", v.backupSchemaVersion.toString(), mono = true)
    KeyValue("Datenversion dieser Installation", v.currentSchemaVersion.toString(), mono = true)
}

// Read-only rows listing how many records of each kind the backup contains.
@Composable
private fun previewRows(m: BackupManifest) {
    // Every kind always gets a row, even with a zero count.
    KeyValue("Kunden", m.counts.customers.toString())
    KeyValue("Lieferanten", m.counts.suppliers.toString())
    KeyValue("Rechnungen & Angebote", m.counts.salesDocuments.toString())
    KeyValue("Eingangsrechnungen", m.counts.incomingInvoices.toString())
    KeyValue("Dokumente", m.counts.documents.toString())
    KeyValue("Buchungen", m.counts.bookings.toString())
    KeyValue("Banktransaktionen", m.counts.bankTransactions.toString())
    KeyValue("Artikel & Leistungen", m.counts.catalogItems.toString())
    KeyValue("Protokolleintr\u00e4ge", m.counts.auditEvents.toString())
}
