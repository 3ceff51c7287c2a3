package de.jalletix.app

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import de.jalletix.app.di.appModules
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.screenshots.render
import de.jalletix.domain.demo.DemoSeeder
import de.jalletix.domain.session.CompanySession
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

/** The program's Koin graph as Main starts it: the demo company opens and every binding resolves. */
class AppStartTest {
    @AfterTest
    fun stop() {
        stopKoin()
        System.clearProperty("rd.dataRoot")
    }

    @OptIn(KoinInternalApi::class)
    @Test
    fun `the demo company opens and every class the modules bind can be built`() {
        System.setProperty("rd.dataRoot", Files.createTempDirectory("start").toFile().path)
        val koin = startKoin { modules(appModules) }.koin
        runBlocking { koin.get<DemoSeeder>().seed() }
        assertEquals("Sonnfeld Licht & Raum", koin.get<CompanySession>().requireOpen().company.name)

        val definitions = koin.instanceRegistry.instances.values.map { it.beanDefinition }.distinct()
        assertTrue(definitions.size > 100)
        // The view models go into a store that is cleared at the end, so their background work
        // stops before the next test.
        val store = ViewModelStore()
        val failures = definitions.mapNotNull { def ->
            runCatching { koin.get<Any>(def.primaryType, def.qualifier) }
                .onSuccess { if (it is ViewModel) store.put(def.toString(), it) }
                .exceptionOrNull()?.let { "${def.primaryType.simpleName}: $it" }
        }
        store.clear()
        assertTrue(failures.isEmpty(), failures.joinToString("\n"))
    }

    @Test
    fun `a company route with no company open (closed by the start check) draws no desk`() {
        System.setProperty("rd.dataRoot", Files.createTempDirectory("start").toFile().path)
        startKoin { modules(appModules) }.koin.get<Navigator>().resetTo(Route.Customers)
        // The customers view model would throw "No company is open" while the frame is drawn.
        render(Files.createTempDirectory("shot").toFile(), "closed", 1f) { AppRoot(mutableStateOf(false)) }
    }
}
