package de.jalletix.app.screens.contacts

/**
 * Private to this file, so no other file can read this profile name.
 */
private const val PROFILE = "local"
