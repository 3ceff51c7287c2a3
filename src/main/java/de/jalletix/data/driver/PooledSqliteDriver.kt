package de.jalletix.data.driver

import app.cash.sqldelight.Query
import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlPreparedStatement
import app.cash.sqldelight.driver.jdbc.ConnectionManager
import app.cash.sqldelight.driver.jdbc.ConnectionManager.Transaction
import app.cash.sqldelight.driver.jdbc.JdbcDriver

import java.sql.Connection
import java.sql.DriverManager
import java.util.Collections
import java.util.Properties
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * SQLite driver with a pool of connections and serialised writes.
 *
 * The writer is a fair [ReentrantLock] rather than a one-permit [Semaphore]:
 * a lock is owned by the thread that took it, so unlocking it from another
 * thread throws [IllegalMonitorStateException] instead of silently succeeding.
 */
class PooledSqliteDriver(
    private val url: String,
    private val properties: Properties,
    private val maxConnections: Int = DEFAULT_POOL_SIZE,
) : JdbcDriver() {

    /**
     * depth counts nested getConnection calls on one thread; the connection goes back to the pool
     * only when it drops to zero.
     */
    private class Borrow(val connection: Connection, var depth: Int)

    private val idle = ConcurrentLinkedDeque<Connection>()
    private val all: MutableList<Connection> = Collections.synchronizedList(mutableListOf())
    private val permits = Semaphore(maxConnections, true)
    private val writeLock = ReentrantLock(true)

    private val transactions = ThreadLocal<Transaction>()
    private val borrowed = ThreadLocal<Borrow>()
    private val listeners = mutableMapOf<String, MutableSet<Query.Listener>>()

    /**
     * Volatile so that a thread returning a connection after close() sees the flag and closes the
     * connection instead of pooling it.
     */
    @Volatile private var closed: Boolean = false

    val openedConnections: Int get() = all.size

    override fun getConnection(): Connection {
        check(!closed) { "database is closed" }

        // Reentrant acquisition must not take a permit, or a single thread that
        // nests query calls would exhaust the pool against itself.
        borrowed.get()?.let { it.depth++; return it.connection }

        // Fair permits are granted in request order. With maxConnections of zero or less, every
        // call fails after the timeout with IllegalStateException.
        check(permits.tryAcquire(ACQUIRE_TIMEOUT_S, TimeUnit.SECONDS)) {
            "no database connection available within $ACQUIRE_TIMEOUT_S s"
        }
        return try {
            idle.pollFirst()?.takeIf { !it.isClosed } ?: open()
        } catch (error: Throwable) {
            // Never leak a permit: past this line there is no longer a connection
            // to hand out and nothing will release one.
            permits.release()
            throw error
        }.also { borrowed.set(Borrow(it, depth = 1)) }
    }

    private fun open(): Connection =
        DriverManager.getConnection(url, properties).also(all::add)

    override fun closeConnection(connection: Connection) {
        val borrow = borrowed.get()
        // A release from a thread that did not borrow this connection, or of a connection other
        // than its own, is ignored, so each permit is returned once, by the borrowing thread.
        if (borrow == null || borrow.connection !== connection) return
        borrow.depth--
        if (borrow.depth > 0) return

        borrowed.remove()
        if (closed) {
            runCatching { connection.close() }
        } else {
            // addFirst paired with pollFirst makes idle LIFO, so the most recently returned
            // connection is handed out next.
            idle.addFirst(connection)
            // close() may have drained idle between the check and the add.
            if (closed && idle.remove(connection)) runCatching { connection.close() }
        }
        permits.release()
    }

    override var transaction: Transaction?
        get() = transactions.get()
        set(value) {
            val ending = transactions.get()
            transactions.set(value)
            // Only release the write lock if this thread actually holds it.
            if (value == null && ending != null) {
                try {
                    closeConnection(ending.connection)
                } finally {
                    if (writeLock.isHeldByCurrentThread) writeLock.unlock()
                }
            }
        }

    override fun newTransaction(): QueryResult<Transacter.Transaction> {
        val current = transactions.get()
        if (current != null) {
            // A nested transaction reuses the outer connection and the lock already held. When it
            // ends, the setter gets its parent back, not null, so only the outermost end releases
            // anything.
            val transaction = Transaction(current, this, current.connection)
            transactions.set(transaction)
            return QueryResult.Value(transaction)
        }

        // Taking the lock before a connection means threads queued to write hold no pool permit
        // while they wait.
        writeLock.lock()
        val connection = try {
            getConnection()
        } catch (error: Throwable) {
            writeLock.unlock()
            throw error
        }
        try {
            // BEGIN IMMEDIATE takes the WAL write lock up front, so a deferred
            // upgrade can never fail mid-transaction with SQLITE_BUSY.
            connection.beginTransaction()
        } catch (error: Throwable) {
            closeConnection(connection)
            writeLock.unlock()
            throw error
        }

        val transaction = Transaction(null, this, connection)
        transactions.set(transaction)
        return QueryResult.Value(transaction)
    }

    override fun Connection.beginTransaction() {
        prepareStatement("BEGIN IMMEDIATE TRANSACTION").use { it.execute() }
    }

    override fun Connection.endTransaction() {
        try {
            prepareStatement("END TRANSACTION").use { it.execute() }
        } catch (error: Throwable) {
            // Never leave the connection wedged inside a transaction it can reuse.
            runCatching { prepareStatement("ROLLBACK TRANSACTION").use { it.execute() } }
            throw error
        }
    }

    override fun Connection.rollbackTransaction() {
        prepareStatement("ROLLBACK TRANSACTION").use { it.execute() }
    }

    override fun execute(
        identifier: Int?,
        sql: String,
        parameters: Int,
        binders: (SqlPreparedStatement.() -> Unit)?,
    ): QueryResult<Long> {
        // Statements outside a transaction take the write lock unless they are
        // known not to modify the database.
        if (transaction != null || !needsWriteLock(sql)) {
            val changed = super.execute(identifier, sql, parameters, binders)
            signalChange(sql, changed)
            return changed
        }
        // The return inside withLock leaves execute but still unlocks.
        writeLock.withLock {
            val changed = super.execute(identifier, sql, parameters, binders)
            signalChange(sql, changed)
            return changed
        }
    }

    /** Records a change when a data-modifying statement affected at least one row. */
    private fun signalChange(sql: String, changed: QueryResult<Long>) {
        val statement = sql.trimStart()
        val isWrite = statement.startsWith("INSERT", ignoreCase = true) ||
            statement.startsWith("UPDATE", ignoreCase = true) ||
            statement.startsWith("DELETE", ignoreCase = true) ||
            statement.startsWith("REPLACE", ignoreCase = true)
        // Example: "  delete from t" affecting 3 rows bumps; the same statement affecting 0 rows,
        // or any statement starting with SELECT, does not.
        if (isWrite && changed.value > 0) DbChanges.bump()
    }

    /** Statements that do not modify the database skip the write lock. */
    private fun needsWriteLock(sql: String): Boolean {
        // Only these three prefixes skip the lock; every other statement takes it.
        val statement = sql.trimStart()
        return !statement.startsWith("VACUUM INTO", ignoreCase = true) &&
            !statement.startsWith("PRAGMA quick_check", ignoreCase = true) &&
            !statement.startsWith("PRAGMA integrity_check", ignoreCase = true)
    }

    override fun addListener(vararg queryKeys: String, listener: Query.Listener) {
        synchronized(listeners) {
            queryKeys.forEach { listeners.getOrPut(it) { mutableSetOf() }.add(listener) }
        }
    }

    override fun removeListener(vararg queryKeys: String, listener: Query.Listener) {
        synchronized(listeners) {
            queryKeys.forEach { listeners[it]?.remove(listener) }
        }
    }

    override fun notifyListeners(vararg queryKeys: String) {
        val targets = linkedSetOf<Query.Listener>()
        // Listeners are copied under the lock and called outside it, so a callback may add or
        // remove listeners. A listener registered under several keys is called once.
        synchronized(listeners) { queryKeys.forEach { listeners[it]?.let(targets::addAll) } }
        targets.forEach { it.queryResultsChanged() }
    }

    override fun close() {
        closed = true
        while (true) {
            val connection = idle.pollFirst() ?: break
            runCatching { connection.close() }
        }
        // Connections still on loan exit through closeConnection() and are closed
        // then.
        borrowed.get()?.let { borrow -> runCatching { borrow.connection.close() } }
    }

    companion object {
        const val DEFAULT_POOL_SIZE = 4

        private const val ACQUIRE_TIMEOUT_S = 60L
    }
}
