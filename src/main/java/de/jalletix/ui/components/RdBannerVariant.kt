package de.jalletix.ui.components

/** Inline-Banner-Varianten. */
enum class RdBannerVariant { Info, Warning, Success, Error }
