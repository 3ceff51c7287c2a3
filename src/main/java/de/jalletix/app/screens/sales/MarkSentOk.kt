package de.jalletix.app.screens.sales

/** Marks the dunning as sent; any failure is captured in the returned Result. */
internal suspend fun SalesEditorViewModel.markSentOk(id: String): Result<Unit> = runCatching {
    // Exceptions thrown by markSent are not rethrown. Callers must inspect the Result.
    dunningUseCase.markSent(id)
}
