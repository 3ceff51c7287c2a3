/*
 * Wraps a view model as a one-argument function that forwards each text string to its setText.
 */
package de.jalletix.app.screens.audit

import kotlin.jvm.internal.FunctionReferenceImpl

/** Gebundene Referenz auf AuditSectionViewModel::setText. */
internal class SetTextReference(value: AuditSectionViewModel) :
    FunctionReferenceImpl(
        1, value, AuditSectionViewModel::class.java, "setText", "setText(Ljava/lang/String;)V", 0
    ),
    kotlin.jvm.functions.Function1<String, Any?> {
    /**
     * The receiver is the view model given to the constructor, so this cast holds.
     */
    override fun invoke(p0: String) {
        (receiver as AuditSectionViewModel).setText(p0)
    }
}
