package de.jalletix.domain.session

import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.data.driver.IntegrityCheck
import de.jalletix.data.driver.IntegrityReport
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.company.CompanyHandle
import de.jalletix.domain.company.CompanyIntegrityException
import de.jalletix.domain.company.CompanySettingsRepository
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.registry.Registered_company

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the currently open company. Screens read `current` to know which company is active, and
 * call [open]/[close]. Backed by [CompanyWorkspaceService] + [CompanySettingsRepository].
 */
class CompanySession(
  private val workspaceService: CompanyWorkspaceService,
  private val paths: WorkspacePaths,
) {
  private val _current = MutableStateFlow<OpenCompany?>(null)
  val current: StateFlow<OpenCompany?> = _current.asStateFlow()

  private var handle: CompanyHandle? = null

  /** True while a company is loaded. */
  val isOpen: Boolean get() = _current.value != null

  /** Every registered workspace. */
  fun list(): List<Registered_company> = workspaceService.list()

  /** A company's logo image file, or null when it has none. Cheap, no DB open. */
  fun logoFile(workspaceId: String): File? {
    // Resolves to companiesDir/<workspaceId>/assets/logo.png. isFile also rejects a directory at
    // that path.
    val f = File(File(paths.companiesDir, workspaceId), "assets/logo.png")
    return if (f.isFile) f else null
  }

  /** The latest integrity failure, or null once acknowledged. */
  private val _integrityFailure = MutableStateFlow<CompanyIntegrityException?>(null)
  val integrityFailure: StateFlow<CompanyIntegrityException?> = _integrityFailure.asStateFlow()

  /** Acknowledges (clears) the current integrity failure notice. */
  fun clearIntegrityFailure() {
    _integrityFailure.value = null
  }

  /**
   * Runs a quick integrity check on the currently open company's database. A corrupt verdict
   * closes the company and raises [integrityFailure] (see [open]). An inconclusive check is
   * only logged. Returns the report, or null when no company is open.
   */
  fun checkIntegrity(): IntegrityReport? {
    val open = _current.value ?: return null
    // Without a driver nothing can be checked, so this returns null like the no-company case.
    val driver = open.driver ?: return null
    val report = IntegrityCheck.run(driver, quick = true)
    // Closes only if the checked company is still the current one; a switch during the check
    // leaves the newer company loaded.
    if (report.corrupt && _current.value?.workspaceId == open.workspaceId) {
      de.jalletix.domain.logging.Log.error(
        "Session",
        "Datenbank besch\u00e4digt (quick_check: ${report.messages.size} Befund(e))",
      )
      close()
      // Raised after close(), so observers of the notice already see no company loaded.
      _integrityFailure.value = CompanyIntegrityException(
        workspaceId = open.workspaceId,
        dbFile = paths.companyDbFile(open.workspaceId),
        report = report,
      )
    } else if (report.inconclusive) {
      de.jalletix.domain.logging.Log.warn(
        "Session",
        "Integritätsprüfung nicht möglich: ${report.messages.firstOrNull()}",
      )
    }
    return report
  }

  /**
   * Opens [companyId] and loads it. [integrityCheck] runs a quick integrity check first; a
   * corrupt database closes the company again and raises [integrityFailure] instead of leaving a
   * broken company loaded.
   */
  fun open(companyId: String, integrityCheck: Boolean = true) {
    // Fetched before anything is closed, so a failing key lookup leaves the current company open.
    val key = workspaceService.requireKey(companyId)
    // Captured before closeInternal() so the previous company can be reopened if this open fails.
    val previousId = _current.value?.workspaceId
    closeInternal()
    _integrityFailure.value = null
    try {
      val h = workspaceService.open(companyId, integrityCheck = integrityCheck, key = key)
      handle = h
    } catch (e: CompanyIntegrityException) {
      // Corrupt DB: keep nothing loaded, raise the notice instead of crashing.
      handle = null
      _current.value = null
      _integrityFailure.value = e
      return
    } catch (e: Throwable) {
      // The open failed. Don't leave the session half-broken: restore the company that was open
      // before this attempt (or fall back to "no company"), then propagate.
      handle = null
      // Reopening the same id that just failed is skipped. A failed restore is swallowed, leaving
      // no company, and the original error is still thrown.
      val restored = previousId != null && previousId != companyId && runCatching {
        handle = workspaceService.open(previousId, integrityCheck = false)
      }.isSuccess
      if (restored) refresh() else _current.value = null
      throw e
    }
    refresh()
  }

  /** Adopts an already-open company handle. */
  fun adopt(handle: CompanyHandle) {
    // The old handle is released before the new one is taken over, so two handles are never held.
    closeInternal()
    this.handle = handle
    refresh()
  }

  /** Switches to [companyId]: closes the current DB and opens the target. */
  fun switchTo(companyId: String) {
    open(companyId)
  }

  /** Closes the currently open company and clears the active selection. */
  fun close() {
    closeInternal()
    // closeInternal() leaves current untouched; only close() publishes "no company".
    _current.value = null
  }

  /**
   * Runs [listener] in registration order right before the current company's DB connection is
   * closed — the only safe point to persist in-memory state while the connection still works.
   * Closing the returned [AutoCloseable] unregisters it.
   */
  fun addBeforeCloseListener(listener: () -> Unit): AutoCloseable {
    beforeClose.add(listener)
    return AutoCloseable { beforeClose.remove(listener) }
  }

  /**
   * Copy-on-write lets a listener unregister itself while the list is being iterated in
   * closeInternal().
   */
  private val beforeClose = java.util.concurrent.CopyOnWriteArrayList<() -> Unit>()

  private fun closeInternal() {
    // Marking the close and running listeners happen only when a handle exists. Listeners run
    // before handle.close() so they can still write. A failing listener is logged and never stops
    // the others or the close.
    if (handle != null) {
      // Tell the log layer that any driver errors from in-flight work after this point are
      // expected — the connection is about to go away.
      CompanyCloseTracker.markClosed()
      beforeClose.forEach {
        runCatching { it() }.onFailure { e ->
          de.jalletix.domain.logging.Log.warn(
            "Session",
            "Sichern vor dem Schließen fehlgeschlagen",
            e,
          )
        }
      }
    }
    handle?.close()
    handle = null
  }

  /** The workspace id of the currently open company, or null when none is loaded. */
  fun currentWorkspaceId(): String? = _current.value?.workspaceId

  /** Rebuilds [current] from the open handle (call after settings change). */
  fun refresh() {
    val h = handle
    if (h == null) {
      _current.value = null
      return
    }
    val db = h.database
    val company = CompanySettingsRepository.getCompany(db, h.companyId)
    val settings = CompanySettingsRepository.getSettings(db, h.companyId)
    // Company and settings are re-read from the DB on every call, so changes made through the
    // handle show up here.
    _current.value =
      OpenCompany(
        companyId = h.companyId,
        database = db,
        paths = paths,
        company = company,
        settings = settings,
        workspaceId = h.workspaceId,
        driver = h.openDb.driver,
      )
  }

  /** The open company, or fails — for call sites that require an open company. */
  fun requireOpen(): OpenCompany =
    current.value ?: error("No company is open - CompanySession.open()/adopt() was never called")

  /** The open DB. */
  fun requireDb(): JalleTixDatabase = requireOpen().database

  /** The open company's id. */
  fun requireCompanyId(): String = requireOpen().companyId
}
