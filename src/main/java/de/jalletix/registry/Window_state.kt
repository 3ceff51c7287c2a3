/*
 * Holds a window's saved position, size and maximized flag; any bound may be null.
 */
package de.jalletix.registry

public data class Window_state(
  public val id: String,
  public val x: Long?,
  public val y: Long?,
  public val width: Long?,
  public val height: Long?,
  public val maximized: Boolean,
) {
}
