/*
 * Opens a prepared mail message in a desktop mail program so the user can review and send it
 * there. `detect` probes fixed install locations (and the Windows registry) to list the usable
 * programs. `open` picks a target, sweeps old folders under tempRoot, and then takes one of two
 * paths. It either builds a launch command for the chosen program (osascript scripts on macOS,
 * command-line arguments for THUNDERBIRD and OUTLOOK_WINDOWS) or writes an .eml file and hands it
 * to the FileOpener. Every launch writes its files into a fresh owner-only UUID folder under
 * tempRoot. Several cases fall back to the .eml path, and every failure becomes an AppError marked
 * dataSaved.
 */
package de.jalletix.domain.mail

import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.domain.AppInfo
import de.jalletix.domain.backup.CrashLeftovers
import de.jalletix.domain.logging.Log
import jakarta.activation.DataHandler
import jakarta.mail.Message
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import jakarta.mail.util.ByteArrayDataSource
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.Date
import java.util.Properties
import java.util.UUID

/**
 * Every host dependency comes in as a parameter: file probes, environment, clock, process runner,
 * file opener and the sandbox check. Detection and launching only see what these functions report.
 * keepDays is the age after which folders under tempRoot are swept.
 */
class MailAppLauncher(
    private val tempRoot: File,
    private val os: HostOs = HostOs.current(),
    private val runner: ProcessRunner = SystemProcessRunner,
    private val opener: FileOpener = DesktopFileOpener,
    private val exists: (File) -> Boolean = File::exists,
    private val env: (String) -> String? = System::getenv,
    private val now: () -> Long = System::currentTimeMillis,
    private val keepDays: Int = 1,
    private val sandboxed: () -> Boolean = { AppInfo.isAppStore() },
) {
    fun detect(): List<MailApp> {
        // When sandboxed, no program is detected, so options() offers only SYSTEM_DEFAULT.
        if (sandboxed()) return emptyList()
        // List order matters: open() takes the first entry when no app is given.
        return when (os) {
            HostOs.MAC -> buildList {
                // APPLE_MAIL counts as present if Mail.app exists under /System/Applications,
                // /Applications or $HOME/Applications.
                if (macApp("Mail", "/System/Applications/Mail.app") != null) add(MailApp.APPLE_MAIL)
                if (macApp("Microsoft Outlook") != null) add(MailApp.OUTLOOK_MAC)
                if (thunderbirdMac() != null) add(MailApp.THUNDERBIRD)
            }
            HostOs.WINDOWS -> buildList {
                if (outlookWindows() != null) add(MailApp.OUTLOOK_WINDOWS)
                if (thunderbirdWindows() != null) add(MailApp.THUNDERBIRD)
            }
            HostOs.OTHER -> emptyList()
        }
    }

    // SYSTEM_DEFAULT is always appended last, so the list is never empty and options().first() in
    // open cannot throw.
    fun options(): List<MailApp> = detect() + MailApp.SYSTEM_DEFAULT

    fun open(app: MailApp?, message: MailMessage): Outcome<MailLaunchResult> {
        // The requested app is ignored when sandboxed. A null app means the first option; for
        // example, on Windows with both programs found it is OUTLOOK_WINDOWS, and with none found
        // it is SYSTEM_DEFAULT.
        val target = if (sandboxed()) MailApp.SYSTEM_DEFAULT else app ?: options().first()
        return try {
            // The sweep runs inside the try before any new folder is written, so an exception from
            // it is reported like a launch failure.
            cleanup()
            if (target == MailApp.SYSTEM_DEFAULT) openEml(message) else openApp(target, message)
        } catch (e: Exception) {
            Log.warn("Mail", "Mail-Programm konnte nicht geöffnet werden (${e.javaClass.simpleName})")
            Outcome.failure(
                failure(
                    "Das Mail-Programm konnte nicht geöffnet werden.",
                    "Beim Starten ist ein Fehler aufgetreten (${e.javaClass.simpleName}).",
                    e.javaClass.simpleName,
                ),
            )
        }
    }

    private fun openApp(app: MailApp, message: MailMessage): Outcome<MailLaunchResult> {
        // Thunderbird compose values are wrapped in single quotes, so an apostrophe in any To or
        // Cc address would end a value early. Such messages go through the .eml path instead.
        if (app == MailApp.THUNDERBIRD && !thunderbirdCanCarry(message)) {
            return openEml(message, "Thunderbird nimmt Adressen mit Apostroph nicht zuverlässig an, deshalb wurde die Nachricht als Datei übergeben.")
        }
        // Only the first attachment is written and handed to the program; the .eml path carries
        // every attachment.
        val attachment = message.attachments.firstOrNull()?.let(::writeAttachment)
        // Only THUNDERBIRD gets a body file, because its compose argument takes the body as a file
        // path.
        val bodyFile = if (app == MailApp.THUNDERBIRD) writeBody(message) else null
        // The body file path also sits inside single quotes in the Thunderbird argument, so an
        // apostrophe anywhere under tempRoot forces the .eml path.
        if (bodyFile != null && '\'' in bodyFile.absolutePath) {
            return openEml(message, "Der Ablageort enthält ein Apostroph, das Thunderbird nicht verarbeitet, deshalb wurde die Nachricht als Datei übergeben.")
        }
        val command = when (app) {
            MailApp.APPLE_MAIL -> appleMailCommand(message, attachment)
            MailApp.OUTLOOK_MAC -> outlookMacCommand(message, attachment)
            MailApp.THUNDERBIRD -> thunderbirdCommand(
                exe = (if (os == HostOs.MAC) thunderbirdMac() else thunderbirdWindows())?.path
                    ?: return Outcome.failure(
                        failure("Thunderbird wurde nicht gefunden.",
                            "Das Programm ist nicht installiert oder nicht an der üblichen Stelle.", null),
                    ),
                bodyFile = checkNotNull(bodyFile) { "body file" },
                message = message,
                attachment = attachment,
            )
            MailApp.OUTLOOK_WINDOWS -> {
                val runOutlook = outlookWindows()?.path ?: return Outcome.failure(
                    failure("Outlook wurde nicht gefunden.",
                        "Das Programm ist nicht installiert oder nicht an der üblichen Stelle.", null),
                )
                outlookWindowsCommand(runOutlook, message, attachment)
            }
            // Unreachable, because open() routes SYSTEM_DEFAULT to openEml before calling openApp.
            MailApp.SYSTEM_DEFAULT -> error("handled by openEml")
        }
        // Outlook receives the whole message on its command line, which Windows limits in length.
        if (app == MailApp.OUTLOOK_WINDOWS && command.argv.sumOf { it.length + 1 } > MAX_WINDOWS_COMMAND_LINE) {
            // Each argument counts with one separator, so three arguments of 10 characters each
            // count as 33 against the 30,000 limit.
            return openEml(message, "Die Nachricht ist für die Befehlszeile von Outlook zu lang, deshalb wurde sie als Datei übergeben.")
        }
        // A null exit code is treated as the process not having finished within the command's
        // waitMillis.
        val result = runner.run(command, false)
        // The THUNDERBIRD and OUTLOOK_WINDOWS commands set stillRunningIsSuccess, since the
        // program stays open with its compose window. For the osascript commands, a null exit code
        // is reported as a timeout.
        val stillRunningIsOk = result.exitCode == null && command.stillRunningIsSuccess
        if (!stillRunningIsOk) {
            if (result.exitCode == null) {
                return Outcome.failure(
                    failure(
                        "${app.label} hat nicht geantwortet.",
                        "Vermutlich wartet macOS auf Ihre Erlaubnis (Dialog \"JalleTix möchte ${app.label} steuern\") oder das Programm startet noch.",
                        "Timeout",
                    ),
                )
            }
            // Any non-zero exit code is classified by osascriptFailure, whichever program ran.
            if (result.exitCode != 0) {
                return Outcome.failure(osascriptFailure(app, result.exitCode, result.stderr))
            }
        }
        // attachmentFile returns the written attachment path, or null when the message had none.
        return Outcome.success(
            MailLaunchResult(
                app = app,
                message = "Ein neues Nachrichtenfenster wurde in ${app.label} geöffnet. Bitte dort prüfen und senden.",
                attachmentFile = attachment,
            ),
        )
    }

    // The .eml file is named after the subject, so a blank subject becomes "Nachricht.eml". lead,
    // when given, is placed before the standard success text to explain why the fallback was
    // taken.
    private fun openEml(message: MailMessage, lead: String? = null): Outcome<MailLaunchResult> {
        val dir = newFolder()
        val file = File(dir, sanitizeFileName(message.subject.ifBlank { "Nachricht" }, "eml"))
        file.outputStream().use { buildEml(message).writeTo(it) }
        // Tightens the file itself; the folder around it is already owner-only from newFolder.
        ownerOnly(file, directory = false)
        // When nothing opens the file, it stays on disk and its path is shown so the user can open
        // it manually.
        if (!opener.open(file)) {
            return Outcome.failure(
                failure(
                    "Die Nachricht konnte nicht geöffnet werden.",
                    "Dem System ist kein Programm für E-Mail-Dateien (.eml) zugeordnet. " +
                        "Die Datei liegt unter ${file.absolutePath}.",
                    null,
                ),
            )
        }
        // attachmentFile here is the .eml file itself, not a message attachment.
        return Outcome.success(
            MailLaunchResult(
                app = MailApp.SYSTEM_DEFAULT,
                message = (lead?.let { "$it " } ?: "") +
                    "Die Nachricht wurde als Entwurf-Datei an Ihr Standard-Mail-Programm übergeben. " +
                    "Erscheint kein Fenster, öffnen Sie die Datei von Hand: ${file.absolutePath}",
                attachmentFile = file,
            ),
        )
    }

    private fun newFolder(): File {
        // The root is re-checked on every call, since cleanup or anything else may have removed
        // it.
        ensureOwnerOnlyDir(tempRoot)
        // A random UUID subfolder per file, so fixed names such as message.txt never collide
        // between launches.
        return File(tempRoot, UUID.randomUUID().toString()).also(::ensureOwnerOnlyDir)
    }

    private fun writeAttachment(a: MailAttachment): File {
        val file = File(newFolder(), sanitizeFileName(a.fileName, null))
        file.writeBytes(a.bytes)
        ownerOnly(file, directory = false)
        return file
    }

    private fun writeBody(m: MailMessage): File {
        val file = File(newFolder(), "message.txt")
        // Line endings are normalised to \n: "a\r\nb\rc" becomes "a\nb\nc", written as UTF-8.
        file.writeText(m.body.replace("\r\n", "\n").replace('\r', '\n'), Charsets.UTF_8)
        ownerOnly(file, directory = false)
        return file
    }

    internal fun cleanup() {
        // keepDays is converted to milliseconds; for 1 day that is 86,400,000 ms before now().
        CrashLeftovers.sweepMailFolder(tempRoot, keepDays * 24L * 60 * 60 * 1000, now())
    }

    // Candidates are tried in order: the extra paths, then /Applications, then $HOME/Applications
    // when HOME is set. The first that exists wins.
    private fun macApp(name: String, vararg extra: String): File? =
        (extra.map(::File) + File("/Applications/$name.app") +
            env("HOME")?.let { File("$it/Applications/$name.app") }?.let(::listOf).orEmpty())
            .firstOrNull(exists)

    // Only the app bundle is probed for existence; the executable path inside it is derived
    // without its own check.
    private fun thunderbirdMac(): File? =
        macApp("Thunderbird")?.let { File(it, "Contents/MacOS/thunderbird") }

    // Checks the Mozilla Thunderbird folder under ProgramFiles, ProgramFiles(x86) and
    // LOCALAPPDATA, skipping unset variables, before falling back to the registry.
    private fun thunderbirdWindows(): File? =
        windowsExe(
            "thunderbird.exe",
            listOf("ProgramFiles", "ProgramFiles(x86)").mapNotNull { env(it)?.let { root -> "$root\\Mozilla Thunderbird\\thunderbird.exe" } } +
                listOfNotNull(env("LOCALAPPDATA")?.let { "$it\\Programs\\Mozilla Thunderbird\\thunderbird.exe" }),
        )

    // For each Program Files root, versions 16, 15 and 14 are tried newest first, each with and
    // without the root\ subfolder. That gives at most 12 candidate paths.
    private fun outlookWindows(): File? =
        windowsExe(
            "OUTLOOK.EXE",
            listOf("ProgramFiles", "ProgramFiles(x86)").flatMap { root ->
                env(root)?.let { base ->
                    listOf("16", "15", "14").flatMap { version ->
                        listOf(
                            "$base\\Microsoft Office\\root\\Office$version\\OUTLOOK.EXE",
                            "$base\\Microsoft Office\\Office$version\\OUTLOOK.EXE",
                        )
                    }
                } ?: emptyList()
            },
        )

    private fun windowsExe(exeName: String, candidates: List<String>): File? {
        // A file probe hit returns at once, without starting a process.
        candidates.map(::File).firstOrNull(exists)?.let { return it }
        // Reads the default value of the App Paths key with `reg query ... /ve`, waiting up to 3
        // seconds. Any exception from the runner yields null instead of propagating.
        val query = runCatching {
            runner.run(
                LaunchCommand(
                    listOf("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\$exeName", "/ve"),
                    waitMillis = 3_000, stillRunningIsSuccess = false,
                ),
                true,
            )
        }.getOrNull() ?: return null
        // The registry value counts only if the file it names exists.
        return parseRegQuery(query.stdout)?.let(::File)?.takeIf(exists)
    }

    private fun osascriptFailure(app: MailApp, exitCode: Int, stderr: String): AppError = Companion.osascriptFailure(app, exitCode, stderr)

    private fun failure(what: String, why: String?, details: String?): AppError = Companion.failure(what, why, details)

    companion object {
        // Reads five positional arguments in the order osascript() appends them: subject, body,
        // To, Cc and attachment path. An empty string means none. splitList splits the
        // comma-joined addresses and restores the previous text item delimiters afterwards.
        private const val APPLE_MAIL_SCRIPT_BODY = """
on run argv
    set theSubject to item 1 of argv
    set theBody to item 2 of argv
    set theTo to item 3 of argv
    set theCc to item 4 of argv
    set theFile to item 5 of argv
    tell application "Mail"
        set theMessage to make new outgoing message with properties {subject:theSubject, content:theBody & return & return, visible:true}
        tell theMessage
            repeat with theAddress in my splitList(theTo)
                make new to recipient at end of to recipients with properties {address:(contents of theAddress)}
            end repeat
            repeat with theAddress in my splitList(theCc)
                make new cc recipient at end of cc recipients with properties {address:(contents of theAddress)}
            end repeat
            if theFile is not "" then
                make new attachment with properties {file name:((POSIX file theFile) as alias)} at after the last paragraph
            end if
        end tell
        activate
    end tell
end run

on splitList(theText)
    if theText is "" then return {}
    set oldDelimiters to AppleScript's text item delimiters
    set AppleScript's text item delimiters to ","
    set theItems to text items of theText
    set AppleScript's text item delimiters to oldDelimiters
    return theItems
end splitList
"""

        // Uses the same five-argument contract as the APPLE_MAIL script, so both can share the
        // osascript() builder.
        private const val OUTLOOK_MAC_SCRIPT_BODY = """
on run argv
    set theSubject to item 1 of argv
    set theBody to item 2 of argv
    set theTo to item 3 of argv
    set theCc to item 4 of argv
    set theFile to item 5 of argv
    tell application "Microsoft Outlook"
        set theMessage to make new outgoing message with properties {subject:theSubject, plain text content:theBody}
        repeat with theAddress in my splitList(theTo)
            make new recipient at theMessage with properties {email address:{address:(contents of theAddress)}}
        end repeat
        repeat with theAddress in my splitList(theCc)
            make new cc recipient at theMessage with properties {email address:{address:(contents of theAddress)}}
        end repeat
        if theFile is not "" then
            make new attachment at theMessage with properties {file:((POSIX file theFile) as alias)}
        end if
        open theMessage
        activate
    end tell
end run

on splitList(theText)
    if theText is "" then return {}
    set oldDelimiters to AppleScript's text item delimiters
    set AppleScript's text item delimiters to ","
    set theItems to text items of theText
    set AppleScript's text item delimiters to oldDelimiters
    return theItems
end splitList
"""

        // Takes the first line containing REG_SZ, keeps the text after it, and strips spaces and
        // quotes. For example, `    (Default)    REG_SZ    "C:\x\a.exe"` yields C:\x\a.exe, while
        // a blank value yields null.
        internal fun parseRegQuery(output: String): String? = output.lineSequence()
            .firstOrNull { "REG_SZ" in it }
            ?.substringAfter("REG_SZ")
            ?.trim()
            ?.trim('"')
            ?.takeIf { it.isNotBlank() }

        // Any character other than a letter, digit, dot, underscore, space or hyphen becomes "_".
        // Leading and trailing dots and spaces are trimmed, and the name is cut to 100 characters.
        internal fun sanitizeFileName(name: String, extension: String?): String {
            val safe = name
                .replace(Regex("[^\\p{L}\\p{N}._ -]"), "_")
                .trim()
                .trim('.', ' ')
                .take(100)
            // With an extension, the last existing one is replaced: "Brief: März.txt" becomes
            // "Brief_ März.txt", then "Brief_ März.eml". A blank base becomes "Nachricht".
            val base = extension?.let { safe.substringBeforeLast('.', safe).ifBlank { "Nachricht" } + ".$it" }
                ?: safe
            // Without an extension, an empty result becomes "Anhang".
            return base.ifBlank { "Anhang" }
        }

        private fun osascript(
            script: String,
            message: MailMessage,
            attachment: File?,
        ): LaunchCommand = LaunchCommand(
            argv = buildList {
                add("/usr/bin/osascript")
                // Each non-blank script line becomes its own -e argument, so no temporary script
                // file is needed.
                script.trim().lines()
                    .filter { it.isNotBlank() }
                    .forEach { add("-e"); add(it) }
                // "--" ends the osascript options; the five values after it arrive as argv in the
                // script's run handler, and their order must match items 1 to 5 there.
                add("--")
                add(message.subject.singleLine())
                // The body keeps its line breaks, while the subject is folded to one line.
                add(message.body.replace("\r\n", "\n"))
                // Addresses are comma-joined to match splitList in the scripts.
                add(message.to.joinToString(","))
                add(message.cc.joinToString(","))
                add(attachment?.absolutePath.orEmpty())
            },
            waitMillis = OSASCRIPT_DEADLINE_MS,
            stillRunningIsSuccess = false,
        )

        internal fun appleMailCommand(message: MailMessage, attachment: File?): LaunchCommand =
            osascript(APPLE_MAIL_SCRIPT_BODY, message, attachment)

        internal fun outlookMacCommand(message: MailMessage, attachment: File?): LaunchCommand =
            osascript(OUTLOOK_MAC_SCRIPT_BODY, message, attachment)

        // The result of mkdirs is not checked; permissions are applied whether the folder was just
        // created or already existed.
        internal fun ensureOwnerOnlyDir(dir: File) {
            dir.mkdirs()
            ownerOnly(dir, directory = true)
        }

        internal fun ownerOnly(f: File, directory: Boolean) {
            // Where POSIX permissions are unsupported, as on Windows, setPosixFilePermissions
            // throws and runCatching silently keeps the default permissions.
            runCatching { Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString(if (directory) "rwx------" else "rw-------")) }
        }

        internal fun thunderbirdCanCarry(m: MailMessage): Boolean = (m.to + m.cc).none { '\'' in it }

        // Builds one -compose argument of comma-separated key='value' pairs. The body is passed as
        // a file path and the attachment as a file URL. Still running after 2 seconds counts as
        // success.
        internal fun thunderbirdCommand(exe: String, message: MailMessage, attachment: File?, bodyFile: File): LaunchCommand {
            val params = buildList {
                add("to='${message.to.joinToString(",")}'")
                if (message.cc.isNotEmpty()) add("cc='${message.cc.joinToString(",")}'")
                add("subject='${tbSubject(message.subject)}'")
                add("message='${bodyFile.absolutePath}'")
                if (attachment != null) add("attachment='${fileUrl(attachment)}'")
            }
            return LaunchCommand(
                argv = listOf(exe, "-compose", params.joinToString(",")),
                waitMillis = 2_000,
                stillRunningIsSuccess = true,
            )
        }

        // Apostrophes become a typographic ’, so the subject cannot end its quoted value early.
        internal fun tbSubject(s: String): String = s.singleLine().replace('\'', '’')

        internal fun fileUrl(f: File): String {
            val path = URI(null, null, f.absoluteFile.toURI().path, null).rawPath
            val absolute = if (path.startsWith("/")) path else "/$path"
            return "file://" + absolute.replace("'", "%27")
        }

        // Passes the message as a mailto-style argument after /m, with To first and then a query
        // of cc, subject and body. The attachment path follows /a.
        internal fun outlookWindowsCommand(exe: String, message: MailMessage, attachment: File?): LaunchCommand {
            val mailtoQuery = buildList {
                if (message.cc.isNotEmpty()) add("cc=${pct(message.cc.joinToString(","))}")
                add("subject=${pct(message.subject.singleLine())}")
                add("body=${pct(message.body)}")
            }.joinToString("&")
            return LaunchCommand(
                argv = buildList {
                    add(exe); add("/c"); add("ipm.note"); add("/m")
                    add("${pct(message.to.joinToString(","))
                        .replace("%40", "@").replace("%2C", ",")}?$mailtoQuery")
                    if (attachment != null) add("/a"); if (attachment != null) add(attachment.absolutePath)
                },
                waitMillis = 2_000,
                stillRunningIsSuccess = true,
            )
        }

        // Line breaks are first unified to CRLF, then every UTF-8 byte outside A–Z, a–z, 0–9 and
        // -._~ is written as %XX. For example, "ä\n" becomes %C3%A4%0D%0A.
        internal fun pct(s: String): String = buildString {
            val safe = s.replace("\r\n", "\n").replace('\r', '\n').replace("\n", "\r\n")
            for (b in safe.toByteArray(Charsets.UTF_8)) {
                val c = b.toInt().toChar()
                // b >= 0 keeps multi-byte UTF-8 bytes, which are negative as Byte, on the encoded
                // branch.
                if (b >= 0 && (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c in "-._~")) {
                    append(c)
                } else {
                    append('%').append("%02X".format(b.toInt() and 0xFF))
                }
            }
        }

        private fun String.singleLine(): String = replace(Regex("[\\r\\n]+"), " ").trim()

        internal fun buildEml(m: MailMessage): MimeMessage {
            val mime = MimeMessage(Session.getInstance(Properties()))
            // Strict InternetAddress parsing throws on a malformed address; open() turns that into
            // a failure.
            mime.setRecipients(Message.RecipientType.TO, m.to.map { InternetAddress(it.trim(), true) }.toTypedArray())
            if (m.cc.isNotEmpty()) {
                mime.setRecipients(Message.RecipientType.CC, m.cc.map { InternetAddress(it.trim(), true) }.toTypedArray())
            }
            mime.setSubject(m.subject.singleLine(), "UTF-8")
            // X-Unsent is the header mail programs read to open the file as an unsent draft rather
            // than a received message.
            mime.setHeader("X-Unsent", "1")
            mime.sentDate = Date()
            val content = MimeMultipart("mixed")
            // The text part always comes first, followed by every attachment with its own MIME
            // type and a one-line file name.
            content.addBodyPart(MimeBodyPart().apply { setText(m.body.replace("\r\n", "\n"), "UTF-8") })
            m.attachments.forEach { a ->
                content.addBodyPart(MimeBodyPart().apply {
                    dataHandler = DataHandler(ByteArrayDataSource(a.bytes, a.mimeType))
                    fileName = a.fileName.singleLine()
                    disposition = "attachment"
                })
            }
            mime.setContent(content)
            // saveChanges fills in the derived headers before the caller writes the message out.
            mime.saveChanges()
            return mime
        }

        // Every error built here is marked dataSaved and points to sending from JalleTix or
        // exporting the document.
        private fun failure(what: String, why: String?, details: String?): AppError = AppError(
            what = what,
            why = why.orEmpty(),
            action = "Die Nachricht ist nicht verloren: Sie können sie über \"Senden\" direkt aus " +
                "JalleTix verschicken oder das Dokument exportieren und selbst anhängen.",
            dataSaved = true,
            details = details,
        )

        // Checked top to bottom and the first match wins, so the permission markers take
        // precedence over the other stderr markers. Details are capped at 300 characters.
        internal fun osascriptFailure(app: MailApp, exitCode: Int, stderr: String): AppError = when {
            "-1743" in stderr || stderr.contains("not allowed", ignoreCase = true) ||
                stderr.contains("Not authorized", ignoreCase = true) ->
                AppError(
                    what = "JalleTix darf ${app.label} nicht steuern.",
                    why = "macOS hat die Automations-Erlaubnis verweigert.",
                    action = "Öffnen Sie Systemeinstellungen > Datenschutz & Sicherheit > Automation und erlauben " +
                        "Sie JalleTix den Zugriff auf ${app.label}. Danach erneut versuchen.",
                    dataSaved = true,
                    details = stderr.take(300),
                )
            "-1728" in stderr || "-10810" in stderr || "-1708" in stderr || "Can't get" in stderr ->
                AppError(
                    what = "${app.label} kennt diesen Befehl nicht.",
                    why = "Das Programm lässt sich nicht per Skript steuern (z. B. das neue Outlook).",
                    action = "Wählen Sie ein anderes Mail-Programm oder \"Standard-Mail-Programm (E-Mail-Datei)\".",
                    dataSaved = true,
                    details = stderr.take(300),
                )
            else -> failure(
                "${app.label} konnte nicht geöffnet werden.",
                "Das Programm meldete einen Fehler (Code $exitCode).",
                stderr.take(300),
            )
        }

        // Compared against the summed argument lengths computed in openApp.
        private const val MAX_WINDOWS_COMMAND_LINE = 30_000

        // Deadline for the osascript commands, after which openApp reports that the program did
        // not respond.
        private const val OSASCRIPT_DEADLINE_MS: Long = 90_000
    }
}
