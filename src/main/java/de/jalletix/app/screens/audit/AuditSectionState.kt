/*
 * Holds one immutable snapshot of the audit section, with chain status, the current page, the
 * available and selected filters, the search text, the page index, loading flags and feedback.
 */
package de.jalletix.app.screens.audit

import de.jalletix.app.screens.settings.SettingsFeedback
import de.jalletix.domain.audit.AuditChainStatus
import de.jalletix.domain.audit.AuditPage

/**
 * A fresh state starts with loading and chainChecking both true, period ALL and empty text, so
 * progress shows until results are copied in.
 */
internal data class AuditSectionState(
    val chain: AuditChainStatus? = null,
    val page: AuditPage? = null,
    val entityTypes: List<String> = emptyList(),
    val operations: List<String> = emptyList(),
    val period: AuditPeriod = AuditPeriod.ALL,
    val operation: String? = null,
    val entityType: String? = null,
    val text: String = "",
    val pageIndex: Int = 0,
    val loading: Boolean = true,
    val chainChecking: Boolean = true,
    val feedback: SettingsFeedback? = null,
)
