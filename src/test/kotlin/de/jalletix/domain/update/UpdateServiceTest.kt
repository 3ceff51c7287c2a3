/*
 * Tests UpdateService against a local StandIn host that serves a properties file, and against a
 * ReleaseInfoSource that returns null. The rd.remoteConfigHost system property points the fetcher
 * at a given host. The AfterTest method clears that property and the distribution override so no
 * test inherits them. Version comparison is checked directly on the companion.
 */
package de.jalletix.domain.update

import de.jalletix.domain.AppInfo
import de.jalletix.domain.Distribution
import de.jalletix.domain.licensing.StandIn
import de.jalletix.domain.licensing.inMemoryPreferences
import java.io.File
import java.net.ServerSocket
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class UpdateServiceTest {
    @TempDir lateinit var dir: File

    /**
     * Reminder and dismissal state lives only in these in-memory preferences, so nothing leaks
     * outside the test instance.
     */
    private val prefs = inMemoryPreferences()

    /**
     * Writes the four keys the check reads; rewriting the file changes what the next check is
     * served.
     */
    private fun entries(latest: String, min: String) = File(dir, "entries.properties").apply {
        writeText("latest_version=$latest\ndownload_url=https://example.invalid/neu\nlatest_version_notes=Neu\nmin_supported_version=$min\n")
    }

    /** Built the way settingsModule builds it, pointed at the stand-in. */
    private fun service(host: String): UpdateService {
        // The host property is set before the fetcher and service are built.
        System.setProperty("rd.remoteConfigHost", host)
        return UpdateService(prefs, RemoteConfigFetcher(prefs))
    }

    @AfterTest
    fun clearSettings() {
        System.clearProperty("rd.remoteConfigHost")
        AppInfo.overrideDistributionForTests(null)
    }

    @Test
    fun `the update check against the stand-in reports an available and then a required version`() {
        // A latest version of 999.0.0 lies above the running version and a minimum of 0.0.1 below
        // it, so an update is only Available.
        val file = entries(latest = "999.0.0", min = "0.0.1")
        StandIn("RemoteConfigStub.java", file.path).use { host ->
            val updates = service(host.url)
            val available = assertIs<UpdateStatus.Available>(updates.check())
            assertEquals("999.0.0", available.release.latestVersion)
            assertEquals("https://example.invalid/neu", available.release.downloadUrl)

            // Raising the minimum to 998.0.0 puts the running version below it, so the same
            // service's next check reports Required.
            entries(latest = "999.0.0", min = "998.0.0")
            assertIs<UpdateStatus.Required>(updates.check())
        }
    }

    @Test
    fun `don't remind holds for the dismissed version only`() {
        // The source returns nothing, since this test uses only shouldRemind and dismiss.
        val updates = UpdateService(prefs, object : ReleaseInfoSource {
            override fun fetch() = null
        })
        val release = ReleaseInfo("2.0.0", "https://example.invalid", "", "0.0.0")
        assertTrue(updates.shouldRemind(release))
        // Dismissing records this version, so only a different version such as 2.0.1 is reminded
        // again.
        updates.dismiss(release)
        assertFalse(updates.shouldRemind(release))
        assertTrue(updates.shouldRemind(release.copy(latestVersion = "2.0.1")))
    }

    @Test
    fun `an App Store build never asks and an unreachable host gives unknown`() {
        val file = entries(latest = "999.0.0", min = "998.0.0")
        StandIn("RemoteConfigStub.java", file.path).use { host ->
            AppInfo.overrideDistributionForTests(Distribution.APP_STORE)
            // Even though the file demands an update, an APP_STORE build reports UpToDate.
            assertEquals(UpdateStatus.UpToDate, service(host.url).check())
        }
        AppInfo.overrideDistributionForTests(null)
        // Binding port 0 picks a free port, and closing it leaves nothing listening there, so the
        // check cannot connect and reports Unknown.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertIs<UpdateStatus.Unknown>(service("http://127.0.0.1:$closedPort").check())
    }

    @Test
    fun `versions compare part by part as numbers, missing parts as zero and without suffix`() {
        // Parts compare as numbers, so 10 beats 9 where text order would not.
        assertTrue(UpdateService.compareVersions("1.10.0", "1.9.9") > 0)
        // A missing third part counts as 0.
        assertEquals(0, UpdateService.compareVersions("1.2", "1.2.0"))
        // A suffix after a hyphen is ignored.
        assertEquals(0, UpdateService.compareVersions("2.1.0-beta", "2.1.0"))
        // Without its suffix 1.0.0 is still below 1.0.1.
        assertTrue(UpdateService.compareVersions("1.0.0-SNAPSHOT", "1.0.1") < 0)
    }
}
