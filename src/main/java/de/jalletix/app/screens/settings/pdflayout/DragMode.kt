/*
 * Enumerates three drag modes: moving, and resizing at the left or right.
 */
package de.jalletix.app.screens.settings.pdflayout

enum class DragMode { MOVE, RESIZE_LEFT, RESIZE_RIGHT }
