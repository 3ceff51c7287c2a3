/*
 * Enumerates the sub-sections of the Settings tab; the entries carry no data.
 */
package de.jalletix.app.navigation

/**
 * Sub-Sections innerhalb des Settings-Tab.
 */
enum class SettingsSection {
    Company, NumberSequences, AccountingTax, Backup, AppearanceLanguage,
    License, AuditLog, Data, Notifications, Email, Faq,
}
