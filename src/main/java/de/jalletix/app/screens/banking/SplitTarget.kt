package de.jalletix.app.screens.banking

import de.jalletix.core.money.Money
import de.jalletix.domain.banking.MatchCandidate

/** Ein Ziel: ein offener Kandidat ODER ein Aufteil-Posten (Gebühr / Privat / Ausgabe). */
data class SplitTarget(
    val key: String,
    val label: String,
    val kind: SplitTargetKind,
    val candidate: MatchCandidate? = null,
    val capacity: Money? = null,
)
