/*
 * Tracks the workflow status of a company's tax periods and archives every UStVA report as a JSON
 * snapshot. status and statuses only read stored rows, and status treats a missing row as OPEN.
 * prepare and markExported both go through transition, which ensures a period row, derives the new
 * status, stores the snapshot with its hash, updates the row and appends an audit entry.
 * latestSnapshot looks up the period row first, then decodes its newest snapshot.
 */
package de.jalletix.domain.tax

import de.jalletix.core.hashing.Sha256
import de.jalletix.core.ids.IdGenerator
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.data.tx.TransactionRunner
import de.jalletix.domain.audit.AuditLog
import de.jalletix.domain.audit.AuditOperation
import kotlin.time.Instant
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Status einer Steuerperiode und archivierte UStVA-Snapshots.
 *
 * Jeder Statusübergang archiviert einen UStVA-Snapshot in `report_snapshot` und protokolliert
 * `TAX_REPORT_GENERATION`.
 */
object TaxPeriodService {

    /**
     * Written as report_type of every snapshot stored here and put into the audit metadata;
     * latestSnapshot filters on it as well.
     */
    const val REPORT_USTVA = "USTVA"
    const val REPORT_USTUEBERSICHT = "USTUEBERSICHT"

    /** Aktueller Status — ohne Eintrag gilt [TaxPeriodStatus.OPEN]. */
    fun status(db: JalleTixDatabase, companyId: String, key: TaxPeriodKey): TaxPeriodStatus =
        db.taxQueries
            .selectTaxPeriod(companyId, key.type.name, key.year.toLong(), key.number.toLong())
            .executeAsOneOrNull()
            ?.status
            ?.let(::parseStatus)
            ?: TaxPeriodStatus.OPEN

    /** Persistierte Perioden eines Jahres. */
    fun statuses(db: JalleTixDatabase, companyId: String, year: Int): Map<TaxPeriodKey, TaxPeriodStatus> =
        db.taxQueries.selectTaxPeriodsByYear(companyId, year.toLong()).executeAsList().associate { row ->
            TaxPeriodKey(TaxPeriodType.valueOf(row.period_type), row.year.toInt(), row.period_number.toInt()) to
                parseStatus(row.status)
        }

    /**
     * OPEN → PREPARED. Archiviert den UStVA-Snapshot und protokolliert
     * `TAX_REPORT_GENERATION`. Ein bereits exportierter Zeitraum bleibt EXPORTED.
     */
    fun prepare(
        db: JalleTixDatabase, companyId: String, profile: String,
        report: UstvaReport, checks: List<TaxCheck>, now: Instant,
    ): TaxPeriodStatus = transition(
        db, companyId, profile, report, checks, now,
        target = TaxPeriodStatus.PREPARED, action = "PREPARE",
    )

    /** Nach dem Export → EXPORTED. Archiviert den zur Übergabe gehörenden Snapshot. */
    fun markExported(
        db: JalleTixDatabase, companyId: String, profile: String,
        report: UstvaReport, checks: List<TaxCheck>, format: String, now: Instant,
    ): TaxPeriodStatus = transition(
        db, companyId, profile, report, checks, now,
        target = TaxPeriodStatus.EXPORTED, action = "EXPORT_$format",
    )

    /**
     * encodeDefaults writes properties that equal their defaults, so the stored JSON and the hash
     * over it contain every snapshot field.
     */
    private val json = Json { encodeDefaults = true }

    /**
     * Shared body of both public transitions; all steps run inside the block given to
     * TransactionRunner.runAtomic, whose last value is the returned status.
     */
    private fun transition(
        db: JalleTixDatabase, companyId: String, profile: String,
        report: UstvaReport, checks: List<TaxCheck>, now: Instant,
        target: TaxPeriodStatus, action: String,
    ): TaxPeriodStatus = TransactionRunner.runAtomic(db) {
        // The period is taken from the report itself, so the updated row and the archived snapshot
        // refer to the period the report was built for.
        val key = report.period
        db.taxQueries.insertTaxPeriod(
            id = IdGenerator.newId(), companyId = companyId,
            period_type = key.type.name, year = key.year.toLong(),
            period_number = key.number.toLong(), status = TaxPeriodStatus.OPEN.name,
            status_changed_at = null,
        )
        // Read back after the insert to get the row's id and stored status; executeAsOne requires
        // exactly one row for the key.
        val row = db.taxQueries
            .selectTaxPeriod(companyId, key.type.name, key.year.toLong(), key.number.toLong())
            .executeAsOne()
        // Example: prepare on a row holding EXPORTED keeps EXPORTED, yet a snapshot is still
        // archived and the audit entry reads from EXPORTED to EXPORTED with action PREPARE.
        val previous = parseStatus(row.status)
        // EXPORTED wird nie rückgängig gemacht.
        val status = if (previous == TaxPeriodStatus.EXPORTED) TaxPeriodStatus.EXPORTED else target

        // The content hash is computed from this exact string, the same one stored as data_json.
        val dataJson = json.encodeToString(UstvaSnapshot(report, checks))
        val snapshotId = IdGenerator.newId()
        db.taxQueries.insertReportSnapshot(
            id = snapshotId, companyId = companyId, report_type = REPORT_USTVA,
            tax_period_id = row.id, created_at = now, data_json = dataJson,
            content_hash = Sha256.hashHex(dataJson),
        )
        // Runs for PREPARE as well, so status_changed_at holds the time of the latest transition.
        db.taxQueries.updateTaxPeriodStatus(status = status.name, status_changed_at = now, id = row.id)

        // Metadata is built by string templating; period reads type-year-number, e.g. QUARTER
        // period 2 gives QUARTER-<year>-2, and action is PREPARE or EXPORT_ plus the format.
        AuditLog.append(
            db = db, companyId = companyId, profile = profile,
            entityType = "TAX_PERIOD", entityId = row.id,
            operation = AuditOperation.TAX_REPORT_GENERATION, now = now,
            metadataJson = """{"from":"${previous.name}","to":"${status.name}","report":"$REPORT_USTVA","period":"${key.type.name}-${key.year}-${key.number}","action":"$action","snapshot":"$snapshotId"}""",
        )
        status
    }

    /** Letzter archivierter UStVA-Snapshot der Periode, sonst `null`. */
    fun latestSnapshot(db: JalleTixDatabase, companyId: String, key: TaxPeriodKey): UstvaSnapshot? {
        // Without a period row no snapshot can be linked, so null is returned before the snapshot
        // query.
        val period = db.taxQueries
            .selectTaxPeriod(companyId, key.type.name, key.year.toLong(), key.number.toLong())
            .executeAsOneOrNull() ?: return null
        val snap = db.taxQueries
            .selectLatestSnapshotForPeriod(companyId, REPORT_USTVA, period.id)
            .executeAsOneOrNull() ?: return null
        return json.decodeFromString(UstvaSnapshot.serializer(), snap.data_json)
    }

    /**
     * Matches names exactly; anything else, such as lowercase prepared, becomes OPEN instead of
     * throwing.
     */
    private fun parseStatus(value: String): TaxPeriodStatus =
        TaxPeriodStatus.entries.firstOrNull { it.name == value } ?: TaxPeriodStatus.OPEN
}
