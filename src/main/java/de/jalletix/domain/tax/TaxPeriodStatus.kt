package de.jalletix.domain.tax

/**
 * Workflow-Zustand einer Steuerperiode.
 */
enum class TaxPeriodStatus {
    /** Noch nicht vorbereitet (Default ohne Eintrag). */
    OPEN,

    /** Snapshot erzeugt. */
    PREPARED,

    /** Übergabe dokumentiert. */
    EXPORTED,
}
