package de.jalletix.app.screens.sales

/** Quiet window after the last edit before we auto-save. */
private const val AUTOSAVE_DEBOUNCE_MS = 800L

/** Quiet window after the last edit before we validate (faster than the autosave). */
private const val VALIDATION_DEBOUNCE_MS = 400L
