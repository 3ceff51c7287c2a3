/*
 * Immutable snapshot of the license settings section, so changes come through data-class copy
 * rather than mutation.
 */
package de.jalletix.app.screens.settings

import de.jalletix.domain.licensing.Entitlement

/**
 * With no arguments it starts with no entitlement, empty texts, nothing open or busy, and the
 * default limits and price.
 */
internal data class LicenseSectionState(
    val entitlement: Entitlement? = null,
    val deviceName: String = "",
    val maxDevices: Int = 2,
    val trialDays: Int = 14,
    val trialInvoices: Int = 30,
    val keyInput: String = "",
    val busy: Boolean = false,
    val confirmDeactivate: Boolean = false,
    val feedback: SettingsFeedback? = null,
    val legalDoc: Pair<String, String>? = null,
    val price: String = "79 €",
    val keyOpen: Boolean = false,
)
