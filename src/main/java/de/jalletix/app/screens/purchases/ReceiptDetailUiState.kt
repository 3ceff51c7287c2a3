/*
 * Immutable display state for one receipt's detail screen: extracted field rows, account and
 * payment choice, VAT review flags, booking status and optional preview bytes.
 */
package de.jalletix.app.screens.purchases

import de.jalletix.domain.purchases.ReceiptPayment

/**
 * Besides the first eight values, status has no default and must always be passed; payment
 * defaults to BANK and vatPercent to null.
 */
data class ReceiptDetailUiState(
    val id: String,
    val fileName: String,
    val hash: String,
    val fields: List<ReceiptFieldRow>,
    val needsReview: Boolean,
    val accountId: String?,
    val accountLabel: String,
    val paymentInfo: String,
    val payment: ReceiptPayment = ReceiptPayment.BANK,
    val vatNeedsReview: Boolean = false,
    val vatPickerVisible: Boolean = false,
    val vatPercent: Int? = null,
    val status: String,
    val bookedAccountLabel: String? = null,
    val previewImage: ByteArray? = null,
    val previewIsPdf: Boolean = false,
    val sourceLabel: String = "Scan",
    val documentDateLabel: String = "—",
)
