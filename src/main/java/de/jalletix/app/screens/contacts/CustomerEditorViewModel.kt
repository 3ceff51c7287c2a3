package de.jalletix.app.screens.contacts

/**
 * File-private, so only code in this file sees it.
 */
private const val PROFILE = "local"
