/*
 * Opens the application's main desktop window. Its size, position and maximized state come back
 * from a WindowStateStore, are clamped to the usable screen, and are written back whenever they
 * change. RdApplicationWindow builds the state with rememberRdWindowState, starts saving it with
 * PersistRdWindowState, and passes that state to the Window. It sends key events to the global
 * shortcut handler and gives the content a shared overlay stack. On macOS the window keeps its
 * system frame with a transparent title bar and a Help menu; elsewhere it has no system frame and
 * WinChromeScaffold draws the title bar.
 */
package de.jalletix.app.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowDecoration
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState

import de.jalletix.app.shortcuts.ShortcutHandlersHolder
import de.jalletix.app.shortcuts.handleGlobalShortcut
import de.jalletix.ui.components.LocalRdOverlays
import de.jalletix.ui.components.RdOverlayStack
import de.jalletix.ui.theme.RdPlatform
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.rdDetectPlatform

import java.awt.Dimension
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Rectangle

import kotlinx.coroutines.flow.collectLatest

import org.jetbrains.skia.Image

import kotlin.math.min

/**
 * Also serves as the AWT minimum window size below, clamped per axis to the usable screen.
 */
val MIN_WINDOW_SIZE = DpSize(1180.dp, 720.dp)
private val DEFAULT_WINDOW_SIZE = DpSize(1440.dp, 900.dp)

/**
 * A missing resource gives null through the safe call, and a read or decode error is caught by
 * runCatching, so either way the window simply gets no icon.
 */
private fun loadAppIcon(): Painter? = runCatching {
    Thread.currentThread().contextClassLoader.getResourceAsStream("app-icon.png")
        ?.use { BitmapPainter(Image.makeFromEncoded(it.readBytes()).toComposeImageBitmap()) }
}.getOrNull()

/** Nutzbare Bildschirmfläche abzüglich Dock/Taskleiste, oder null, wenn sie nicht ermittelt werden kann. */
internal fun usableScreen(): Rectangle? =
    runCatching { GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds }
        .getOrNull()?.takeIf { it.width > 0 && it.height > 0 }

/** Fenstergröße/-position: letzter Stand, auf den aktuellen Bildschirm begrenzt; Erststart zentriert. */
@Composable
fun rememberRdWindowState(store: WindowStateStore): WindowState {
    // Both values are remembered without keys, so they are read once per composition, and later
    // saves do not feed back into the initial state.
    val saved = remember { store.load() }
    val screen = remember { usableScreen() }
    val wanted = saved?.let { DpSize(it.width.dp, it.height.dp) } ?: DEFAULT_WINDOW_SIZE
    // Kleiner Bildschirm ohne gespeicherten Stand: die Standard-Maße (1440x900) passen nicht in den
    // nutzbaren Bereich. In dem Fall maximiert starten statt als zu großes schwebendes Fenster.
    val screenTooSmall = screen != null &&
        (screen.width < DEFAULT_WINDOW_SIZE.width.value || screen.height < DEFAULT_WINDOW_SIZE.height.value)
    // Each axis is clamped on its own. A saved 1600x1000 on a 1366x768 area becomes 1366x768,
    // while 1200x700 stays unchanged.
    val size = if (screen == null) wanted else DpSize(
        min(wanted.width.value, screen.width.toFloat()).dp,
        min(wanted.height.value, screen.height.toFloat()).dp,
    )
    // Liegt der Titelbereich des Fensters noch auf dem nutzbaren Bildschirm?
    val onScreen = saved != null && (screen == null ||
        Rectangle(saved.x, saved.y, size.width.value.toInt(), size.height.value.toInt())
            .let { screen.contains(it.x + 40, it.y + 10) && screen.contains(it.x + it.width - 40, it.y + 10) })
    // The saved position is kept only if points 40 in from the left and right edges, 10 below the
    // top, both lie on the screen. A window saved at x=-200 fails at -160 and is centered instead.
    // With no screen info, any saved position is accepted.
    val position = if (saved != null && onScreen) WindowPosition(saved.x.dp, saved.y.dp)
    else WindowPosition.Aligned(Alignment.Center)
    // A saved floating state on a small screen stays floating, just clamped; only a first start on
    // a small screen is forced maximized.
    val placement = if (saved?.maximized == true || (saved == null && screenTooSmall))
        WindowPlacement.Maximized else WindowPlacement.Floating
    return rememberWindowState(size = size, position = position, placement = placement)
}

