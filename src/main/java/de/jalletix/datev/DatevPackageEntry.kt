package de.jalletix.datev

/** Ein Eintrag des Pakets: Pfad und Inhalt. */
class DatevPackageEntry(val path: String, val bytes: ByteArray)
