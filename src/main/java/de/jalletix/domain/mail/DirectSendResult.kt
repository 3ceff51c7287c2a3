package de.jalletix.domain.mail

/** Ergebnis eines Versands: wer angeschrieben wurde und ob als versendet markiert wurde. */
data class DirectSendResult(
    /** Die angeschriebenen Empfänger. */
    val recipients: List<String>,
    val markedSent: Boolean,
)
