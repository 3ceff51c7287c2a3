/*
 * Exposes submitCreateAccount of a given AccountsViewModel as an argument-free function object.
 * The arity passed to FunctionReferenceImpl is 0 to match.
 */
package de.jalletix.app.screens.accounting

/** Gebundene Referenz auf `AccountsViewModel.submitCreateAccount`. */
internal class SubmitCreateAccountRef(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(
        0,
        receiver,
        de.jalletix.app.screens.accounting.AccountsViewModel::class.java,
        "submitCreateAccount",
        "submitCreateAccount()V",
        0,
    ),
    kotlin.jvm.functions.Function0<kotlin.Unit> {
    /**
     * The cast happens on each invocation, so a wrong receiver type only fails when this is
     * called.
     */
    override fun invoke() {
        (receiver as de.jalletix.app.screens.accounting.AccountsViewModel).submitCreateAccount()
    }
}
