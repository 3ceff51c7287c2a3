/*
 * Lists the three key modes a BackupHeader records in keyMode.
 */
package de.jalletix.domain.backup

enum class BackupKeyMode { PASSWORD, KEYCHAIN, RECOVERY_KEY }
