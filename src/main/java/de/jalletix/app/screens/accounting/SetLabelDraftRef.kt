/*
 * Wraps AccountsViewModel.setLabelDraft as a bound one-argument function object. The first
 * constructor argument is its arity, 1, matching the single String parameter.
 */
package de.jalletix.app.screens.accounting

/**
 * Gebundene Referenz auf `AccountsViewModel.setLabelDraft`.
 */
internal class SetLabelDraftRef(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(
        1,
        receiver,
        de.jalletix.app.screens.accounting.AccountsViewModel::class.java,
        "setLabelDraft",
        "setLabelDraft(Ljava/lang/String;)V",
        0,
    ),
    kotlin.jvm.functions.Function1<String, kotlin.Unit> {
    /**
     * Forwards the text unchanged. A receiver that is not an AccountsViewModel throws
     * ClassCastException on this cast.
     */
    override fun invoke(p1: String) {
        (receiver as de.jalletix.app.screens.accounting.AccountsViewModel).setLabelDraft(p1)
    }
}
