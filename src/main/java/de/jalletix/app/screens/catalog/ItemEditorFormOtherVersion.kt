package de.jalletix.app.screens.catalog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.shortcuts.RegisterShortcuts
import de.jalletix.ui.components.Banner
import de.jalletix.ui.components.Card
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdBannerVariant
import de.jalletix.ui.components.RdIconButton
import de.jalletix.ui.components.RdTone
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.components.StatusChip
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.rdPagePadding
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

// The other version's item editor cards (details with barcode, price and VAT, stock; availability and origin),
// kept out of the build; ItemEditorScreen.kt lays out this version's cards in their place.
@Composable
private fun otherVersionItemForm() {
    val viewModel = koinViewModel<ItemEditorViewModel>()
    val state by viewModel.state.collectAsState()
    val colors = RdTheme.colors
    val typography = RdTheme.typography
                Card {
                    Column(Modifier.fillMaxWidth()) {
                        SectionTitle(CatalogStrings.editorSectionDetails)

                        LabeledField(
                            label = CatalogStrings.editorName,
                            placeholder = CatalogStrings.editorNamePlaceholder,
                            value = state.name,
                            onValueChange = remember(viewModel) { { v: String -> viewModel.updateName(v) } },
                            required = true,
                        )
                        // Inline field error below the name.
                        state.fieldErrors["name"]?.let {
                            // The spacer is only added with the error, so the layout does not
                            // shift while the name is valid.
                            Spacer(Modifier.height(6.dp))
                            BasicText(it.message, color = colors.danger, style = typography.caption)
                        }

                        Spacer(Modifier.height(14.dp))
                        TypeToggle(
                            kind = state.kind,
                            CatalogStrings = CatalogStrings,
                            onSelect = remember(viewModel) { { k: ItemKind -> viewModel.updateKind(k) } },
                        )

                        Spacer(Modifier.height(16.dp))
                        LabeledField(
                            label = CatalogStrings.editorSkuLabel,
                            hint = CatalogStrings.editorSuggestedLabel,
                            placeholder = CatalogStrings.editorSkuPlaceholder,
                            value = state.sku,
                            onValueChange = remember(viewModel) { { v: String -> viewModel.updateSku(v) } },
                        )
                        Spacer(Modifier.height(12.dp))
                        LabeledField(
                            label = CatalogStrings.editorBarcode,
                            placeholder = CatalogStrings.editorNone,
                            value = state.barcode,
                            onValueChange = remember(viewModel) { { v: String -> viewModel.updateBarcode(v) } },
                        )
                    }
                }

                Card {
                    Column(Modifier.fillMaxWidth()) {
                        SectionTitle(CatalogStrings.editorSectionPricing)

                        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), modifier = Modifier.fillMaxWidth()) {
                            // Weights 1.2 and 0.8 split the row about 60/40 between price and VAT
                            // after the 14 dp gap.
                            Column(Modifier.weight(1.2f)) { PriceField(CatalogStrings, state, viewModel) }
                            Column(Modifier.weight(0.8f)) { VatField(CatalogStrings, state, viewModel) }
                        }

                        Spacer(Modifier.height(14.dp))
                        BasicText(CatalogStrings.editorGrossNetNote, color = colors.ink3, style = typography.bodySm)
                    }
                }

                Card {
                    Column(Modifier.fillMaxWidth()) {
                        SectionTitle(CatalogStrings.editorSectionUnit)
                        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), modifier = Modifier.fillMaxWidth()) {
                            Column(Modifier.weight(1f)) {
                                Label(CatalogStrings.editorUnit)
                                Spacer(Modifier.height(8.dp))
                                UnitPicker(CatalogStrings, selected = state.unit, onSelect = remember(viewModel) { { v: CatalogUnit -> viewModel.updateUnit(v) } })
                            }
                            Column(Modifier.weight(1f)) {
                                // Stock is passed on as the raw typed string; the view model
                                // receives it unchanged.
                                LabeledField(
                                    label = CatalogStrings.editorStock, value = state.stockInput,
                                    onValueChange = remember(viewModel) { { v: String -> viewModel.updateStockInput(v) } },
                                )
                            }
                        }
                    }
                }
                Card {
                    Column(Modifier.fillMaxWidth()) {
                        SectionTitle(CatalogStrings.editorSectionAvailability)
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                            Column(Modifier.weight(1f)) {
                                BasicText(CatalogStrings.editorActive, color = colors.ink, style = typography.statValue)
                                BasicText(CatalogStrings.editorActiveSub, color = colors.ink3, style = typography.bodySm)
                            }
                        }

                        Spacer(Modifier.height(16.dp))
                        Hairline()
                        Spacer(Modifier.height(14.dp))

                        SectionTitle(CatalogStrings.editorOrigin)
                        // The id is selectable so it can be copied; a new item without an id shows
                        // the "none" text instead.
                        state.itemId?.let {
                            BasicText(it, color = colors.ink2, style = typography.monoNum, selectable = true)
                        } ?: BasicText(CatalogStrings.editorNone, color = colors.ink3, style = typography.bodySm)
                        Spacer(Modifier.height(8.dp))
                        // The origin chip follows isNew, not whether itemId is set.
                        StatusChip(
                            if (state.isNew) CatalogStrings.editorOriginLocal else CatalogStrings.editorOriginSynced,
                            RdTone.Blue,
                        )
                    }
                }
}
