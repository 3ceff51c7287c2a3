/*
 * Carries the AppErrors that block finalizing; its message counts them and joins their what texts.
 */
package de.jalletix.domain.sales

import de.jalletix.core.error.AppError

class SalesFinalizeValidationException(
    val issues: List<AppError>,
) : Exception("Sales document cannot be finalized: ${issues.size} issue(s) - ${issues.joinToString { it.what }}")
