package de.jalletix.app.screens.catalog
import de.jalletix.domain.catalog.CatalogItemType
import de.jalletix.ui.components.StatusChip
import de.jalletix.ui.components.RdTone
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.screens.ListEmptyState
import de.jalletix.app.shortcuts.RegisterShortcuts
import de.jalletix.core.money.UnitPrice
import de.jalletix.domain.catalog.CatalogItem
import de.jalletix.ui.components.DataTable
import de.jalletix.ui.components.PersistListState
import de.jalletix.ui.components.PillTab
import de.jalletix.ui.components.PillTabs
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdCellText
import de.jalletix.ui.components.RdColumn
import de.jalletix.ui.components.RdColumnWidth
import de.jalletix.ui.components.RdContextMenuItem
import de.jalletix.ui.components.RdSearchField
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.components.Modal
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.RdTypography
import de.jalletix.ui.theme.rdPagePadding
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

// The other version's units dialog row (inline rename with draft, save and cancel), kept out of the build;
// ItemsScreen.kt shows this version's row (UnitsDialogItemContent) in its place.
private fun LazyListScope.otherVersionUnitRows(state: ItemsUiState, vm: ItemsViewModel, type: RdTypography, colors: RdColors) {
                items(state.unitRows, key = { it.unit.id }) { row ->
                    val unit = row.unit
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .height(38.dp)
                            .padding(horizontal = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Box(Modifier.width(40.dp)) {
                            BasicText(unit.code, style = type.small.copy(color = colors.muted))
                        }
                        Box(Modifier.weight(1f)) {
                            // A row in edit mode shows a text field bound to its draft; otherwise
                            // it shows the stored name.
                            if (row.editing) {
                                RdTextField(
                                    row.draft,
                                    { vm.updateUnitDraft(unit.id, it) },
                                    modifier = Modifier.width(180.dp),
                                    singleLine = true,
                                )
                            } else {
                                BasicText(
                                    unit.name,
                                    style = type.body.copy(color = colors.ink),
                                    modifier = Modifier.rdHover { hovered ->
                                        Modifier.background(if (hovered) colors.surface2 else colors.surface)
                                    }.padding(horizontal = 4.dp),
                                )
                            }
                        }
                        // Built-in units are marked here; all other units show "—".
                        Box(Modifier.width(120.dp)) {
                            BasicText(
                                if (unit.isBaseline) CatalogStrings.sourceBuiltin else "—",
                                style = type.small.copy(color = colors.muted),
                            )
                        }
                        if (row.editing) {
                            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                // Save stays disabled while the draft is blank or only whitespace.
                                PrimaryButton(
                                    CatalogStrings.unitSave,
                                    onClick = { vm.saveUnit(unit.id) },
                                    enabled = row.draft.isNotBlank(),
                                )
                                SecondaryButton(
                                    CatalogStrings.unitCancel,
                                    onClick = { vm.cancelUnitEdit(unit.id) },
                                )
                            }
                        } else {
                            SecondaryButton(
                                CatalogStrings.unitRename,
                                onClick = { vm.startRenameUnit(unit.id) },
                            )
                        }
                    }
                }
}
