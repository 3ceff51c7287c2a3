package de.jalletix.domain

import java.util.Locale
import java.util.Properties

/** Runtime-accessible version info, read from the bundled app-info.properties. */
object AppInfo {
    /**
     * Falls back to 0.0.0-dev when the resource is missing or unreadable, the key is blank, or the
     * value still holds an unexpanded ${...} placeholder.
     */
    val version: String by lazy {
        runCatching {
            AppInfo::class.java.getResourceAsStream("/de/jalletix/app-info.properties")?.use { s ->
                Properties().apply { load(s) }.getProperty("version")
            }
        }.getOrNull()
            ?.takeIf { it.isNotBlank() && !it.contains("\${") }
            ?: "0.0.0-dev"
    }

    /**
     * A missing or unreadable resource yields empty properties, so isDevBuild is false and
     * distribution is WEBSITE.
     */
    private val props: Properties by lazy {
        runCatching {
            AppInfo::class.java.getResourceAsStream("/de/jalletix/app-info.properties")?.use { s ->
                Properties().apply { load(s) }
            }
        }.getOrNull() ?: Properties()
    }

    /** True when the build properties set devBuild=true. */
    val isDevBuild: Boolean by lazy {
        // Only the exact lowercase value counts, so TRUE or yes stay false.
        props.getProperty("devBuild")?.trim() == "true"
    }

    private val builtDistribution: Distribution by lazy {
        when (props.getProperty("distribution")?.trim()?.lowercase(Locale.ROOT)) {
            "appstore" -> Distribution.APP_STORE
            else -> Distribution.WEBSITE
        }
    }

    /**
     * Volatile so that an override set on one thread is seen by readers on another.
     */
    @Volatile
    private var distributionOverride: Distribution? = null

    /** Build-time distribution channel; a test-only override may flip it. */
    val distribution: Distribution
        get() = distributionOverride ?: builtDistribution

    fun isAppStore(): Boolean = distribution == Distribution.APP_STORE

    /** Test seam: overrides the built distribution; null restores it. */
    fun overrideDistributionForTests(d: Distribution?) {
        distributionOverride = d
    }

    /** OS name, version and architecture. */
    val osDescription: String
        get() = "${System.getProperty("os.name")} ${System.getProperty("os.version")} (${System.getProperty("os.arch")})"

    /** Java runtime vendor and version. */
    val javaDescription: String
        get() = "${System.getProperty("java.vendor")} ${System.getProperty("java.version")}"
}
