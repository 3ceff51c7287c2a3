package de.jalletix.ui.components

/**
 * Stapel mehrschichtiger UI-Oberflächen (Dialoge, Popups, …) für das Schließen per Escape.
 *
 * Jede schließbare Oberfläche registriert sich (LIFO) mit einem Dismiss-Callback; [dismissTop]
 * schließt bei jedem Aufruf genau **eine** Schicht (zuletzt geöffnete zuerst).
 *
 * Nicht thread-sicher.
 */
class RdOverlayStack {

    /**
     * Entry is a plain class, so removal goes by identity: pushing the same callback twice still
     * gives two separately removable layers.
     */
    private class Entry(val onDismiss: () -> Unit)

    private val entries = ArrayList<Entry>()

    /** True, wenn mindestens eine Oberfläche eingeblendet ist. */
    val isOpen: Boolean get() = entries.isNotEmpty()

    /** Anzahl offener Schichten. */
    val depth: Int get() = entries.size

    /**
     * Registriert eine schließbare Oberfläche als oberste offene Schicht.
     * Gibt einen idempotenten `unregister`-Callback zurück, den der Aufrufer beim Schließen ausführt.
     */
    fun push(onDismiss: () -> Unit): () -> Unit {
        val entry = Entry(onDismiss)
        entries.add(entry)
        // Removes only this registration, even from the middle of the stack; later calls find
        // nothing and do nothing.
        return { entries.remove(entry) }
    }

    /**
     * Ruft den Dismiss-Callback der obersten Schicht auf und gibt true zurück,
     * oder gibt false zurück, wenn keine Oberfläche geöffnet ist.
     */
    fun dismissTop(): Boolean {
        val top = entries.lastOrNull() ?: return false
        // The entry is not removed here; the callback must run its unregister, or the next Escape
        // hits the same layer.
        top.onDismiss()
        return true
    }
}
