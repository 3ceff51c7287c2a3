/*
 * Starts the desktop app. main sets process-wide properties and the dock icon, then starts Koin
 * and restores folder grants. It takes a per-data-root instance lock and sweeps crash leftovers
 * before handing over to runApp. runApp builds the Compose application: a one-time startup block
 * opens a company and picks the start route, and effects keyed on the open company's workspaceId
 * restart their loops whenever the company changes. The tray, dock handlers and main window share
 * the windowVisible, frontRequest and closingState states. Every quit path goes requestQuit, then
 * navigator.leaving, then quitNow, then finishExit, with closingState stopping a second run.
 */
package de.jalletix.app

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberTrayState

import de.jalletix.app.about.AppDialogs
import de.jalletix.app.about.AppInfoHost
import de.jalletix.app.about.AppLinks
import de.jalletix.app.background.BackgroundSettings
import de.jalletix.app.background.DesktopNotifier
import de.jalletix.app.di.appModules
import de.jalletix.app.i18n.EnDictionary
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.overlays.ClosingBackupOverlay
import de.jalletix.app.overlays.routeForSymbol
import de.jalletix.app.overlays.symbolForRoute
import de.jalletix.app.screens.company.CompanyOpener
import de.jalletix.app.shortcuts.LocalShortcutHandlers
import de.jalletix.app.shortcuts.ShortcutHandlersHolder
import de.jalletix.app.window.HelpItem
import de.jalletix.app.window.RdApplicationWindow
import de.jalletix.app.window.WindowStateStore
import de.jalletix.core.i18n.De
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.AppInfo
import de.jalletix.domain.backup.BackupScheduler
import de.jalletix.domain.backup.CrashLeftovers
import de.jalletix.domain.licensing.LicenseService
import de.jalletix.domain.logging.ErrorReporter
import de.jalletix.domain.logging.Log
import de.jalletix.domain.recovery.CrashRecoveryService
import de.jalletix.domain.sandbox.Sandbox
import de.jalletix.domain.sandbox.SandboxFolders
import de.jalletix.domain.sandbox.SecurityScopedFolders
import de.jalletix.domain.session.CompanySession
import de.jalletix.domain.session.InstanceLock
import de.jalletix.domain.settings.AppPreferences
import de.jalletix.ui.i18n.I18n
import de.jalletix.ui.i18n.Language

import java.awt.Desktop
import java.awt.Taskbar
import java.awt.desktop.AppReopenedListener
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import javax.swing.JOptionPane

import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlin.time.Duration.Companion.minutes
import kotlin.time.TimeSource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import org.koin.core.Koin
import org.koin.core.context.startKoin

/** Maximale Wartezeit für die Sicherung beim Beenden. */
private val ON_CLOSE_BACKUP_TIMEOUT = 5.minutes

