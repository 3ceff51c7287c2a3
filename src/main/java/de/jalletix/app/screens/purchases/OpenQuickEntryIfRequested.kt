package de.jalletix.app.screens.purchases

import de.jalletix.app.navigation.Route

// Opens the quick-entry sheet on entry when the route asks for it.
internal suspend fun openQuickEntryIfRequested(route: Route.Expenses, viewModel: ExpensesViewModel) {
    // A false flag does nothing, so an already open sheet stays open.
    if (route.openQuickEntry) viewModel.openQuickEntry()
}
