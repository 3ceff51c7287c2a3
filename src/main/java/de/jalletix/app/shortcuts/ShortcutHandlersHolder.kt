package de.jalletix.app.shortcuts

/**
 * Plain, non-composable registry of shortcut actions. Screens register callbacks
 * through a composition-scoped effect so each handler is bound exactly while that
 * screen is on-screen; the dispatcher reads the most recent registration.
 */
class ShortcutHandlersHolder {
    private class Registration(
        val onNew: (() -> Unit)?,
        val onSave: (() -> Unit)?,
        val onPreview: (() -> Unit)?,
        val onFilter: (() -> Unit)?,
    )

    /**
     * Kept in registration order; for each action the latest registration that provides it wins.
     */
    private val registrations = ArrayList<Registration>()

    fun register(
        onNew: (() -> Unit)? = null,
        onSave: (() -> Unit)? = null,
        onPreview: (() -> Unit)? = null,
        onFilter: (() -> Unit)? = null,
    ): () -> Unit {
        val registration = Registration(onNew, onSave, onPreview, onFilter)
        registrations.add(registration)
        /**
         * Registration has identity equality, so this removes exactly this entry even if another
         * holds the same callbacks.
         */
        return { registrations.remove(registration) }
    }

    /**
     * Entries without this action are skipped: if A registers New+Save and later B only Save, ⌘N
     * runs A's and ⌘S B's.
     */
    val onNew: (() -> Unit)? get() = registrations.lastOrNull { it.onNew != null }?.onNew
    val onSave: (() -> Unit)? get() = registrations.lastOrNull { it.onSave != null }?.onSave
    val onPreview: (() -> Unit)? get() = registrations.lastOrNull { it.onPreview != null }?.onPreview
    val onFilter: (() -> Unit)? get() = registrations.lastOrNull { it.onFilter != null }?.onFilter
}
