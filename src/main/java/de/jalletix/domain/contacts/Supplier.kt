/*
 * Immutable supplier record holding identity, contact, tax, bank and payment data; nullable fields
 * are optional, while id, companyId, supplierNumber, name and countryCode are required.
 */
package de.jalletix.domain.contacts

import kotlin.time.Instant

/**
 * All properties are val, so changing a field means calling copy(), which keeps createdAt unless a
 * new one is passed.
 */
data class Supplier(
  val id: String,
  val companyId: String,
  val supplierNumber: String,
  val name: String,
  val address: Address?,
  val email: String?,
  val phone: String?,
  val website: String?,
  val vatId: String?,
  val taxNumber: String?,
  val countryCode: String,
  val iban: String?,
  val bic: String?,
  val bankName: String?,
  val paymentTermsDays: Int?,
  val defaultExpenseAccountId: String?,
  val vatDefaultTaxCodeId: String?,
  val notes: String?,
  val archived: Boolean,
  val mergedIntoId: String?,
  val createdAt: Instant,
  val updatedAt: Instant,
)
