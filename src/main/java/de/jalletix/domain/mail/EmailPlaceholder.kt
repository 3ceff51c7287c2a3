package de.jalletix.domain.mail

/** Ein einsetzbarer Platzhalter des Vorlagen-Editors: der Token und was er bedeutet. */
data class EmailPlaceholder(val token: String, val help: String)
