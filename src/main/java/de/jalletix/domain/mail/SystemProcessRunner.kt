package de.jalletix.domain.mail

import java.io.InputStream
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

import kotlin.io.readBytes
import kotlin.text.Charsets

/**
 * Echte [ProcessRunner]-Implementierung über die JDK-[ProcessBuilder]-API.
 */
object SystemProcessRunner : ProcessRunner {

    override fun run(command: LaunchCommand, capture: Boolean): ProcessOutcome {
        val builder = ProcessBuilder(command.argv).apply {
            redirectInput(ProcessBuilder.Redirect.PIPE)
            // Uncaptured stdout is discarded so it cannot fill an unread pipe.
            if (!capture) redirectOutput(ProcessBuilder.Redirect.DISCARD)
        }
        val process = builder.start()
        // Wir liefern keinen Inhalt auf stdin; die Eingabe wird sofort geschlossen.
        process.outputStream.close()

        val stdoutReader = if (capture) drain(process.inputStream) else null
        val stderrReader = drain(process.errorStream)
        val finished = process.waitFor(command.waitMillis, TimeUnit.MILLISECONDS)
        // A timeout yields a null exitCode and no output, whether or not the process was killed.
        if (!finished) {
            // Gilt ein weiterlaufender Prozess als Erfolg (z. B. ein geöffneter Viewer), bleibt er bestehen.
            if (!command.stillRunningIsSuccess) process.destroyForcibly()
            return ProcessOutcome(exitCode = null)
        }
        val stdout = if (capture) {
            stdoutReader!!.rest()
        } else {
            ""
        }
        val stderr = stderrReader.rest()
        // exitValue throws for a running process; waitFor confirmed it exited.
        return ProcessOutcome(exitCode = process.exitValue(), stdout = stdout, stderr = stderr)
    }

    private fun drain(stream: InputStream): FutureTask<String> {
        val task = FutureTask<String> { stream.use { it.readBytes().toString(Charsets.UTF_8) } }
        Thread(task).apply { isDaemon = true }.start()
        return task
    }

    // A program the command started (e.g. a viewer opened by xdg-open) can keep the pipe open
    // after the command exits, so the rest of the output is awaited for one second at most.
    private fun FutureTask<String>.rest(): String =
        runCatching { get(1, TimeUnit.SECONDS) }.getOrDefault("")
}
