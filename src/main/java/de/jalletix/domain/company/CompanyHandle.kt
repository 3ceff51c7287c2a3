package de.jalletix.domain.company

import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.data.driver.OpenDatabase
import de.jalletix.domain.audit.AuditLog

/**
 * An open company database together with the handle that owns it.
 */
class CompanyHandle(
    val companyId: String,
    val database: JalleTixDatabase,
    internal val openDb: OpenDatabase<JalleTixDatabase>,
    /**
     * The owning workspace's id. Defaults to [companyId].
     */
    val workspaceId: String = companyId,
    /** Called on [close], after the database has been closed. */
    private val onClose: () -> Unit = {},
) : AutoCloseable {
    // Unregisters the anchor store, then closes the database, then runs onClose. If openDb.close()
    // throws, onClose is not called.
    override fun close() {
        // Deregister the anchor store before closing the DB.
        AuditLog.unregisterAnchorStore(database)
        openDb.close()
        onClose()
    }
}
