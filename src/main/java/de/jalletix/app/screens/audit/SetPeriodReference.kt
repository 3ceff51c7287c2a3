/*
 * Wraps a view model as a one-argument function that passes the chosen AuditPeriod on to its
 * setPeriod.
 */
package de.jalletix.app.screens.audit

import kotlin.jvm.internal.FunctionReferenceImpl

/** Gebundene Referenz auf AuditSectionViewModel::setPeriod. */
internal class SetPeriodReference(value: AuditSectionViewModel) :
    FunctionReferenceImpl(
        1, value, AuditSectionViewModel::class.java, "setPeriod",
        "setPeriod(Lde/jalletix/app/screens/audit/AuditPeriod;)V", 0
    ),
    kotlin.jvm.functions.Function1<de.jalletix.app.screens.audit.AuditPeriod, Any?> {
    /**
     * Arity 1 and the JVM signature passed above describe this call, so the reference reports
     * setPeriod's name and signature.
     */
    override fun invoke(p0: AuditPeriod) {
        (receiver as AuditSectionViewModel).setPeriod(p0)
    }
}
