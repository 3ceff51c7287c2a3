package de.jalletix.app.screens.settings.pdflayout

/** The three numeric geometry fields of a layout element. */
enum class LayoutField { X, Y, WIDTH }