fun main(args: Array<String>) {
    Sandbox.alignHomeWithContainer()
    // Natives DB-Binary (jna) aus dem Bundle laden.
    Sandbox.useBundledJna()
    // Only the exact argument "--background" counts. It hides the window at start and makes a
    // duplicate launch exit without any dialog.
    val startHidden = "--background" in args

    // Entwicklungslauf (kein paketiertes Bundle): eigenes Datenverzeichnis mit „-Dev"-Suffix verwenden.
    if (System.getProperty("rd.dataRoot") == null &&
        System.getProperty("jpackage.app-path") == null
    ) {
        // The "-Dev" root is set only when neither an explicit rd.dataRoot nor jpackage.app-path
        // is present. For example, a default root path R becomes "R-Dev".
        System.setProperty("rd.dataRoot", "${WorkspacePaths.defaultRoot().path}-Dev")
    }

    // Menüleiste unter macOS mit dem App-Namen versehen (statt "Java").
    System.setProperty("apple.awt.application.name", De.appName)

    // Im Dock/in der Taskleiste das App-Symbol anzeigen.
    setDockIcon()

    // The Koin context is started globally here, so every koin.get below depends on this line
    // running first.
    val koinApp = startKoin { modules(appModules) }
    val koin = koinApp.koin

    // Gespeicherte Ordnerfreigaben vor dem ersten Dateizugriff wiederherstellen.
    koin.get<SecurityScopedFolders>().also { SandboxFolders.instance = it }.restoreAll()

    // The argument type is inferred from the parameter, so this resolves AppDialogs from Koin.
    installAboutHandler(koin.get())

    // Logging früh starten; Fehler dabei werden ignoriert.
    val paths = koin.get<WorkspacePaths>()
    // A failing Log.init is swallowed, and startup continues whether or not logging works.
    runCatching { Log.init(paths.logsDir) }
    // Nur eine laufende Instanz pro Datenverzeichnis.
    val instanceLock = InstanceLock.tryAcquire(paths.root)
    // A null from tryAcquire is treated as "another instance holds the data root".
    if (instanceLock == null) {
        Log.warn("App", "Zweite Instanz beim Start erkannt - beendet")
        // Versteckte Hintergrundstarts beenden sich still; sonst wird die laufende Instanz
        // gebeten, ihr Fenster zu zeigen, und nur wenn das nicht gelingt, erscheint ein Hinweis.
        if (startHidden || InstanceLock.requestShow(paths.root)) {
            exitProcess(0)
        }
        JOptionPane.showMessageDialog(
            null,
            "JalleTix ist bereits geöffnet.\n\n" +
                "Bitte verwenden Sie das vorhandene Fenster. Zwei gleichzeitig " +
                "laufende Programme könnten sich gegenseitig die Firmendaten " +
                "überschreiben.",
            De.appName,
            JOptionPane.INFORMATION_MESSAGE,
        )
        // Exits with status 0 even in this case, after the user dismisses the message.
        exitProcess(0)
    }
    // Reste abgebrochener Vorgänge werden beim Start beseitigt.
    runCatching { CrashLeftovers.sweepTemp(paths.root) }
    // Each sweep has its own runCatching, so a failure in the temp sweep does not skip the mail
    // sweep.
    runCatching { CrashLeftovers.sweepMailTemp(paths.root) }

    // instanceLock is non-null here. runApp keeps it until finishExit closes it.
    runApp(koin, instanceLock, startHidden)
}

/**
 * The content of application { } can recompose. Values wrapped in remember survive recomposition,
 * while the koin.get lookups are simply repeated each time.
 */
