/*
 * Runs an external command under a ten-second limit and returns its trimmed stdout. It returns
 * null on timeout, nonzero exit, blank output or any exception.
 */
@file:JvmName("NativeOsOcrKt")

package de.jalletix.domain.purchases.ocr

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

private const val TIMEOUT_SECONDS = 10L

/** Run [command] and return trimmed stdout if it exits 0 and produced non-blank output, else null. */
internal fun runProcessCapturingStdout(command: List<String>): String? {
    return try {
        val process = ProcessBuilder(command).redirectErrorStream(false)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // Stdout is drained on another thread so the child cannot stall on a full pipe while
        // waitFor is blocking.
        val stdout = CompletableFuture.supplyAsync {
            process.inputStream.bufferedReader(Charsets.UTF_8).readText()
        }
        if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            return null
        }
        // The process has exited here, so get() returns once the reader hits end of stream.
        val output = stdout.get().trim()
        if (process.exitValue() == 0 && output.isNotBlank()) output else null
    } catch (e: Exception) {
        null
    }
}
