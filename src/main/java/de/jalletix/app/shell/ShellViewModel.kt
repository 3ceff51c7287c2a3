package de.jalletix.app.shell

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import de.jalletix.app.util.germanRelative
import de.jalletix.app.util.reloadOnDataChange
import de.jalletix.core.format.Initials
import de.jalletix.core.ids.AppClock
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.data.Company_settings
import de.jalletix.domain.backup.BackupService
import de.jalletix.domain.licensing.LicenseService
import de.jalletix.domain.licensing.LicenseState
import de.jalletix.domain.notifications.NotificationService
import de.jalletix.domain.session.CompanySession
import de.jalletix.domain.session.OpenCompany
import de.jalletix.domain.session.SidebarBadgeService
import de.jalletix.domain.settings.AppPreferences

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import kotlin.time.Clock

/**
 * State holder for the application [MainShell].
 *
 * It observes [CompanySession.current] and exposes the open company as a simple, non-null name
 * plus its initials, so the shell never reads the [CompanySession] or [OpenCompany] directly.
 */
class ShellViewModel(
    private val companySession: CompanySession,
    private val notifications: NotificationService? = null,
    private val backups: BackupService? = null,
    private val licenses: LicenseService? = null,
    private val badgeService: SidebarBadgeService? = null,
    /** Key-value preferences for the company subtitle. */
    private val prefs: AppPreferences? = null,
    private val clock: AppClock = SystemAppClock,
) : ViewModel() {

    private val _state = MutableStateFlow(ShellUiState())

    /** Shell state for consumers; mirrors [CompanySession.current] plus the shell-chrome status. */
    val state: StateFlow<ShellUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            companySession.current.collect { open ->
                // Business data driven from the open company's Stammdaten: the subtitle is mirrored
                // into preferences so the sidebar reads it without touching the session; the tax label
                // reflects the company's chart-of-accounts.
                val owner = open?.company?.owner_contact_person?.takeIf { it.isNotBlank() }
                if (open != null) {
                    // The write is wrapped so a failing preference store cannot throw out of
                    // collect and end the session observation. Nothing is written when no company
                    // is open, so the last stored subtitle remains.
                    runCatching { prefs?.put(companySubtitleKey(open.workspaceId), fiscalYearLabel(open)) }
                }
                // Only company fields change here; license, backup, badge and unread values carry
                // over until refreshStatus below replaces them.
                _state.value = _state.value.copy(
                    companyName = open?.company?.name ?: "",
                    companyInitials = open?.company?.name?.let { Initials.of(it) } ?: "",
                    companyLogoPath = open?.let { companySession.logoFile(it.workspaceId)?.absolutePath },
                    fiscalYearLabel = open?.let { fiscalYearLabel(it) } ?: "",
                    // The owner card shows the company's contact person, or neutral placeholders when none is set.
                    userName = owner ?: "Inhaber",
                    userInitials = owner?.let { Initials.of(it) } ?: "IN",
                )
                // Refreshes right after a company switch instead of waiting up to 20 s for the
                // next poll.
                refreshStatus()
            }
        }
        // Periodically refresh shell-chrome status (license, backup age, unread, badge counts) every 20 s.
        viewModelScope.launch {
            // The loop ends when viewModelScope is cancelled as the view model is cleared.
            while (true) {
                delay(20_000L)
                refreshStatus()
            }
        }
        // A data change on another screen schedules a refresh, so the sidebar badges and the
        // last-backup chip don't wait for the next poll cycle.
        reloadOnDataChange { refreshStatus() }
        // Refresh the status on the main dispatcher whenever the license changes.
        licenses?.addChangeListener {
            // Launching in viewModelScope means no refresh runs after the view model is cleared;
            // the unsubscribe is registered as a closeable for the same moment.
            viewModelScope.launch(Dispatchers.Main) { refreshStatus() }
        }?.let { unsubscribe -> addCloseable { unsubscribe() } }
    }

    /** Toggle the collapsed (icons-only) sidebar rail. */
    fun toggleSidebarCollapsed() {
        _state.value = _state.value.copy(sidebarCollapsed = !_state.value.sidebarCollapsed)
    }

    /**
     * Refresh the license / backup / notification shell-chrome status. Each piece is fetched
     * best-effort and a failure leaves the prior value in place — the shell chrome must never break the UI.
     */
    fun refreshStatus() {
        // Reads the session afresh, so poll and listener refreshes use whichever company is open
        // at that time.
        val open = companySession.current.value
        val entitlement = runCatching { licenses?.current() }.getOrNull()
        val licenseLabel = entitlement?.label
        // A null label means "keep the previous one": nothing open, no backup service, or a failed
        // read. No backup yet still yields a label.
        val backupLabel = if (open != null && backups != null) {
            runCatching {
                backups?.latest(open.workspaceId)?.let { "Letzte Sicherung: ${it.createdAt.germanRelative(clock.now())}" }
                    ?: "Noch keine Sicherung"
            }.getOrNull()
        } else {
            null
        }
        val unread = if (open != null && notifications != null) {
            // Generate the task reminder alerts (overdue / due today) before counting, so a
            // newly overdue task surfaces in the inbox without a manual run. The shell-chrome
            // refresh is best-effort, so a failure leaves the prior value.
            runCatching {
                notifications?.refreshTasks()
                // Only whether any unread notification exists is kept; the count itself is
                // dropped.
                (notifications?.unreadCount() ?: 0) > 0
            }.getOrNull()
        } else {
            null
        }
        // Real sidebar counts from open work; a failed read leaves the badges.
        val badges = if (open != null) {
            runCatching { badgeService?.counts() }.getOrNull()?.let {
                SidebarBadges(it.overdueInvoices, it.proposedDunning, it.unbookedReceipts, it.unmatchedBankTransactions)
            }
        } else {
            null
        }
        // Every null value keeps the previous field, so closing a company leaves the last status
        // in place.
        _state.value = _state.value.copy(
            userLicenseLabel = licenseLabel ?: _state.value.userLicenseLabel,
            licenseEnded = entitlement?.let { it.state == LicenseState.TRIAL_ENDED } ?: _state.value.licenseEnded,
            backupStatusLabel = backupLabel ?: _state.value.backupStatusLabel,
            badges = badges ?: _state.value.badges,
            hasUnreadNotifications = unread ?: _state.value.hasUnreadNotifications,
        )
    }

    /**
     * The fiscal-year subtitle ("Geschäftsjahr YYYY · SKR 04") for [open], driven from the company's
     * Stammdaten: the fiscal-year start month ([Company_settings]) and the chart-of-accounts name.
     * The year is the one whose start is on/just before today.
     */
    private fun fiscalYearLabel(open: OpenCompany): String {
        // Today is taken in the device's time zone, so the year flips at local midnight.
        val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
        // Missing settings or a missing start month fall back to January, so the label then shows
        // the calendar year.
        val startMonth = (open.settings?.fiscal_year_start_month ?: 1L).toInt()
        // With a start month of 7, March 2025 falls in fiscal year 2024 and July 2025 in 2025;
        // with start month 1 the year is always the calendar year.
        val year = if (today.monthNumber >= startMonth) today.year else today.year - 1
        return "Geschäftsjahr $year · ${open.company.chart_of_accounts}"
    }
}