private fun runApp(koin: Koin, instanceLock: InstanceLock, startHidden: Boolean) {
    application {
        val navigator = koin.get<Navigator>()
        val companySession = koin.get<CompanySession>()
        val windowStateStore = koin.get<WindowStateStore>()
        val prefs = koin.get<AppPreferences>()
        val recovery = koin.get<CrashRecoveryService>()
        val scheduler = koin.get<BackupScheduler>()
        val shortcutHandlers = remember { ShortcutHandlersHolder() }
        val paletteOpenState = remember { mutableStateOf(false) }
        // Becomes true once the on-close backup has started. It blocks further quit requests and
        // shows the closing overlay.
        val closingState = remember { mutableStateOf(false) }
        // Hintergrundstart: Fenster zunächst verborgen.
        val windowVisible = remember { mutableStateOf(!startHidden) }
        // Zähler: jede Erhöhung fordert das Fenster in den Vordergrund an.
        val frontRequest = remember { mutableStateOf(0) }
        // Remembered, so keepRunning and hiddenHintShown are read through one BackgroundSettings
        // object for the application's lifetime.
        val background = remember { BackgroundSettings(prefs) }
        val notifier = koin.get<DesktopNotifier>()
        val scope = rememberCoroutineScope()

        // Einmaliger Start-Block.
        remember {
            koin.get<ErrorReporter>().install()
            Log.info("App", "JalleTix ${AppInfo.version} startet (${AppInfo.osDescription})")
            // Lizenz sofort lokal auswerten.
            runCatching { koin.getOrNull<LicenseService>()?.let { Log.info("App", "Lizenz: ${it.current().state}") } }
            // Lizenz-Check-in im Hintergrund, ohne den Start zu blockieren.
            thread(isDaemon = true, name = "license-check-in") {
                runCatching {
                    // A non-null check-in result is logged as a warning. Any exception is dropped,
                    // and the daemon thread just ends without blocking exit.
                    koin.getOrNull<LicenseService>()?.checkIn()?.let { Log.warn("License", it) }
                }
            }
            // Laufenden Start für die Absturzerkennung markieren.
            recovery.markStarted()
            val companies = companySession.list()
            if (companies.isEmpty()) {
                // With no companies, nothing is opened and the welcome route is shown.
                navigator.resetTo(Route.Welcome)
            } else {
                val openTimer = TimeSource.Monotonic.markNow()
                val opener = koin.get<CompanyOpener>()
                // Opening runs synchronously inside the first composition. The monotonic elapsed
                // time is logged in whole milliseconds.
                opener.openFirstAvailable(companies.map { it.id })
                val openTiming = openTimer.elapsedNow()
                Log.info("App", "Firma geöffnet in ${openTiming.inWholeMilliseconds} ms")
                // The outcome is read back from companySession.current. Null means no company in
                // the list could be opened.
                val selectedAfterOpen = companySession.current.value
                // Ohne geöffnete Firma bleibt die Willkommensseite.
                if (selectedAfterOpen == null) {
                    navigator.resetTo(Route.Welcome)
                } else {
                    // Letzte Arbeitsfläche wiederherstellen, sonst Dashboard.
                    val restoredRoute = routeForSymbol(prefs.lastRoute)
                    // A saved route is used only if it maps back to a symbol. An unknown
                    // lastRoute, or a route without a symbol, falls back to Dashboard.
                    val startRoute = restoredRoute?.takeIf { symbolForRoute(it) != null } ?: Route.Dashboard
                    navigator.resetTo(startRoute)
                }
            }
        }

        // The State object itself is passed to the suspend helpers below, so they read the current
        // company rather than a captured snapshot.
        val openCompanyState = companySession.current.collectAsState()
        val openCompany by openCompanyState
        val fontSize by prefs.fontSize.collectAsState()
        val languageTag by prefs.language.collectAsState()
        val language = Language.fromCode(languageTag)
        // Übersetzungen nur bei Sprachwechsel neu laden.
        remember(language) {
            // Keyed on language, so dictionaries load only when the language changes.
            I18n.load(EnDictionary.load(language))
        }
        // Assigned on every recomposition. The key at the root content reads it to rebuild AppRoot
        // when the language changes.
        I18n.language = language

        // With an open company the title is "appName — company name"; without one it is appName
        // alone.
        val title = openCompany?.let { company ->
            "${De.appName} — ${company.company.name}"
        } ?: De.appName

        // Effects keyed on workspaceId are cancelled and relaunched when another company opens or
        // the company closes (key becomes null).
        LaunchedEffect(openCompany?.workspaceId) { registerCompanyNames(companySession) }
        // The Unit key launches this once for the whole application lifetime.
        LaunchedEffect(Unit) { saveLastRoute(navigator, prefs) }

        LaunchedEffect(openCompany?.workspaceId) {
            checkIntegrityAtStart(openCompanyState, companySession)
        }

        // The backup loop is cancelled and restarted for each newly opened company.
        LaunchedEffect(openCompany?.workspaceId) { runBackupLoop(openCompanyState, scheduler) }

        LaunchedEffect(Unit) {
            // Receives the instance lock together with the window states. It is launched once.
            pollWindowShow(instanceLock, windowVisible, frontRequest)
        }

        // Dock-Klick zeigt das Fenster; ⌘Q läuft über requestQuit statt sofort zu beenden.
        DisposableEffect(Unit) {
            // runCatching drops errors from platforms without Desktop support. Each handler is
            // registered only if its action is supported.
            runCatching {
                val desktop = Desktop.getDesktop()
                if (desktop.isSupported(Desktop.Action.APP_EVENT_REOPENED)) {
                    desktop.addAppEventListener(AppReopenedListener {
                        showWindow(windowVisible, frontRequest)
                    })
                }
                if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
                    desktop.setQuitHandler { _, response ->
                        response.cancelQuit()
                        requestQuit(
                            closingState, navigator, windowVisible, frontRequest, this@application, scope,
                            scheduler, recovery, instanceLock,
                            koin, companySession,
                        )
                    }
                }
            }
            onDispose {}
        }

        // Payment reminders restart per company and read the company through the shared state.
        LaunchedEffect(openCompany?.workspaceId) { remindPayments(koin, notifier, openCompanyState) }

        val appIcon = painterResource("app-icon.png")
        val trayState = rememberTrayState()
        // Systemmitteilungen über die bestehende Tray-Instanz zustellen.
        remember(trayState) {
            // Set once per trayState, so notifier.send delivers through this tray instance.
            notifier.sender = { title, message ->
                trayState.sendNotification(Notification(title, message, Notification.Type.Info))
            }
        }
        Tray(
            icon = appIcon,
            state = trayState,
            tooltip = De.appName,
            onAction = { showWindow(windowVisible, frontRequest) },
        ) {
            Item("${De.appName} öffnen") { showWindow(windowVisible, frontRequest) }
            Item("Überfällige Rechnungen") {
                // The navigation stack is reset to the invoices route before the window is brought
                // forward.
                navigator.resetTo(Route.Invoices)
                showWindow(windowVisible, frontRequest)
            }
            Separator()
            Item("Beenden") {
                requestQuit(
                    closingState, navigator, windowVisible, frontRequest, this@application, scope, scheduler,
                    recovery, instanceLock,
                    koin, companySession,
                )
            }
        }

        // Built once, because the menu entries do not depend on recomposed state.
        val list = remember { helpItems(koin.get<AppDialogs>()) }
        RdApplicationWindow(
            title = title,
            onCloseRequest = {
                if (!closingState.value && background.keepRunning) {
                    windowVisible.value = false
                    // Einmaliger Hinweis, dass die App im Hintergrund weiterläuft.
                    if (!background.hiddenHintShown) {
                        // The flag is set before sending, so the hint appears at most once.
                        background.hiddenHintShown = true
                        notifier.send(
                            "${De.appName} läuft im Hintergrund weiter",
                            "Für Zahlungserinnerungen. Über das Symbol in der Menüleiste bzw. im " +
                                "Infobereich öffnen oder beenden.",
                        )
                    }
                } else {
                    requestQuit(
                        closingState, navigator, windowVisible, frontRequest, this@application, scope, scheduler,
                        recovery, instanceLock,
                        koin, companySession,
                    )
                }
            },
            windowStateStore = windowStateStore,
            visible = windowVisible.value,
            frontRequest = frontRequest.value,
            shortcutHandlers = shortcutHandlers,
            onOpenPalette = { paletteOpenState.value = true },
            fontScale = fontSize.scale,
            helpItems = list,
        ) {
            CompositionLocalProvider(LocalShortcutHandlers provides shortcutHandlers) {
                // key discards AppRoot's remembered state and rebuilds the subtree whenever the
                // language changes.
                key(I18n.language) { AppRoot(paletteOpenState) }
                AppInfoHost()
                if (closingState.value) {
                    // Skip ends the app through finishExit without waiting for the backup result.
                    ClosingBackupOverlay(onSkip = {
                        Log.warn("Backup", "Sicherung beim Beenden übersprungen")
                        finishExit(recovery, this@application, instanceLock, koin, companySession)
                    })
                }
            }
        }
    }
}

