package de.jalletix.app.screenshots

import de.jalletix.domain.demo.DemoSeeder
import org.koin.core.Koin

/**
 * Seeds the demo workspace through the [DemoSeeder] and returns the string the
 * seeder reports.
 */
suspend fun seedDemo(koin: Koin): String =
    koin.get<DemoSeeder>().seed()
