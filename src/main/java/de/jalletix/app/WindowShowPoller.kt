package de.jalletix.app

import androidx.compose.runtime.MutableState
import de.jalletix.domain.session.InstanceLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Second-instance delivery: the running instance polls the lock's mailbox once per
 * second and re-shows its window when asked.
 */
suspend fun CoroutineScope.pollWindowShow(
    instanceLock: InstanceLock,
    windowVisible: MutableState<Boolean>,
    frontRequest: MutableState<Int>,
) {
    // The delay comes first, so a pending request is seen one second after start; cancelling the
    // scope ends the loop.
    while (isActive) {
        delay(1_000)
        if (instanceLock.consumeShowRequest()) {
            showWindow(windowVisible, frontRequest)
        }
    }
}
