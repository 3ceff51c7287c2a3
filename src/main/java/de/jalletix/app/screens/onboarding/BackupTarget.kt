/*
 * Enumerates three backup destinations: local computer, external drive, network drive.
 */
package de.jalletix.app.screens.onboarding

enum class BackupTarget { ThisComputer, ExternalDrive, NetworkDrive }
