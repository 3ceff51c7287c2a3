/*
 * Wraps AccountsViewModel.closeCreateModal as a bound, argument-free function object. A receiver
 * can then be passed wherever a () -> Unit is expected.
 */
package de.jalletix.app.screens.accounting

/**
 * Gebundene Referenz auf `AccountsViewModel.closeCreateModal`.
 */
internal class CloseCreateModalRef(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(
        0,
        receiver,
        de.jalletix.app.screens.accounting.AccountsViewModel::class.java,
        "closeCreateModal",
        "closeCreateModal()V",
        0,
    ),
    kotlin.jvm.functions.Function0<kotlin.Unit> {
    /**
     * The receiver is cast on every call, so a receiver that is not an AccountsViewModel fails
     * here with ClassCastException.
     */
    override fun invoke() {
        (receiver as de.jalletix.app.screens.accounting.AccountsViewModel).closeCreateModal()
    }
}
