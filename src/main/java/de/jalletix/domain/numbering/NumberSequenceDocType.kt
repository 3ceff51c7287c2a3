package de.jalletix.domain.numbering

/** Document types with their own numbering sequence. */
enum class NumberSequenceDocType { ANGEBOT, AUFTRAGSBESTAETIGUNG, LIEFERSCHEIN, RECHNUNG, ABSCHLAGSRECHNUNG, SCHLUSSRECHNUNG, GUTSCHRIFT, MAHNUNG }
