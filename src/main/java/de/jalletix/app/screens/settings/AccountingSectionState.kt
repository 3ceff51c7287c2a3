package de.jalletix.app.screens.settings

import de.jalletix.domain.settings.AccountingSettings

/** Draft editing over the saved [AccountingSettings]. */
data class AccountingSectionState(
    val saved: AccountingSettings? = null,
    val draft: AccountingSettings? = null,
    val feedback: SettingsFeedback? = null,
) {
    /** True when a draft exists and differs from the saved settings. */
    val dirty: Boolean get() = draft != null && draft != saved
}
