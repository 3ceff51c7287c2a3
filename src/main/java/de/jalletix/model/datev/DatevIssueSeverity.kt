/*
 * Severity carried by every DatevIssue: either ERROR or WARNING.
 */
package de.jalletix.model.datev

enum class DatevIssueSeverity { ERROR, WARNING }
