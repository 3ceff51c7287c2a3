package de.jalletix.app.util

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Single swap point for the I/O dispatcher.
 *
 * Defaults to Dispatchers.IO; [io] can be reassigned, e.g. to a test dispatcher.
 */
object AppDispatchers {
    /**
     * Volatile so a reassignment on one thread is seen by readers on others.
     */
    @Volatile
    var io: CoroutineDispatcher = Dispatchers.IO
}
