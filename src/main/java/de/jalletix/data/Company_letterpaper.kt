package de.jalletix.data

/**
 * Briefbogen-Zuordnung pro Mandant, getrennt nach Seite 1 und Folgeseiten.
 */
data class Company_letterpaper(
  val company_id: String,
  val first_file: String?,
  val follow_file: String?,
  val follow_mode: String,
  val show_return_line: Boolean,
  val first_top_mm: Double,
  val follow_top_mm: Double,
  val bottom_mm: Double,
  val left_mm: Double,
  val right_mm: Double,
  val print_mandatory_footer: Boolean,
  val mandatory_on_letterhead: Boolean,
)