/**
 * Ersetzt das Java-Symbol im Dock/in der Taskleiste durch das App-Symbol, sofern
 * die Taskbar-API das unterstützt; Fehler werden ignoriert.
 */
private fun setDockIcon() {
    runCatching {
        // Because runCatching is inline, this return leaves setDockIcon itself.
        if (!Taskbar.isTaskbarSupported()) return
        val taskbar = Taskbar.getTaskbar()
        if (!taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) return
        val resourceStream = Thread.currentThread().contextClassLoader
            .getResourceAsStream("app-icon.png")
        // A missing resource makes the stream null, and the function returns without changing the
        // icon.
        val bytes = resourceStream?.use { stream -> stream.readBytes() } ?: return
        taskbar.setIconImage(ImageIO.read(ByteArrayInputStream(bytes)))
    }
}

/** Einträge des Hilfe-Menüs; in der App-Store-Version ohne Update-Suche. */
private fun helpItems(dialogs: AppDialogs): List<HelpItem> =
    buildList {
        add(HelpItem("Über ${De.appName}") { dialogs.aboutOpen = true })
        add(HelpItem("Häufige Fragen (FAQ)") { AppLinks.open("https://product-site.example/faq") })
        add(HelpItem("Website öffnen") { AppLinks.open("https://product-site.example") })
        // The update entry is added only when AppInfo.isAppStore() is false, so the list has three
        // or four items.
        if (!AppInfo.isAppStore()) add(HelpItem("Nach Updates suchen …") { dialogs.checkForUpdates() })
    }

/** „Über …" im Systemmenü öffnet den Info-Dialog; Fehler werden ignoriert. */
private fun installAboutHandler(dialogs: AppDialogs) {
    runCatching {
        if (!Desktop.isDesktopSupported()) return
        val desktop = Desktop.getDesktop()
        // The handler only sets aboutOpen. The dialog itself is shown by code observing that flag.
        if (desktop.isSupported(Desktop.Action.APP_ABOUT)) desktop.setAboutHandler { dialogs.aboutOpen = true }
    }
}

