package de.jalletix.domain.mail

import java.io.File

/** Was gemacht wurde, vorzeigbar in der Oberfläche. */
data class MailLaunchResult(
    val app: MailApp,
    val message: String,
    val attachmentFile: File?,
)
