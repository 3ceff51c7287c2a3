package de.jalletix.app.di

import de.jalletix.app.navigation.Navigator
import de.jalletix.app.screens.company.CompanyOpener
import de.jalletix.app.screens.company.CompanySwitcherViewModel
import de.jalletix.domain.session.CompanySession
import de.jalletix.domain.settings.AppPreferences
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

/**
 * Company context: the [CompanyOpener] singleton and the [CompanySwitcherViewModel].
 */
val companyModule = module {
    // One CompanyOpener is shared by every caller in the app.
    single { CompanyOpener(get()) }
    // The navigator is fetched with getOrNull so the VM is still constructible when no
    // navigator is registered.
    viewModel {
        // Unlike the navigator, a missing CompanySession or AppPreferences registration makes
        // creating this view model fail.
        val session = get<CompanySession>()
        val prefs = get<AppPreferences>()
        val navigator = getOrNull<Navigator>()
        CompanySwitcherViewModel(session, prefs, navigator, get())
    }
}
