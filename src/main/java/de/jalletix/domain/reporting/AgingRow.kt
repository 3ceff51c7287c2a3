package de.jalletix.domain.reporting

import de.jalletix.domain.accounting.AgingBucket

/** Aging-report row. */
data class AgingRow(val bucket: AgingBucket, val cents: Long, val count: Long)
