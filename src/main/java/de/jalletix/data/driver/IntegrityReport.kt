package de.jalletix.data.driver

data class IntegrityReport(
    val ok: Boolean,
    val messages: List<String>,
    /** The check COULD NOT RUN (lock, I/O, driver failure) — not proof of file damage. Callers must
     *  not suggest restore/rollback when set. */
    val inconclusive: Boolean = false,
) {
    /** True only when the file is PROVABLY corrupt - i.e. not ok and not merely inconclusive. */
    val corrupt: Boolean get() = !ok && !inconclusive

    companion object {
        /**
         * Leaves inconclusive false, so the resulting report counts as corrupt.
         */
        fun failed(message: String) = IntegrityReport(ok = false, messages = listOf(message))
    }
}
