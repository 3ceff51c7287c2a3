@file:JvmName("AppErrorKt")

package de.jalletix.core.error

/**
 * Fehlercode für fehlende oder ungültige Lizenz; die UI erkennt ihn über
 * [AppError.code] statt den [AppError.why]-Text zu durchsuchen.
 */
const val LICENSE_REQUIRED: String = "LICENSE_REQUIRED"
