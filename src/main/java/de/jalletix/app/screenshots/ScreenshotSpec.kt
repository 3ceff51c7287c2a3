package de.jalletix.app.screenshots

import de.jalletix.app.navigation.Route

/**
 * Describes one screenshot: the route to render, an optional 2x variant, and hooks run around it.
 */
public data class ScreenshotSpec(
    val name: String,
    val route: Route,
    /** Whether the screen is also rendered at 2x. */
    val at2x: Boolean = false,
    /**
     * Runs before the screenshot is rendered, e.g. to open a specific screen
     * or set up state that should be visible in the image.
     */
    val setup: (() -> Unit)? = null,
    /** Runs after the screenshot was taken. */
    val teardown: (() -> Unit)? = null,
)
