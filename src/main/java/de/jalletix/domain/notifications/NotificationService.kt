package de.jalletix.domain.notifications

import de.jalletix.core.ids.AppClock
import de.jalletix.core.ids.IdGenerator
import de.jalletix.data.registry.AppRegistryDatabase
import de.jalletix.domain.RawSql
import de.jalletix.domain.session.CompanySession
import de.jalletix.domain.session.OpenCompany

import kotlin.time.Duration.Companion.days

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/**
 * Local notification centre, backed by the registry and scoped to the
 * workspace of the active session. [refreshTasks] derives needs-action items
 * (overdue invoices, incoming payables due soon, recurring runs that are due)
 * as stable, idempotently inserted rows.
 */
class NotificationService(
    private val session: CompanySession,
    private val registry: AppRegistryDatabase,
    private val clock: AppClock,
) {
    private val q get() = registry.registryQueries
    private fun currentWorkspaceId(): String? = session.current.value?.workspaceId

    /** Record an event notification in the given workspace (no-op if there is none). */
    fun emit(
        kind: NotificationKind,
        title: String,
        sub: String? = null,
        route: String? = null,
        source: String = "SYSTEM",
        workspaceId: String? = currentWorkspaceId(),
    ) {
        val ws = workspaceId ?: return
        q.insertNotificationIfAbsent(
            IdGenerator.newId(),
            ws, source, kind.name,
            title, sub, clock.now(), false, route,
        )
        // Prune notifications older than 90 days so the table doesn't grow without limit.
        q.deleteOldNotifications(ws, clock.now() - 90.days)
    }

    fun list(limit: Int = 40): List<AppNotification> {
        val ws = currentWorkspaceId() ?: return emptyList()
        return q.selectNotifications(ws, limit.toLong()).executeAsList().map {
            AppNotification(
                id = it.id, source = it.source,
                kind = runCatching { NotificationKind.valueOf(it.kind) }.getOrDefault(NotificationKind.INFO),
                title = it.title, sub = it.sub, createdAt = it.created_at,
                isRead = it.is_read, route = it.route,
            )
        }
    }

    fun unreadCount(): Int {
        val ws = currentWorkspaceId() ?: return 0
        return q.countUnreadNotifications(ws).executeAsOne().toInt()
    }

    fun markRead(id: String) { q.markNotificationRead(id) }
    fun markAllRead() { currentWorkspaceId()?.let { q.markAllNotificationsRead(it) } }

    /**
     * Refresh derived needs-action notifications for the active workspace.
     *
     * Task ids are derived from the set of affected items, so an unchanged
     * item set keeps its existing row (and read state) instead of being
     * inserted again on every refresh.
     */
    fun refreshTasks() {
        // Without an open company or driver the method returns before the cleanup, so existing
        // task rows stay as they are.
        val oc = session.current.value ?: return
        val driver = oc.driver ?: return
        // Single quotes are doubled so the company id stays inside the SQL string literal it is
        // spliced into.
        val companyId = oc.companyId.replace("'", "''")
        // LocalDate renders as ISO yyyy-MM-dd, and the queries compare due dates against it as
        // text.
        val today = clock.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
        // Calendar days are added, so the 28th of a 30-day month becomes the 5th of the next
        // month.
        val soon = today.plus(DatePeriod(days = 7))
        val activeIds = mutableListOf<String>()

        val overdue = RawSql.queryStrings(
            driver,
            "SELECT id FROM sales_document WHERE company_id = '$companyId' " +
                "AND doc_type IN ('RECHNUNG','ABSCHLAGSRECHNUNG','SCHLUSSRECHNUNG') " +
                "AND status IN ('FINALIZED','SENT','PARTIALLY_PAID','OVERDUE') " +
                "AND due_date IS NOT NULL AND due_date < '$today'",
        )
        addTaskNotification(
            activeIds, oc, "overdue", NotificationKind.WARNING,
            if (overdue.size == 1) "1 Rechnung überfällig"
            else "${overdue.size} Rechnungen überfällig",
            "Zahlungserinnerung oder Mahnung erstellen",
            "dunning", overdue,
        )

        val dueSupplier = RawSql.queryStrings(
            driver,
            "SELECT id FROM incoming_invoice WHERE company_id = '$companyId' " +
                "AND payment_status IN ('OPEN','PARTIALLY_PAID','OVERDUE') " +
                "AND due_date IS NOT NULL AND due_date <= '$soon'",
        )
        addTaskNotification(
            activeIds, oc, "supplier-due", NotificationKind.INFO,
            if (dueSupplier.size == 1) "1 Eingangsrechnung fällig"
            else "${dueSupplier.size} Eingangsrechnungen fällig",
            "Fällig bis ${soon.german()}",
            "incoming", dueSupplier,
        )

        val recurring = RawSql.queryStrings(
            driver,
            "SELECT id FROM recurring_template WHERE company_id = '$companyId' " +
                "AND active = 1 AND next_run_date <= '$today'",
        )
        addTaskNotification(
            activeIds, oc, "recurring", NotificationKind.INFO,
            if (recurring.size == 1) "1 wiederkehrende Rechnung fällig"
            else "${recurring.size} wiederkehrende Rechnungen fällig",
            "Entwürfe erzeugen und prüfen",
            "recurring", recurring,
        )

        // Remove derived task notifications of this workspace that are no longer active.
        q.deleteTaskNotificationsNotIn(oc.workspaceId, activeIds)
    }

    /**
     * Day 5 of month 3 renders as "05.03." followed by the four-digit year.
     */
    private fun LocalDate.german(): String =
        "%02d.%02d.%04d".format(dayOfMonth, monthNumber, year)

    private fun addTaskNotification(
        active: MutableList<String>,
        oc: OpenCompany,
        key: String,
        kind: NotificationKind,
        title: String,
        sub: String,
        route: String,
        ids: List<String>,
    ) {
        // An empty set contributes no id to the active list, so the final cleanup deletes this
        // key's earlier task row.
        if (ids.isEmpty()) return
        // Include the work-item set, not just the count, so replacing one due
        // item with another yields a new identity.
        val setFingerprint = ids.sorted().joinToString(",").hashCode().toUInt().toString(16)
        // The id is the key, the item count and a hex hash of the sorted ids, so the order
        // returned by the query never changes the identity, and the same set always maps to the
        // same row.
        val id = "task:$key:${ids.size}:$setFingerprint"
        active += id
        // An id that already exists is left untouched, which keeps its read flag and original
        // creation time.
        q.insertNotificationIfAbsent(
            id, oc.workspaceId, "TASK", kind.name,
            title, sub, clock.now(), false, route,
        )
    }
}
