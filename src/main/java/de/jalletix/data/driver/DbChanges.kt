package de.jalletix.data.driver

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/**
 * Generic "the database changed" signal: a monotonically increasing version
 * counter whose every bump is reported to the registered listeners.
 */
object DbChanges {
    private val counter = AtomicLong()
    private val listeners = CopyOnWriteArrayList<(Long) -> Unit>()

    val version: Long get() = counter.get()

    fun bump() {
        val newVersion = counter.incrementAndGet()
        // runCatching stops one failing listener from skipping the rest. The copy-on-write list
        // lets a listener remove itself while the loop runs.
        listeners.forEach { listener ->
            runCatching { listener(newVersion) }
        }
    }

    /**
     * Registers a callback invoked (on the thread calling [bump]) for every bump;
     * exceptions it throws are swallowed. Returns a disposer that removes it again.
     */
    fun addListener(listener: (Long) -> Unit): () -> Unit {
        listeners += listener
        // Removes one matching registration, so adding the same lambda twice needs both disposers
        // to remove it.
        return { listeners -= listener }
    }
}