/** Speichert Größe/Position/Maximiert-Zustand, sobald das Fenster eine absolute Position hat. */
@Composable
fun PersistRdWindowState(state: WindowState, store: WindowStateStore) {
    // Keyed on the state object, so one collector runs per window state. snapshotFlow emits
    // whenever size, position or placement changes, and collectLatest lets a newer triple replace
    // one still being handled.
    LaunchedEffect(state) {
        snapshotFlow { Triple(state.size, state.position, state.placement) }.collectLatest { (size, position, placement) ->
            val pos = position as? WindowPosition.Absolute ?: return@collectLatest
            // Non-absolute positions, such as the centered first-start position, are skipped, so
            // nothing is saved until the window has real coordinates. Dp values are truncated to
            // whole numbers.
            store.save(
                SavedWindowState(
                    width = size.width.value.toInt(),
                    height = size.height.value.toInt(),
                    x = pos.x.value.toInt(),
                    y = pos.y.value.toInt(),
                    maximized = placement == WindowPlacement.Maximized,
                ),
            )
        }
    }
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun RdApplicationWindow(
    title: String,
    onCloseRequest: () -> Unit,
    windowStateStore: WindowStateStore,
    visible: Boolean = true,
    frontRequest: Int = 0,
    shortcutHandlers: ShortcutHandlersHolder,
    onOpenPalette: () -> Unit,
    platform: RdPlatform = rdDetectPlatform(),
    fontScale: Float = 1f,
    helpItems: List<HelpItem> = emptyList(),
    content: @Composable () -> Unit,
) {
    // The state must exist before Window is composed, because the same object is both shown and
    // persisted.
    val windowState = rememberRdWindowState(windowStateStore)
    PersistRdWindowState(windowState, windowStateStore)

    val isMac = platform == RdPlatform.Mac
    val icon = remember { loadAppIcon() }
    val overlays = remember { RdOverlayStack() }

    // Without a system frame on other platforms, the title bar and its buttons come from
    // WinChromeScaffold further down.
    val decoration = if (isMac) WindowDecoration.SystemDefault else WindowDecoration.Undecorated(6.dp)
    // The lambda is rebuilt only when one of its inputs changes. Used as a preview handler, it
    // sees keys before the focused content does.
    val onKeyEvent = remember(shortcutHandlers, onOpenPalette, isMac, overlays) {
        { event: KeyEvent -> handleGlobalShortcut(event, isMac, shortcutHandlers, overlays, onOpenPalette) }
    }

    Window(
        onCloseRequest = onCloseRequest,
        state = windowState,
        visible = visible,
        title = title,
        icon = icon,
        decoration = decoration,
        onPreviewKeyEvent = onKeyEvent,
    ) {
        // Bei jeder neuen Anforderung (frontRequest > 0) das Fenster wiederherstellen und nach vorn holen.
        LaunchedEffect(frontRequest) {
            // The default 0 does nothing. The effect reruns only when the value changes, so asking
            // again with the same number has no effect.
            if (frontRequest > 0) {
                // Only the ICONIFIED bit is cleared. A minimized maximized window (ICONIFIED |
                // MAXIMIZED_BOTH) comes back maximized.
                if (window.extendedState and Frame.ICONIFIED != 0) {
                    window.extendedState = window.extendedState and Frame.ICONIFIED.inv()
                }
                window.toFront()
                window.requestFocus()
            }
        }
        // Hilfe-Menü in der Systemmenüleiste — nur auf macOS.
        if (isMac && helpItems.isNotEmpty()) {
            MenuBar {
                Menu("Hilfe", mnemonic = 'H') {
                    helpItems.forEach { Item(it.label, onClick = it.onClick) }
                }
            }
        }
        // Mindestgröße ≤ Bildschirm: auf kleinen Bildschirmen darf das Fenster nicht größer
        // erzwungen werden als der Bildschirm ist.
        LaunchedEffect(Unit) {
            // The screen is read again here rather than reusing the remembered value. A 1280x800
            // area gives 1180x720, a 1024x600 area gives 1024x600, and null leaves 1180x720
            // because of Int.MAX_VALUE.
            val screen = usableScreen()
            window.minimumSize = Dimension(
                min(MIN_WINDOW_SIZE.width.value.toInt(), screen?.width ?: Int.MAX_VALUE),
                min(MIN_WINDOW_SIZE.height.value.toInt(), screen?.height ?: Int.MAX_VALUE),
            )
            // These rootPane client properties are read by the macOS AWT toolkit to extend content
            // under a transparent title bar with no title text.
            if (isMac) {
                // Native Traffic-Light-Buttons behalten, Titelbar-Hintergrund transparent/unsichtbar
                window.rootPane.putClientProperty("apple.awt.fullWindowContent", true)
                window.rootPane.putClientProperty("apple.awt.transparentTitleBar", true)
                window.rootPane.putClientProperty("apple.awt.windowTitleVisible", false)
            }
        }
        // The same overlay stack the key handler was given is provided here, so shortcuts and UI
        // share one stack.
        CompositionLocalProvider(LocalRdOverlays provides overlays) {
            RdTheme(platform = platform, fontScale = fontScale) {
                if (isMac) {
                    content()
                } else {
                    // Sets the ICONIFIED bit on top of the existing state, which the front request
                    // later clears.
                    val onMinimize = remember(this) { { window.extendedState = window.extendedState or Frame.ICONIFIED } }
                    // Goes through windowState rather than the AWT frame, so the change also
                    // reaches PersistRdWindowState and is saved.
                    val onMaximize = remember(windowState) {
                        {
                            windowState.placement = if (windowState.placement == WindowPlacement.Maximized)
                                WindowPlacement.Floating else WindowPlacement.Maximized
                        }
                    }
                    // Moves the frame by a relative offset from its current location, so the
                    // scaffold only needs to report deltas.
                    val onDrag = remember(this) {
                        { dx: Int, dy: Int -> window.setLocation(window.location.x + dx, window.location.y + dy) }
                    }
                    WinChromeScaffold(
                        title = title,
                        windowState = windowState,
                        onMinimize = onMinimize,
                        onMaximizeRestore = onMaximize,
                        onClose = onCloseRequest,
                        onDragDelta = onDrag,
                        helpItems = helpItems,
                        content = content,
                    )
                }
            }
        }
    }
}
