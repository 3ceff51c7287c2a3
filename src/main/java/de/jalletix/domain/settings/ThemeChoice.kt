package de.jalletix.domain.settings

/** The in-app theme choice. */
enum class ThemeChoice { LIGHT, DARK, SYSTEM }