internal fun showWindow(windowVisible: MutableState<Boolean>, frontRequest: MutableState<Int>) {
    // frontRequest grows on every call, so even an already visible window gets a new value to
    // react to; for example, 0 becomes 1.
    windowVisible.value = true
    frontRequest.value++
}

/** Aufräumen, Instanzsperre freigeben und die Anwendung beenden. */
private fun finishExit(
    recovery: CrashRecoveryService,
    application: ApplicationScope,
    instanceLock: InstanceLock,
    koin: Koin,
    companySession: CompanySession,
) {
    // The order matters: the clean exit is marked first, then temp files are swept and the session
    // closed, and the lock is released just before the application exits.
    recovery.markCleanExit()
    // The age threshold is 30 × 60 × 1000 = 1,800,000 ms, which is 30 minutes.
    runCatching { CrashLeftovers.sweepMailTemp(koin.get<WorkspacePaths>().root, olderThanMs = 30 * 60L * 1000) }
    runCatching { companySession.close() }
    Log.info("App", "JalleTix beendet")
    instanceLock.close()
    application.exitApplication()
}

/**
 * Beendet sofort oder führt zuvor die fällige Sicherung beim Beenden aus.
 * Die Sicherung läuft in einer Coroutine mit hartem Zeitlimit; Abbruch und
 * Fehler werden protokolliert, danach wird in jedem Fall beendet.
 */
private fun quitNow(
    closingState: MutableState<Boolean>,
    application: ApplicationScope,
    scope: CoroutineScope,
    scheduler: BackupScheduler,
    recovery: CrashRecoveryService,
    instanceLock: InstanceLock,
    koin: Koin,
    companySession: CompanySession,
    windowVisible: MutableState<Boolean>,
    frontRequest: MutableState<Int>,
) {
    // A second call while a backup is running does nothing.
    if (closingState.value) return
    // Scheitert die Prüfung, wird ohne Sicherung beendet.
    val due = runCatching { scheduler.isOnCloseDue() }.getOrDefault(false)
    if (!due) {
        finishExit(recovery, application, instanceLock, koin, companySession)
    } else {
        // The window is shown first so the closing overlay is visible while the backup runs.
        showWindow(windowVisible, frontRequest)
        closingState.value = true
        scope.launch {
            // withTimeoutOrNull yields null when the limit expires. Otherwise it yields the Result
            // from runBackupOnClose, whose exception is checked below.
            val result = withTimeoutOrNull(ON_CLOSE_BACKUP_TIMEOUT) {
                runBackupOnClose(scheduler = scheduler)
            }
            if (result == null) {
                // The message prints the limit in whole minutes, for example "nach 5 min
                // abgebrochen".
                Log.warn(
                    "Backup",
                    "Sicherung beim Beenden nach ${ON_CLOSE_BACKUP_TIMEOUT.inWholeMinutes} " +
                        "min abgebrochen",
                )
            }
            result?.exceptionOrNull()?.let { cause ->
                Log.error("Backup", "Sicherung beim Beenden fehlgeschlagen", cause)
            }
            // Reached on success, failure and timeout alike.
            finishExit(recovery, application, instanceLock, koin, companySession)
        }
    }
}

/**
 * Beenden anstoßen. Bei aktiver Verlassen-Sperre wird zuerst das Fenster gezeigt,
 * damit deren Rückfrage sichtbar ist.
 */
private fun requestQuit(
    closingState: MutableState<Boolean>,
    navigator: Navigator,
    windowVisible: MutableState<Boolean>,
    frontRequest: MutableState<Int>,
    application: ApplicationScope,
    scope: CoroutineScope,
    scheduler: BackupScheduler,
    recovery: CrashRecoveryService,
    instanceLock: InstanceLock,
    koin: Koin,
    companySession: CompanySession,
) {
    // Ignored while closing, matching the guard in quitNow.
    if (closingState.value) return
    // With a leave guard, the window is shown first so its confirmation prompt is visible even
    // when the app was hidden.
    if (navigator.hasLeaveGuard) showWindow(windowVisible, frontRequest)
    // quitNow is passed as the callback to navigator.leaving. The navigator decides when it is
    // invoked.
    navigator.leaving {
        quitNow(
            closingState, application, scope, scheduler, recovery, instanceLock, koin, companySession,
            windowVisible, frontRequest,
        )
    }
}
