package de.jalletix.domain.session

import java.util.Locale

/**
 * Tracks a just-completed intentional company close so that driver errors arising from operations
 * still running at close time can be classified as expected rather than surfacing as errors.
 */
object CompanyCloseTracker {
  /** How long after a close we still treat a connection error as expected. */
  const val WINDOW_MILLIS: Long = 30_000L

  /**
   * Starts at Long.MIN_VALUE / 2 so that nowMillis minus it cannot overflow, and the window check
   * fails until the first close.
   */
  @Volatile
  private var lastCloseAtMillis: Long = Long.MIN_VALUE / 2

  fun markClosed(nowMillis: Long = System.currentTimeMillis()) {
    lastCloseAtMillis = nowMillis
  }

  /**
   * True when [t] (or one of its causes) looks like a connection-closed error and we are still
   * inside the post-close window.
   */
  fun isExpectedAfterClose(t: Throwable, nowMillis: Long = System.currentTimeMillis()): Boolean {
    if (nowMillis - lastCloseAtMillis > WINDOW_MILLIS) return false
    var cur: Throwable? = t
    var depth = 0
    // Walks at most 8 causes, which also ends cause chains that loop back on themselves.
    while (cur != null && depth < 8) {
      val m = cur.message?.lowercase(Locale.ROOT).orEmpty()
      if (
        "is closed" in m ||
          "connection closed" in m ||
          "no company is open" in m
      ) {
        return true
      }
      // A cause equal to its own throwable ends the walk.
      cur = cur.cause.takeIf { it !== cur }
      depth++
    }
    return false
  }
}
