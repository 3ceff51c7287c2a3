package de.jalletix.app.screens.purchases

// German display form of a stored dot-decimal quantity.
// Trailing zeros beyond a whole number are dropped ("1.0000" -> "1"); any
// decimals keep their value and switch to a German comma ("0.0500" -> "0,05").
private fun germanQuantity(plain: String): String {
    // Trimming only when a dot is present keeps "100" intact, while "2.500" becomes "2.5".
    val core = if (plain.contains('.')) plain.trimEnd('0').trimEnd('.') else plain
    // An input of "", ".00" or "0.000" trims to nothing or "0" and always shows as "0".
    return core.replace('.', ',').ifEmpty { "0" }
}

// Unit codes -> German labels so "H87" reads "Stk." instead of showing the raw
// code. An unknown code passes through unchanged; a missing one renders as the
// generic "Stk.".
private fun unitLabel(code: String?): String = when (code?.uppercase()) {
    // Codes are compared uppercased, so "h87" also maps to "Stk."; unknown codes are returned in
    // their original casing.
    null, "", "EA", "C62", "H87" -> "Stk."
    "KGM" -> "kg"
    "LTR" -> "l"
    "MTR" -> "m"
    "MTK" -> "m\u00b2"
    "HUR" -> "Std."
    "DAY" -> "Tag"
    "MON" -> "Monat"
    "LS" -> "pauschal"
    else -> code!!
}
