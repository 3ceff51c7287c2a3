package de.jalletix.app.screens.backup

/** Restore-Modus. */
enum class RestoreMode { NEW, REPLACE }
