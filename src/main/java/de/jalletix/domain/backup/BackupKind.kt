/*
 * Lists the five kinds of backup that the backup code can label.
 */
package de.jalletix.domain.backup

enum class BackupKind { MANUAL, ON_CLOSE, DAILY, WEEKLY, PRE_RESTORE }
