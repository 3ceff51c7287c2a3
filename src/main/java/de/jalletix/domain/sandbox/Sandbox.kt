package de.jalletix.domain.sandbox

import de.jalletix.domain.AppInfo
import java.io.File

/** Helpers for running inside the macOS App Sandbox. */
object Sandbox {

    /** True when running inside the App Sandbox container. */
    fun isActive(): Boolean = System.getenv("APP_SANDBOX_CONTAINER_ID") != null

    /**
     * Points `user.home` at the container's `HOME` when it is an existing directory, so every path computed
     * from `user.home` is contained. No-op outside the sandbox (`APP_SANDBOX_CONTAINER_ID` unset).
     */
    fun alignHomeWithContainer(env: (String) -> String? = System::getenv) {
        if (env("APP_SANDBOX_CONTAINER_ID") == null) return
        // A missing HOME, or one that is not a directory, leaves user.home unchanged.
        val home = env("HOME")?.takeIf { File(it).isDirectory } ?: return
        System.setProperty("user.home", home)
    }

    /**
     * In App Store builds, switch JNA to the non-extracting mode and point it at the resource dir
     * containing the bundled `libjnidispatch.dylib`. No-op outside App Store builds or when no bundled
     * dispatch dylib is present.
     */
    fun useBundledJna(resourcesDir: String? = System.getProperty("compose.application.resources.dir")): Boolean {
        if (!AppInfo.isAppStore()) return false
        // An unset or blank resources dir means there is no bundled dylib to point at.
        val dir = resourcesDir?.takeIf { it.isNotBlank() } ?: return false
        if (!File(dir, "libjnidispatch.dylib").isFile) return false
        // These must be set before any JNA class is initialised, since JNA reads them when it
        // loads its dispatch library.
        System.setProperty("jna.boot.library.path", dir)
        System.setProperty("jna.nounpack", "true")
        return true
    }
}
