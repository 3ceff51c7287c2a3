/*
 * Binds a receiver to ExpensesViewModel.loadMore as a no-argument function; invoke casts that
 * receiver to ExpensesViewModel, so any other receiver type throws ClassCastException.
 */
package de.jalletix.app.screens.purchases

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class LoadMoreReference(receiver: Any?) :
    FunctionReferenceImpl(
        0,
        receiver,
        ExpensesViewModel::class.java,
        "loadMore",
        "loadMore()V",
        0,
    ),
    Function0<Unit> {
    override fun invoke() {
        (receiver as ExpensesViewModel).loadMore()
    }
}
