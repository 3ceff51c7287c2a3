/*
 * Billing periods by which a template's next run date advances.
 */
package de.jalletix.domain.sales

enum class RecurringInterval { MONTHLY, QUARTERLY, YEARLY }
