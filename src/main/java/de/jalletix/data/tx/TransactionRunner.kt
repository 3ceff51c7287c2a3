/*
 * Runs a caller's block in an SQLDelight transaction and returns the block's non-null result.
 */
package de.jalletix.data.tx

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.TransactionWithReturn

/**
 * Transaktions‑Wrapper.
 *
 * Multi‑Step‑Write‑Operationen laufen atomar in einer Transaktion.
 */
object TransactionRunner {
    /**
     * Passing false lets this join an already open transaction instead of throwing.
     */
    fun <T : Any> runAtomic(
        transacter: Transacter,
        block: TransactionWithReturn<T>.() -> T,
    ): T = transacter.transactionWithResult(false, block)
}
