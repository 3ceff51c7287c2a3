package de.jalletix.domain.session

import de.jalletix.domain.logging.Log

import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException

/**
 * Single-instance guard: [FILE_NAME] holds an OS file lock for the lifetime of the running
 * instance. [requestShow] implements the second-launch handshake — the second process drops a
 * marker file and polls until the running instance consumes it. Stale locks from crashed
 * instances release automatically because the OS frees the lock with the file handle.
 */
class InstanceLock private constructor(
  private val root: File,
  private val channel: FileChannel,
  private val lock: FileLock,
) : AutoCloseable {
  /** Consume a pending show request (call from the running instance); true once per request. */
  fun consumeShowRequest(): Boolean {
    val marker = File(root, SHOW_REQUEST)
    // True only for the call whose delete succeeds, so one request is consumed once.
    return marker.exists() && marker.delete()
  }

  /**
   * Lock release errors are ignored so the channel is still closed.
   */
  override fun close() {
    runCatching { if (lock.isValid) lock.release() }
    runCatching { channel.close() }
  }

  companion object {
    const val FILE_NAME = "instance.lock"
    private const val SHOW_REQUEST = "show.request"

    /** Second-launch handshake: request the running instance to come to the front. */
    fun requestShow(root: File, timeoutMs: Long = 3000L): Boolean {
      val marker = File(root, SHOW_REQUEST)
      // If the marker cannot be written, there is no handshake and this returns false at once.
      runCatching { marker.writeText(System.currentTimeMillis().toString()) }.getOrElse { return false }
      val deadline = System.currentTimeMillis() + timeoutMs
      while (System.currentTimeMillis() < deadline) {
        // The running instance acknowledges by deleting the marker.
        if (!marker.exists()) return true
        Thread.sleep(100)
      }
      // On timeout the marker is removed so that it is not consumed as a request later.
      runCatching { marker.delete() }
      return false
    }

    fun tryAcquire(root: File): InstanceLock? {
      root.mkdirs()
      val channel = RandomAccessFile(File(root, FILE_NAME), "rw").channel
      val lock =
        try {
          // tryLock returns null when another process holds the lock. OverlappingFileLockException
          // means this JVM already holds it. Both count as taken.
          channel.tryLock()
        } catch (_: OverlappingFileLockException) {
          null
        } catch (e: Exception) {
          Log.warn("App", "Instanzsperre nicht möglich", e)
          channel.close()
          return null
        }
      // Every failure path closes the channel so the file handle is not leaked.
      if (lock == null) {
        channel.close()
        return null
      }
      // Any leftover marker is stale now that this instance holds the lock.
      runCatching { File(root, SHOW_REQUEST).delete() }
      return InstanceLock(root, channel, lock)
    }
  }
}
