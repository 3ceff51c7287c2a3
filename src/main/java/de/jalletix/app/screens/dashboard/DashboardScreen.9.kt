package de.jalletix.app.screens.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.domain.reporting.DashboardData
import de.jalletix.ui.components.LocalRdListPrefs
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

@Composable
private fun ColumnScope.tasksCardContent(
    data: DashboardData,
    strings: DashboardStringsSpec,
    typography: RdTypography,
    colors: RdColors,
    navigator: Navigator,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicText(
                strings.tasksTitle,
                style = typography.sectionTitle.copy(color = colors.ink, fontWeight = FontWeight.SemiBold),
            )
            // The count comes from openTaskCount, not from the number of rows listed.
            BasicText(
                strings.tasksOpen(data.openTaskCount),
                style = typography.small.copy(color = colors.muted),
            )
        }
        // With no tasks, only this message shows; the loop below then draws no rows.
        if (data.tasks.isEmpty()) {
            BasicText(
                strings.tasksAllDone,
                style = typography.body.copy(color = colors.muted),
                modifier = Modifier.padding(10.dp),
            )
        }
        // Read here because a CompositionLocal can only be read during composition, not inside the
        // click lambda below.
        val listPrefs = LocalRdListPrefs.current
        data.tasks.forEach { task ->
            val onClick: () -> Unit = {
                val style = taskStyle(task.kind)
                // Preselect the task's tab in its list before opening the target route.
                style.listTab?.let { (listId, tab) ->
                    runCatching {
                        // Any failure while reading or writing the prefs is swallowed so the push
                        // below still happens; when no list prefs are provided, the tab is simply
                        // not preselected.
                        listPrefs?.setState(
                            listId,
                            listPrefs.state(listId) + ("tab" to tab),
                        )
                    }
                }
                navigator.push(style.route)
            }
            TaskRow(task, onClick)
        }
    }
}
