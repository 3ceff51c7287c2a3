package de.jalletix.ui.components

/** Quadratische oder runde Avatare. */
enum class RdAvatarShape { Square, Circle }
