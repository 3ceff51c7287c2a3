/*
 * Lists six fixed color tones, declared in order from Gray to Purple.
 */
package de.jalletix.ui.components

enum class RdTone { Gray, Blue, Amber, Green, Red, Purple }
