/*
 * Runs a bank statement import wizard: the import service prepares a file, the user chooses
 * account, dialect and column mapping, a preview is computed, and the import is committed. All
 * screen state is one WizardUiState in a StateFlow, and every action replaces or copies it.
 * Loading, preview and commit run on Dispatchers.Default when triggered from the UI, while the
 * private Sync variants do the same work directly so enter() can load and advance in one call.
 * BankingContext supplies handed-in files and the selected account and is bumped after a commit,
 * and BankingHooks steers how enter() consumes and advances.
 */
package de.jalletix.app.screens.banking

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.jalletix.app.screens.documents.PickedFile
import de.jalletix.app.screens.onboarding.OnboardingImport
import de.jalletix.app.screens.onboarding.OnboardingImportQueue
import de.jalletix.core.error.Outcome
import de.jalletix.domain.banking.BankAccountService
import de.jalletix.domain.banking.BankImportService
import de.jalletix.domain.notifications.NotificationKind
import de.jalletix.domain.notifications.NotificationService
import de.jalletix.model.bank.CsvColumnMapping
import de.jalletix.model.bank.CsvDialect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class BankImportWizardViewModel(
    private val imports: BankImportService,
    private val accountsService: BankAccountService,
    private val context: BankingContext,
    private val notifications: NotificationService? = null,
) : ViewModel() {
    private val _state = MutableStateFlow(WizardUiState())
    val state: StateFlow<WizardUiState> = _state.asStateFlow()

    /**
     * Takes over a file handed in through the context, or a statement queued during onboarding.
     * Without one, the wizard starts empty with a fresh account list.
     */
    fun enter(onboarding: OnboardingImportQueue? = null) {
        // A statement queued during onboarding overwrites any file already pending in the context.
        onboarding?.take(OnboardingImport.BankTransactions)?.let { context.pendingImportFile = it }
        val pending = context.pendingImportFile
        if (pending != null) {
            // Unless sticky is set the file is consumed here, so the next enter() without a new
            // file resets to an empty wizard.
            if (!BankingHooks.sticky) context.pendingImportFile = null
            val current = _state.value
            // The same file is already loaded and not past the requested step: keep it and only advance.
            if (current.prepared == null || current.fileName != pending.name ||
                current.stage == WizardStage.DONE ||
                current.stages.indexOf(current.stage) > BankingHooks.wizardStep
            ) {
                // Reloading starts from a fresh state, so an earlier result or preview does not
                // survive. For example, if the wizard sits at stage index 3 and wizardStep is 1,
                // the file is loaded again rather than stepped backwards.
                reset()
                loadFileSync(pending.name, pending.bytes)
            }
            // Stepping here calls nextSync on the caller's thread, including the preview and
            // commit steps that next() would move to the background.
            advanceTo(BankingHooks.wizardStep)
        } else {
            reset()
        }
    }

    private fun reset() {
        // Only the account list is filled; every other field takes its default.
        _state.value = WizardUiState(accounts = accountsService.list())
    }

    private fun advanceTo(index: Int) {
        while (_state.value.stages.indexOf(_state.value.stage) < index && _state.value.canNext) nextSync()
    }

    fun setDropHover(hover: Boolean) = _state.update { it.copy(dropHover = hover) }

    fun loadFile(file: PickedFile) {
        // busy is set before the coroutine starts so the UI shows progress at once; loadFileSync
        // clears it in both outcomes.
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch(Dispatchers.Default) { loadFileSync(file.name, file.bytes) }
    }

    private fun loadFileSync(name: String, bytes: ByteArray) {
        val current = _state.value.copy(busy = false, dropHover = false)
        when (val outcome = imports.prepare(name, bytes)) {
            is Outcome.Success -> {
                val prepared = outcome.value
                val template = prepared.suggestedTemplate
                val csv = prepared.csv
                // Accounts already in state are reused and the service is queried only when the
                // list is empty.
                val accounts = current.accounts.ifEmpty { accountsService.list() }
                // Candidates are tried in order: the suggested account, the template's account,
                // then the context's selection. The first one present in the list wins. For
                // example, if only the context's id exists, it is chosen; if none match, the first
                // account is used, and null if there are no accounts.
                val account = listOfNotNull(prepared.suggestedAccountId, template?.bankAccountId, context.accountId.value)
                    .firstOrNull { candidate -> accounts.any { it.id == candidate } }
                    ?: accounts.firstOrNull()?.id
                // A template's dialect and mapping take precedence over the analysis, and the
                // wizard returns to the FILE stage with preview, result and IBAN override cleared.
                _state.value = current.copy(
                    prepared = prepared,
                    fileName = name,
                    analysis = csv,
                    dialect = template?.dialect ?: csv?.dialect,
                    mapping = template?.mapping ?: csv?.mapping,
                    templateApplied = template?.name,
                    accounts = accounts,
                    accountId = account,
                    stage = WizardStage.FILE,
                    preview = null,
                    allowIbanMismatch = false,
                    result = null,
                    error = null,
                )
            }
            is Outcome.Failure -> _state.value = current.copy(
                fileName = null,
                prepared = null,
                analysis = null,
                preview = null,
                error = outcome.error,
            )
        }
    }

    /**
     * Changing the account invalidates the preview and the IBAN mismatch override.
     */
    fun setAccount(id: String) = _state.update { it.copy(accountId = id, preview = null, allowIbanMismatch = false) }
    fun setDialect(dialect: CsvDialect) {
        val current = _state.value
        // This is a no-op until a file has been prepared; reanalysis then runs synchronously on
        // the caller's thread.
        val prepared = current.prepared ?: return
        val reanalyzed = imports.reanalyze(prepared, dialect)
        // A manual dialect choice drops the template label and the preview, since the mapping is
        // recomputed.
        _state.value = current.copy(
            analysis = reanalyzed,
            dialect = reanalyzed.dialect,
            mapping = reanalyzed.mapping,
            templateApplied = null,
            preview = null,
        )
    }
    fun setMapping(mapping: CsvColumnMapping) = _state.update { it.copy(mapping = mapping, templateApplied = null, preview = null) }
    fun setSaveTemplate(save: Boolean) = _state.update {
        // The name is filled only when blank, using the detected bank profile or else a fixed
        // default label.
        it.copy(saveTemplate = save, templateName = it.templateName.ifBlank { it.analysis?.bankProfile ?: "Kontoauszug-Vorlage" })
    }
    fun setTemplateName(name: String) = _state.update { it.copy(templateName = name) }
    fun setAllowIbanMismatch(allow: Boolean) = _state.update { it.copy(allowIbanMismatch = allow) }

    fun back() {
        val current = _state.value
        // Going back is ignored while a background step is running.
        if (current.busy) return
        val index = current.stages.indexOf(current.stage)
        // The first stage cannot go back, and a stage missing from stages gives index -1, so
        // nothing changes.
        if (index > 0) _state.value = current.copy(stage = current.stages[index - 1])
    }

    fun next() {
        val current = _state.value
        if (!current.canNext) return
        // Steps that compute a preview or commit the import run in the background.
        if (current.stage == WizardStage.PREVIEW || current.stage == WizardStage.MAPPING || (current.stage == WizardStage.FORMAT && !current.needsMapping)) {
            // These are the three cases the comment above names; every other step advances
            // immediately on the caller's thread.
            _state.update { it.copy(busy = true) }
            viewModelScope.launch(Dispatchers.Default) { nextSync() }
        } else {
            nextSync()
        }
    }

    private fun nextSync() {
        val current = _state.value
        val nextStage = current.stages.getOrNull(current.stages.indexOf(current.stage) + 1) ?: return
        when (nextStage) {
            WizardStage.PREVIEW -> {
                // Without a selected account or a prepared file, the state is left unchanged.
                val accountId = current.accountId ?: return
                val prepared = current.prepared ?: return
                // On success the wizard moves to PREVIEW and resets the IBAN override; on failure
                // it stays on the current stage and shows the error.
                when (val outcome = imports.preview(prepared, accountId, current.dialect, current.mapping)) {
                    is Outcome.Success -> _state.value = current.copy(
                        stage = WizardStage.PREVIEW,
                        busy = false,
                        preview = outcome.value,
                        allowIbanMismatch = false,
                        error = null,
                    )
                    is Outcome.Failure -> _state.value = current.copy(busy = false, error = outcome.error)
                }
            }
            // Advancing into DONE is what commits the import.
            WizardStage.DONE -> commit(current)
            else -> _state.value = current.copy(stage = nextStage, busy = false, error = null)
        }
    }

    private fun commit(current: WizardUiState) {
        val accountId = current.accountId ?: return
        val prepared = current.prepared ?: return
        // A template name is passed only when saving is on, a mapping is needed and the name is
        // not blank; otherwise null is passed and no template is saved.
        val templateName = current.templateName.takeIf { current.saveTemplate && current.needsMapping && it.isNotBlank() }
        when (
            val outcome = imports.commit(
                prepared = prepared,
                accountId = accountId,
                dialect = current.dialect,
                mapping = current.mapping,
                saveTemplateAs = templateName,
                allowIbanMismatch = current.allowIbanMismatch,
            )
        ) {
            is Outcome.Success -> {
                _state.value = current.copy(stage = WizardStage.DONE, busy = false, result = outcome.value, error = null)
                // Bumping the context version lets other banking screens observe that data
                // changed.
                context.changed()
                notifications?.emit(NotificationKind.SUCCESS, "Kontoauszug importiert", prepared.fileName, "banking")
            }
            is Outcome.Failure -> _state.value = current.copy(busy = false, error = outcome.error)
        }
    }

    /**
     * Starts over with an empty wizard and a reloaded account list, discarding any loaded file.
     */
    fun startOver() = reset()
}
