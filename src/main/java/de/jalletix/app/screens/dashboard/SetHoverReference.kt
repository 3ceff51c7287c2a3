/*
 * Wraps setHover on a bound DashboardViewModel as an (Int?) -> Unit; passing null clears the
 * hover.
 */
package de.jalletix.app.screens.dashboard

import kotlin.jvm.internal.FunctionReferenceImpl

private class SetHoverReference(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, DashboardViewModel::class.java, "setHover", "setHover(Ljava/lang/Integer;)V", 0),
    (Int?) -> Unit {
    override fun invoke(p0: Int?) {
        (receiver as DashboardViewModel).setHover(p0)
    }
}
