/*
 * Works out what the app may do by combining an app-store purchase, a signed license file in the
 * workspace's license folder and a trial record. It also handles activation, deactivation, import
 * and occasional online checks through the license client. current() first gets an effective
 * "today" that never falls behind the date stored in last-seen. It then builds the trial status,
 * lets a store purchase win, and otherwise verifies the license file. Activation and import both
 * go through store(), which writes the file only if it evaluates to ACTIVE. Network failures leave
 * local files untouched.
 */
package de.jalletix.domain.licensing

import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.core.ids.AppClock
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.AppInfo
import de.jalletix.domain.logging.Log
import de.jalletix.domain.store.NoopPurchaseBackend
import de.jalletix.domain.store.PurchaseBackend
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/**
 * Lokale Lizenzverwaltung.
 *
 * Ablage unter `<Daten>/license/`:
 * - `license.rdlicense` - die signierte Lizenzdatei
 * - `last-seen`         - höchstes je gesehenes Datum (Rollback-Schutz)
 * - `last-check`        - Datum des letzten erfolgreichen Online-Check
 *
 * Der Online-Check blockiert nie, wenn der Lizenzserver nicht erreichbar ist.
 */
class LicenseService(
    private val paths: WorkspacePaths,
    private val clock: AppClock,
    private val device: DeviceIdentity,
    private val trialStore: TrialStore,
    private val client: LicenseClient,
    private val verifier: LicenseVerifier = LicenseVerifier.embedded(),
    val limits: LicenseLimits = LicenseLimits.load(),
    /** Store-Backend; ein Store-Kauf schaltet die Vollversion ohne Gerätebindung frei */
    val purchases: PurchaseBackend = NoopPurchaseBackend,
) {

    /**
     * These getters rebuild each File from paths.root on every access instead of caching it.
     */
    private val dir: File get() = File(paths.root, "license")
    private val licenseFile: File get() = File(dir, "license.rdlicense")
    private val lastSeenFile: File get() = File(dir, "last-seen")
    private val lastCheckFile: File get() = File(dir, "last-check")

    /**
     * A copy-on-write list lets listeners be added or removed while notifyChanged is iterating,
     * including from inside a listener.
     */
    private val changeListeners = CopyOnWriteArrayList<() -> Unit>()

    /**
     * Registriert einen Listener für Lizenzänderungen. Listener erhalten keine Daten.
     * Der Rückgabewert entfernt den Listener wieder.
     */
    fun addChangeListener(listener: () -> Unit): () -> Unit {
        changeListeners.add(listener)
        // The returned lambda removes by equality, and only the first matching entry, if the same
        // listener was added twice.
        return { changeListeners.remove(listener) }
    }

    fun notifyChanged() {
        // runCatching swallows an exception from one listener, so the others still run and the
        // caller never sees the failure.
        changeListeners.forEach { runCatching { it() } }
    }

    /**
     * Uses the system default time zone, so a zone change can shift the date by a day;
     * effectiveToday tolerates a one-day step back.
     */
    fun today(): LocalDate = clock.now().toLocalDateTime(TimeZone.currentSystemDefault()).date

    // --- Entscheidung ---

    /**
     * Aktueller Zustand. [knownInvoices] ist die Anzahl bekannter Testphasen-Rechnungen
     * und schützt die Testphase gegen Zurücksetzen.
     */
    fun current(knownInvoices: Int = 0): Entitlement {
        // This is not read-only: effectiveToday writes last-seen whenever the date has advanced.
        val (today, rolledBack) = effectiveToday()
        val trial = trialStatus(today, knownInvoices)
        val clockNote = if (rolledBack) {
            "Das Systemdatum liegt vor einem bereits verwendeten Datum (${today.dE()}) - bitte Datum und Uhrzeit prüfen."
        } else null

        // Ein Store-Kauf hat Vorrang vor der Lizenzdatei
        purchases.currentEntitlement()?.let {
            // A store purchase returns ACTIVE without checking the license file or the device
            // binding. The trial status is still attached.
            return Entitlement(LicenseState.ACTIVE, trial, licenseId = it.transactionId, message = clockNote, viaAppStore = true)
        }

        val file = licenseFile
        if (!file.isFile) {
            return Entitlement(
                if (trial.active) LicenseState.TRIAL else LicenseState.TRIAL_ENDED,
                trial, message = clockNote,
            )
        }
        // A read error becomes an empty string instead of an exception, so the verifier's result
        // decides the state.
        val raw = try { file.readText() } catch (_: Throwable) { "" }
        return evaluate(raw, trial, today, clockNote)
    }

    /** Meldet eine neu finalisierte Testphasen-Rechnung. */
    fun recordTrialInvoice(knownInvoices: Int) {
        // Records against the effective date, so a clock set back cannot file the invoice under an
        // earlier day.
        trialStore.recordInvoice(effectiveToday().first, knownInvoices)
        notifyChanged()
    }

    private fun trialStatus(today: LocalDate, knownInvoices: Int): TrialStatus {
        val record = trialStore.startIfNew(today)
        // Datei weg/zurückgesetzt: bekannte Rechnungen dürfen den Zähler nicht auf 0 ziehen
        if (knownInvoices > record.finalizedInvoices) trialStore.raiseTo(knownInvoices)

        // Example with trialDays 14 and a start on day 0: lastDay is day 13. On day 13, daysLeft =
        // 13 - 13 + 1 = 1; on day 14 it is 0. Later days are clamped to 0, and a today before the
        // start is capped at 14.
        val lastDay = record.startedOn.plus(DatePeriod(days = limits.trialDays - 1))
        val daysLeft = ((lastDay.toEpochDays() - today.toEpochDays()) + 1).toInt()
            .coerceIn(0, limits.trialDays)
        // record was read before raiseTo, so the maximum is taken here to report the raised count
        // in this same call.
        val used = maxOf(record.finalizedInvoices, knownInvoices)
        return TrialStatus(record.startedOn, lastDay, daysLeft, used, limits.trialInvoices)
    }

    /**
     * Effektives "heute": nie kleiner als das zuletzt gesehene Datum. Liegt das Systemdatum
     * davor (eine Abweichung bis zu 1 Tag gilt als Zeitzonen-/Uhr-Drift), wird auf das zuletzt
     * gesehene Datum gerechnet und der Rollback gemeldet.
     */
    private fun effectiveToday(): Pair<LocalDate, Boolean> {
        val now = today()
        // A missing or malformed last-seen parses to null, so a first run and a corrupt file both
        // accept the system date.
        val seen = try { LocalDate.parse(lastSeenFile.readText().trim()) } catch (_: Throwable) { null }
        return when {
            // Write failures are ignored. The rollback protection therefore only persists while
            // the file can be written.
            seen == null || now > seen -> {
                try {
                    lastSeenFile.parentFile.mkdirs()
                    lastSeenFile.writeText(now.toString())
                } catch (_: Throwable) { }
                now to false
            }
            // Example: seen is day 10. If now is day 8, the gap is 2, so day 10 is used and the
            // rollback is reported. If now is day 9, the gap is 1, so day 10 is still used but
            // nothing is reported.
            seen.toEpochDays() - now.toEpochDays() > 1 -> {
                Log.warn("License", "Systemdatum liegt vor dem zuletzt gesehenen Datum")
                seen to true
            }
            else -> seen to false
        }
    }

    /**
     * Checks run in this order: signature, edition, device binding, expiry. The first one that
     * fails decides the message.
     */
    private fun evaluate(raw: String, trial: TrialStatus, today: LocalDate, clockNote: String?): Entitlement =
        when (val v = verifier.verify(raw)) {
            // Eine ungültige/fremde Lizenzdatei sperrt nicht - die Testphase bleibt gültig.
            is LicenseVerification.Invalid -> fallbackState(trial, clockNote, v.reason)
            is LicenseVerification.Valid -> {
                val p = v.payload
                when {
                    p.edition != LicenseEdition.PRO ->
                        fallbackState(trial, clockNote, "Diese Lizenzdatei schaltet keine Vollversion frei.")
                    // A payload with a null deviceId is not bound to a device and is accepted on
                    // any computer.
                    p.deviceId != null && p.deviceId != device.id ->
                        fallbackState(trial, clockNote, "Diese Lizenz ist für einen anderen Computer aktiviert. " +
                            "Bitte den Lizenzschlüssel auf diesem Computer aktivieren.")
                    else -> {
                        // A validUntil that fails to parse is treated like an absent one. The
                        // license stays valid through the until day itself, because only a later
                        // today fails.
                        val until = p.validUntil?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                        if (until != null && today > until) {
                            fallbackState(trial, clockNote, "Die Lizenz ist am ${until.dE()} abgelaufen.")
                        } else Entitlement(
                            state = LicenseState.ACTIVE, trial = trial,
                            licensee = p.licensee, licenseId = p.licenseId, keyHint = p.keyHint,
                            validUntil = until, activated = p.activationId != null, message = clockNote,
                        )
                    }
                }
            }
        }

    /**
     * Returns INVALID while keeping the trial status. The message puts the reason first and the
     * clock note second, separated by a space.
     */
    private fun fallbackState(trial: TrialStatus, clockNote: String?, message: String): Entitlement {
        // Eine ungültige oder fremde Lizenzdatei sperrt nicht - die Testphase bleibt gültig
        return Entitlement(
            LicenseState.INVALID, trial,
            message = listOfNotNull(message, clockNote).joinToString(" "),
        )
    }

    /**
     * Any read or verification error gives null, which callers treat as having no stored license.
     */
    private fun storedPayload(): LicensePayload? =
        runCatching { (verifier.verify(licenseFile.readText()) as? LicenseVerification.Valid)?.payload }.getOrNull()

    // --- Aktivierung ---

    /**
     * Schlüssel aktivieren: Online-Aktivierung gegen den Lizenzserver, danach signierte
     * Lizenzdatei lokal speichern. Ohne Internet mit Fehlermeldung abbrechen.
     */
    fun activate(keyInput: String): Outcome<Entitlement> {
        // A key that fails normalization is rejected before any network request.
        val key = LicenseKeyFormat.normalize(keyInput)
            ?: return Outcome.failure(AppError(
                "Der Lizenzschlüssel ist ungültig.",
                "Ein Lizenzschlüssel sieht so aus: RD-XXXXX-XXXXX-XXXXX-XXXXX.",
                "Den Schlüssel aus der Kaufbestätigung kopieren und erneut einfügen.",
                dataSaved = true,
            ))
        val request = ActivateRequest(
            key = key, deviceId = device.id, deviceName = device.name,
            platform = device.platform, appVersion = AppInfo.version,
        )
        return when (val r = client.activate(request)) {
            is ClientResult.Offline -> Outcome.failure(AppError(
                "Aktivierung nicht möglich.",
                r.reason,
                "Internetverbindung prüfen und erneut versuchen. JalleTix läuft währenddessen normal weiter.",
                dataSaved = true,
            ))
            is ClientResult.Answer -> {
                if (r.response.ok && r.response.license != null) {
                    // requireThisDevice makes store reject a server license bound to another
                    // device id. The check date is reset only after the file has been saved.
                    store(r.response.license, requireThisDevice = true).also { outcome ->
                        if (outcome is Outcome.Success) markChecked()
                    }
                } else {
                    // Known server codes map to specific hints; any other or missing code gets the
                    // generic hint.
                    val hint = when (r.response.code) {
                        "device_limit" -> "Auf dem alten Computer unter Einstellungen > Lizenz " +
                            "„Dieses Gerät deaktivieren" + "\u201c wählen oder das Gerät unter " +
                            limits.portalUrl + " entfernen."
                        "revoked" -> "Bei Fragen zur Bestellung bitte den Support kontaktieren."
                        else -> "Den Schlüssel prüfen und erneut versuchen."
                    }
                    Outcome.failure(AppError(
                        "Aktivierung nicht möglich.",
                        r.response.error ?: "Der Lizenzserver hat die Aktivierung abgelehnt.",
                        hint, dataSaved = true,
                    ))
                }
            }
        }
    }

    /** Dieses Gerät deaktivieren und Lokalkopie entfernen. */
    fun deactivate(): Outcome<Unit> {
        // Without an activation id (no file, invalid file, or an unactivated license) only the
        // local copy is removed, with no network call.
        val activationId = storedPayload()?.activationId
            ?: run {
                remove()
                return Outcome.success(Unit)
            }
        return when (val r = client.deactivate(ActivationRef(activationId, device.id))) {
            is ClientResult.Offline -> Outcome.failure(AppError(
                "Deaktivierung nicht möglich.",
                r.reason,
                "Internetverbindung prüfen und erneut versuchen - oder das Gerät später unter " +
                    "${limits.portalUrl} entfernen.",
                dataSaved = true,
            ))
            is ClientResult.Answer -> {
                // unknown_activation is treated as success because the server no longer holds this
                // activation.
                if (r.response.ok || r.response.code == "unknown_activation") {
                    remove()
                    Outcome.success(Unit)
                } else Outcome.failure(AppError(
                    "Deaktivierung nicht möglich.",
                    r.response.error ?: "Der Lizenzserver hat die Anfrage abgelehnt.",
                    "Später erneut versuchen.",
                    dataSaved = true,
                ))
            }
        }
    }

    // --- Online-Check (niemals blockierend) ---

    /**
     * Gelegentlicher Status-Check (alle [LicenseLimits.checkInDays] Tage); [force] erzwingt ihn.
     * Ist der Lizenzserver nicht erreichbar, bleibt der Status unverändert.
     *
     * Nur wenn der Server `status=revoked` oder `status=deactivated` meldet, wird die lokale
     * Lizenz entfernt.
     *
     * @return einen Hinweistext nur nach einer solchen Sperre, sonst `null`.
     */
    fun checkIn(force: Boolean = false): String? {
        // Only activated licenses bound to this exact device are checked online. Every other case
        // returns null without contacting the server.
        val payload = storedPayload() ?: return null
        val activationId = payload.activationId ?: return null
        if (payload.deviceId != device.id) return null

        val last = runCatching { LocalDate.parse(lastCheckFile.readText().trim()) }.getOrNull()
        val today = effectiveToday().first
        // Example with checkInDays 7 and today day 20: the threshold is day 13. A last check on
        // day 14 skips the call; one on day 13 triggers it. A missing last-check always triggers
        // it.
        if (!force && last != null && last > today.minus(DatePeriod(days = limits.checkInDays))) return null

        // When offline, the method returns without calling markChecked, so the next call tries
        // again.
        val response = when (val r = client.validate(ActivationRef(activationId, device.id))) {
            is ClientResult.Answer -> r.response
            is ClientResult.Offline -> return null
        }
        // Nur Widerruf oder Deaktivierung durch den Server entfernen die Lizenz.
        if (response.status == "revoked" || response.status == "deactivated") {
            // remove also deletes last-check and notifies listeners.
            remove()
            return response.error
                ?: if (response.status == "revoked") {
                    "Die Lizenz wurde zurückgenommen."
                } else {
                    "Dieser Computer wurde im Geräteportal entfernt."
                }
        }
        // Any status other than revoked or deactivated counts as a successful check and restarts
        // the interval.
        markChecked()
        return null
    }

    private fun markChecked() {
        // Failures while writing are ignored, so the worst case is an earlier repeat check.
        runCatching {
            dir.mkdirs()
            lastCheckFile.writeText(effectiveToday().first.toString())
        }
    }

    // --- Import ---

    /** Datei importieren und signaturprüfen. Ungültige Dateien werden nicht übernommen. */
    fun import(source: File): Outcome<Entitlement> {
        val raw = try { source.readText() } catch (e: Throwable) {
            return Outcome.failure(AppError(
                "Die Lizenzdatei konnte nicht gelesen werden.", "Die Datei ist nicht lesbar.",
                "Datei prüfen und erneut wählen.", dataSaved = true, details = e.toString(),
            ))
        }
        return store(raw, requireThisDevice = false)
    }

    private fun store(raw: String, requireThisDevice: Boolean): Outcome<Entitlement> {
        val today = effectiveToday().first
        // Evaluated with zero known invoices and no clock note, so a failure message carries only
        // the license reason.
        val entitlement = evaluate(raw, trialStatus(today, 0), today, clockNote = null)
        // Verifies again only to read deviceId. For an import, evaluate has already rejected a
        // non-null deviceId that belongs to another device.
        val payload = (verifier.verify(raw) as? LicenseVerification.Valid)?.payload
        val ok = when {
            entitlement.state != LicenseState.ACTIVE -> false
            requireThisDevice && payload?.deviceId != device.id -> false
            else -> true
        }
        return if (ok) {
            dir.mkdirs()
            // Writing to a temporary file and then moving it means an interrupted write leaves
            // only the tmp file, never a truncated license. I/O errors here are not caught and
            // reach the caller.
            val tmp = File(dir, "license.rdlicense.tmp")
            tmp.writeText(raw)
            Files.move(
                tmp.toPath(), licenseFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
            notifyChanged()
            Outcome.success(entitlement)
        } else Outcome.failure(AppError(
            "Die Lizenz wurde nicht übernommen.",
            entitlement.message ?: "Ungültige Lizenzdatei.",
            "Eine gültige Lizenz vom Hersteller verwenden.",
            dataSaved = true,
        ))
    }

    /**
     * Delete results are ignored. last-seen is kept, so the rollback protection survives a
     * removal.
     */
    fun remove() {
        licenseFile.delete()
        lastCheckFile.delete()
        notifyChanged()
    }

    /**
     * Formats the date as zero-padded day.month.year for the German user messages.
     */
    private fun LocalDate.dE() = "%02d.%02d.%04d".format(dayOfMonth, monthNumber, year)
}
