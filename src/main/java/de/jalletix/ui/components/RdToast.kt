/*
 * Describes one toast: a numeric id, message text, and a banner variant that is Info by default.
 */
package de.jalletix.ui.components

data class RdToast(val id: Long, val message: String, val variant: RdBannerVariant = RdBannerVariant.Info)
