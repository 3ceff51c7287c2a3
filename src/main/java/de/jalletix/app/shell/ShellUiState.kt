/*
 * Holds what the app shell shows around its content: company and user identity, license and backup
 * status, sidebar badges, collapse flag and unread-notification flag.
 */
package de.jalletix.app.shell

/**
 * Every field has a default, so ShellUiState() works as an initial state.
 */
data class ShellUiState(
    val companyName: String = "",
    val companyInitials: String = "",
    val companyLogoPath: String? = null,
    val fiscalYearLabel: String = "",
    val userName: String = "Alex Mustermann",
    val userInitials: String = "AM",
    val userLicenseLabel: String = "",
    val licenseEnded: Boolean = false,
    val backupStatusLabel: String = "Noch keine Sicherung",
    val badges: SidebarBadges = SidebarBadges(),
    val sidebarCollapsed: Boolean = false,
    val hasUnreadNotifications: Boolean = false,
)
