/*
 * A function object that forwards a ChartGranularity to setGranularity on the DashboardViewModel
 * bound as receiver; any other receiver type fails the cast.
 */
package de.jalletix.app.screens.dashboard

import de.jalletix.domain.reporting.ChartGranularity
import kotlin.jvm.internal.FunctionReferenceImpl

private class SetGranularityReference(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, DashboardViewModel::class.java, "setGranularity", "setGranularity(Lde/jalletix/domain/reporting/ChartGranularity;)V", 0),
    (ChartGranularity) -> Unit {
    override fun invoke(p0: ChartGranularity) {
        (receiver as DashboardViewModel).setGranularity(p0)
    }
}
