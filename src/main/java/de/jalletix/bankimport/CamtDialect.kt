package de.jalletix.bankimport

/** Unterschiede zwischen den CAMT-Versionen, die der Reader toleriert. */
data class CamtDialect(
    /** true = Name steht in `Nm` unter `Pty` (001.08). */
    val partyNameUnderPty: Boolean,
    /** Reihenfolge der BIC-Ziel-Elemente. */
    val bicElements: List<String>,
    /** true = Status steht in `<Cd>` (001.08), sonst direkt in `<Sts>`. */
    val statusUnderCd: Boolean,
)
