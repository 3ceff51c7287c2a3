package de.jalletix.app

import de.jalletix.domain.logging.LogRedactor
import de.jalletix.domain.session.CompanySession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Registers the open company's names with the log redactor. Runs on Dispatchers.IO;
 * failures are ignored.
 */
internal suspend fun registerCompanyNames(companySession: CompanySession) {
    withContext(Dispatchers.IO) {
        // Any exception from the registration is dropped, so callers never see it; runCatching
        // also swallows cancellation.
        runCatching { LogRedactor.registerCompanyNames(companySession) }
    }
}
