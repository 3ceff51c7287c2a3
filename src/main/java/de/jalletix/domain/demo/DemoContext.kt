package de.jalletix.domain.demo

import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.domain.session.CompanySession
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * Shared context handed to every demo contributor: the open company session, its database and
 * the fixed demo clock.
 */
class DemoContext(
    val session: CompanySession,
    val today: LocalDate,
    val now: Instant,
) {
    /**
     * Resolved on every access rather than captured, so both always reflect what the session
     * currently holds.
     */
    val db: JalleTixDatabase get() = session.requireDb()
    val companyId: String get() = session.requireCompanyId()
}
