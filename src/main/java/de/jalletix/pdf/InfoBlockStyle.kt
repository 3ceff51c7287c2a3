package de.jalletix.pdf

/** How the addresses, contacts and reference meta are laid out. */
enum class InfoBlockStyle {
    /** Two columns side by side. */
    TWO_COLUMN,

    /** Recipient block in a box. */
    BOXED,

    /** Blocks stacked on top of each other. */
    STACKED,
}
