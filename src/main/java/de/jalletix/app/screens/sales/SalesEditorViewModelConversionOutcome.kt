package de.jalletix.app.screens.sales

import de.jalletix.core.error.Outcome
import de.jalletix.domain.sales.SalesDocument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs a conversion [action] off the main thread and collects its outcome. */
internal suspend fun runConversionAction(
    action: suspend (String) -> Outcome<SalesDocument>,
    id: String,
): kotlin.Result<Outcome<SalesDocument>> =
    withContext(Dispatchers.Default) { runCatching { action(id) } }
