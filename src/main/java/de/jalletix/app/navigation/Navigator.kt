package de.jalletix.app.navigation

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Single source of truth for "what screen are we on".
 */
@Stable
class Navigator(start: Route = Route.Dashboard) {
    /**
     * The stack is never empty: back pops only above one entry, and resetTo re-adds after clear.
     * This keeps last() in current safe.
     */
    private val backStack = mutableStateListOf(start)
    val current: Route get() = backStack.last()
    val canGoBack: Boolean get() = backStack.size > 1

    /**
     * Optional "you have unsaved work" guard. Returns true if it consumed [onProceed] (e.g.
     * showed a prompt); the navigator then waits for [onProceed] to be invoked on confirm.
     */
    var leaveGuard: ((onProceed: () -> Unit) -> Boolean)? = null
    val hasLeaveGuard: Boolean get() = leaveGuard != null

    /** Run a leave-guarded navigation; defers the action if a guard claims it. */
    private fun guarded(action: () -> Unit) {
        val guard = leaveGuard
        // The confirm callback clears the guard before acting, so one confirmation passes once. A
        // guard returning false lets the action run now and stays set.
        if (guard != null && guard.invoke { leaveGuard = null; action() }) return
        action()
    }

    /** Navigate away from the current screen, gated by the unsaved-changes guard. */
    fun leaving(action: () -> Unit) = guarded(action)

    /**
     * Floating overlay drawn above the current screen (e.g. the DATEV export dialog).
     * Does not touch the back stack, so the underlying screen stays visible behind.
     */
    var overlay by mutableStateOf<Route?>(null)
        private set

    fun push(route: Route) {
        // This dialog only sets overlay and never enters the back stack.
        if (route == Route.DatevExportDialog) {
            // Opening a dialog never discards editor work → no leave-guard.
            overlay = route
        } else {
            guarded { backStack += route }
        }
    }

    /** Swap the top route (detail → edit) without growing the stack. */
    fun replace(route: Route) = guarded { backStack[backStack.lastIndex] = route }

    fun back() {
        when {
            // An open overlay is closed first, leaving the stack untouched. At the root with no
            // overlay, back does nothing.
            overlay != null -> overlay = null
            canGoBack -> guarded { backStack.removeAt(backStack.lastIndex) }
        }
    }
    /** Close a floating overlay without touching the back stack. */
    fun dismissOverlay() { overlay = null }

    /**
     * Also closes any overlay, so the new root is not covered.
     */
    fun resetTo(route: Route) = guarded { backStack.clear(); backStack += route; overlay = null }
}
