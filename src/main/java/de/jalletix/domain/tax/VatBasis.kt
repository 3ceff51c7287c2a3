package de.jalletix.domain.tax

/**
 * Which basis the UStVA reports: SOLL (accrual basis) or IST (cash basis).
 * Carries no behaviour here.
 */
enum class VatBasis { SOLL, IST }
