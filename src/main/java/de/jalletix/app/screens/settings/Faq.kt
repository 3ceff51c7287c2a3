package de.jalletix.app.screens.settings

/** A frequently asked question with its answer. */
internal data class Faq(val question: String, val answer: String)
