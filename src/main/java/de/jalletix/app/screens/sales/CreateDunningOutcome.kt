package de.jalletix.app.screens.sales

import de.jalletix.core.error.Outcome
import de.jalletix.domain.sales.SalesDocument

/** Creates a dunning draft at the lowest configured level. Null when no level is configured. */
internal suspend fun SalesEditorViewModel.createDunningOutcome(id: String): Outcome<SalesDocument>? {
    // The smallest level number is used whatever the list order. An empty list yields null.
    val level = dunningUseCase.levels().minByOrNull { it.level } ?: return null
    return dunningUseCase.createDunningDraft(id, level)
}
