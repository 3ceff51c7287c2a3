package de.jalletix.domain.licensing

import de.jalletix.data.secret.SecretStore
import de.jalletix.data.workspace.WorkspacePaths
import java.io.File
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.datetime.LocalDate

/**
 * Trial record kept in several slots, each line signed with a device-bound HMAC.
 *
 * When the slots disagree, the earliest start and the highest invoice count win,
 * so clearing a single slot does not reset the trial.
 */
class TrialStore(
    private val slots: List<TrialSlot>,
    deviceId: String,
) {
    // Device-bound key used only to detect tampering with the stored lines.
    private val hmacKey = SecretKeySpec(
        sha256("jalletix-trial-v1:$deviceId").toByteArray(Charsets.UTF_8), "HmacSHA256"
    )

    /** Earliest surviving start, elevated to the highest surviving invoice count. */
    @Synchronized
    fun read(): TrialRecord? {
        // Slots that are missing, malformed or fail the signature check drop out here instead of
        // failing the whole read.
        val records = slots.mapNotNull { it.read()?.let(::decode) }
        if (records.isEmpty()) return null

        // Start and count may come from different slots: for example, slots (day 100, 2 invoices)
        // and (day 90, 0) merge to (day 90, 2).
        val start = records.minOf { it.startedOn }
        val invoices = records.maxOf { it.finalizedInvoices }
        val resolved = TrialRecord(start, invoices)

        // Heal lagging slots so every slot holds the merged record.
        val canonical = encode(resolved)
        // Encoded lines are compared, so any slot holding a stale, foreign or altered line is
        // overwritten with the merged one.
        for (slot in slots) if (slot.read() != canonical) slot.write(canonical)
        return resolved
    }

    /** Clock starts on first contact. Idempotent. */
    @Synchronized
    fun startIfNew(today: LocalDate): TrialRecord =
        read() ?: TrialRecord(today, 0).also(::writeAll)

    /**
     * @param atLeast lower bound for the new invoice count.
     */
    @Synchronized
    fun recordInvoice(today: LocalDate, atLeast: Int = 0): TrialRecord {
        val current = read() ?: TrialRecord(today, 0)
        // The count always rises by at least one, and atLeast can only push it higher: stored 3
        // with atLeast 7 gives 7, and stored 3 with atLeast 0 gives 4.
        val next = current.copy(finalizedInvoices = maxOf(current.finalizedInvoices + 1, atLeast))
        writeAll(next)
        return next
    }

    /** Raise the stored invoice count to [count] if it is higher; no-op without a record. */
    @Synchronized
    fun raiseTo(count: Int) {
        val current = read() ?: return
        if (count > current.finalizedInvoices) writeAll(current.copy(finalizedInvoices = count))
    }

    private fun writeAll(record: TrialRecord) {
        val line = encode(record)
        for (slot in slots) slot.write(line)
    }

    private fun encode(r: TrialRecord): String {
        val body = "v1|${r.startedOn.toEpochDays()}|${r.finalizedInvoices}"
        return "$body|${mac(body)}"
    }

    private fun decode(text: String): TrialRecord? {
        val parts = text.split('|')
        // A line needs exactly four fields: version tag, epoch days, invoice count and hex MAC.
        if (parts.size != 4 || parts[0] != "v1") return null

        val body = parts.take(3).joinToString("|")
        // MessageDigest.isEqual is used so the comparison time does not depend on where the first
        // differing byte sits.
        if (!MessageDigest.isEqual(
                mac(body).toByteArray(Charsets.UTF_8), parts[3].toByteArray()
            )
        ) return null

        val days = parts[1].toLongOrNull() ?: return null
        // A negative count is rejected even when the signature matches.
        val count = parts[2].toIntOrNull()?.takeIf { it >= 0 } ?: return null
        return TrialRecord(LocalDate.fromEpochDays(days.toInt()), count)
    }

    private fun mac(body: String): String =
        Mac.getInstance("HmacSHA256").apply { init(hmacKey) }
            .doFinal(body.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    companion object {
        /**
         * Real deployment: a copy in the app data directory, the same line in the
         * OS secret store, and a state file in the user's home or local app data directory.
         */
        fun system(
            paths: WorkspacePaths,
            secrets: SecretStore,
            device: DeviceIdentity,
        ): TrialStore {
            // Under `-Drd.dataRoot` only the slot inside the data root is used,
            // so nothing is written outside it.
            val sandboxed = System.getProperty("rd.dataRoot") != null

            val beside = TrialSlot.InFile(File(File(paths.root, "license"), "trial"))
            // With a single slot, the merge in read has nothing to reconcile.
            if (sandboxed) return TrialStore(listOf(beside), device.id)

            val home = File(System.getProperty("user.home"))
            val dotfile = when (device.platform) {
                "macos" -> File(home, "Library/Preferences/de.jalletix.state")
                "windows" -> File(
                    System.getenv("LOCALAPPDATA")?.let(::File) ?: home,
                    "de.jalletix/state.dat"
                )
                else -> File(home, ".config/de.jalletix/state")
            }

            return TrialStore(
                listOf(beside, TrialSlot.InSecretStore(secrets), TrialSlot.InFile(dotfile)),
                device.id,
            )
        }
    }
}
