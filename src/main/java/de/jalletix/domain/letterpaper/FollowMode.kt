/*
 * Names three follow modes, SAME, NONE and OWN, with no behaviour attached.
 */
package de.jalletix.domain.letterpaper

enum class FollowMode {
    SAME,

    NONE,

    OWN,
}
