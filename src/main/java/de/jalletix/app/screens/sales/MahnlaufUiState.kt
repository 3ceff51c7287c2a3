/*
 * Holds the dunning-run screen state, which starts loading with no proposals, selection or error.
 */
package de.jalletix.app.screens.sales

import de.jalletix.domain.sales.DunningProposal

data class MahnlaufUiState(
    val loading: Boolean = true,
    val proposals: List<DunningProposal> = emptyList(),
    val selected: Set<String> = emptySet(),
    val creating: Boolean = false,
    val error: String? = null,
)
