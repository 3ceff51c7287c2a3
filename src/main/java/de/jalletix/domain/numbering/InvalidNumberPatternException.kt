package de.jalletix.domain.numbering

/** A number pattern failed validation (length, running-number placeholder, unknown placeholders or missing year). */
class InvalidNumberPatternException(message: String) : IllegalArgumentException(message)
