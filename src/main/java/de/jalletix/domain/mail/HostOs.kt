/*
 * Maps the JVM's os.name property, lowercased, to one of three operating system groups.
 */
package de.jalletix.domain.mail

/** Das Betriebssystem des laufenden Arbeitsplatzes. */
enum class HostOs {
    MAC,
    WINDOWS,
    OTHER,
    ;

    companion object {
        fun current(): HostOs =
            System.getProperty("os.name").orEmpty().lowercase().let {
                // The Mac check must come first because "darwin" also contains "win".
                when {
                    "mac" in it || "darwin" in it -> MAC
                    "win" in it -> WINDOWS
                    else -> OTHER
                }
            }
    }
}
