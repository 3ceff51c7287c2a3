/*
 * Tests single-instance locking on one temporary root. The first tryAcquire holds the lock and a
 * second returns null. requestShow signals the holder, which sees the request through
 * consumeShowRequest. After close the lock can be taken again.
 */
package de.jalletix.domain.session

import java.nio.file.Files
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class InstanceLockTest {

    @Test
    fun `a second instance is refused, its show request reaches the running one, and the lock is free after close`() {
        val root = Files.createTempDirectory("instance").toFile()
        val running = assertNotNull(InstanceLock.tryAcquire(root))
        assertNull(InstanceLock.tryAcquire(root))

        var consumed = false
        // Polls up to 50 times at 20 ms, about one second and within requestShow's 2000 ms
        // timeout; consumed is read only after join.
        val poller = thread { repeat(50) { if (!consumed) { consumed = running.consumeShowRequest(); Thread.sleep(20) } } }
        assertTrue(InstanceLock.requestShow(root, timeoutMs = 2000))
        poller.join()
        assertTrue(consumed)
        // A request is consumed once; the next poll reports none.
        assertFalse(running.consumeShowRequest())

        running.close()
        InstanceLock.tryAcquire(root)!!.close()
    }
}
