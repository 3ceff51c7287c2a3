package de.jalletix.app.screens.backup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import org.koin.compose.viewmodel.koinViewModel
import org.koin.compose.koinInject
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route

private val StepTitles = listOf(
  "Sicherung wählen", "Prüfen", "Version", "Vorschau", "Wiederherstellen",
)

@Composable
fun RestoreWizardScreen(route: Route.RestoreWizard) {
  val vm = koinViewModel<RestoreWizardViewModel>()
  val navigator: Navigator = koinInject()
  val state by vm.state.collectAsState()

  // Keyed on vm and navigator so recomposition keeps the same callback. returnFromLeave is read
  // after leave() runs.
  val leave = remember(vm, navigator) { { vm.leave(); navigator.resetTo(vm.returnFromLeave) } }

  RestoreWizardContent(
    state = state,
    onLeave = leave,
    onBack = vm::back,
    onNext = vm::next,
    onChooseFile = vm::chooseFile,
    onPickBackup = { vm.pickBackupAt(it) },
    onValidate = vm::validate,
    onSetMode = vm::setMode,
    onSetTarget = vm::setTarget,
    onSetTypedName = vm::setTypedName,
    onRun = vm::runRestore,
    onDone = {
      // open the restored company if possible, otherwise go to the dashboard or the welcome screen
      if (!vm.openRestored { navigator.resetTo(Route.Dashboard) }) {
        // Reached only when openRestored returns false. Without an open company there is no
        // dashboard to show, so the welcome screen is used instead.
        navigator.resetTo(if (vm.hasOpenCompany()) Route.Dashboard else Route.Welcome)
      }
    },
  )
}
