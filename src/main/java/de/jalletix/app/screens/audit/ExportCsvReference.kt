/*
 * Wraps a view model as a zero-argument function whose call runs its exportCsv, for code that
 * expects a Function0.
 */
package de.jalletix.app.screens.audit

import kotlin.jvm.internal.FunctionReferenceImpl

/** Gebundene Referenz auf AuditSectionViewModel::exportCsv. */
internal class ExportCsvReference(value: AuditSectionViewModel) :
    FunctionReferenceImpl(
        0, value, AuditSectionViewModel::class.java, "exportCsv", "exportCsv()V", 0
    ),
    kotlin.jvm.functions.Function0<Any?> {
    /**
     * The receiver is the view model given to the constructor, so the cast holds.
     */
    override fun invoke() {
        (receiver as AuditSectionViewModel).exportCsv()
    }
}
