/*
 * Keeps the open-items screen state: a paged list of enriched open items for the chosen party
 * segment, plus five aging tiles, published through a StateFlow. refresh rebuilds everything from
 * offset zero. It runs at construction, after a segment change and on every data change. loadMore
 * appends the next page at the stored offset. Both call OpenItemService synchronously with the
 * session's database and company id, and both keep offset equal to the number of rows loaded.
 */
package de.jalletix.app.screens.accounting

import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import de.jalletix.app.util.reloadOnDataChange
import de.jalletix.domain.accounting.AgingBucket
import de.jalletix.domain.accounting.AgingReport
import de.jalletix.domain.accounting.OpenItemPartyType
import de.jalletix.domain.accounting.OpenItemService
import de.jalletix.domain.session.CompanySession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock

/**
 * Row count requested per enrichedOpenItems query.
 */
private const val PAGE = 100L

/**
 * Open items screen: paged rows plus aging tiles, reloaded whenever the data changes.
 */
class OpenItemsViewModel(private val session: CompanySession) : ViewModel() {
    private val _state = MutableStateFlow(OpenItemsUiState())
    val state: StateFlow<OpenItemsUiState> = _state.asStateFlow()

    /**
     * Start of the next page; refresh resets it and loadMore advances it by the rows actually
     * returned.
     */
    private var offset = 0L

    init {
        refresh()
        reloadOnDataChange { refresh() }
    }

    fun setSegment(segment: OpenItemPartyType) {
        _state.value = _state.value.copy(segment = segment)
        refresh()
    }

    /** First (or reloaded) page + aging tiles. */
    fun refresh() {
        val db = session.requireDb()
        val cid = session.requireCompanyId()
        val segment = _state.value.segment
        // Aging and row enrichment are computed relative to today's date in the device time zone.
        val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
        val aging = OpenItemService.agingBuckets(db, cid, segment, today)
        offset = 0
        val rows = OpenItemService.enrichedOpenItems(db, cid, segment, today, PAGE, 0)
        val total = OpenItemService.countEnrichedOpenItems(db, cid, segment)
        // Example: the first page returns 100 of 250 items, so offset becomes 100 and hasMore is
        // true.
        offset = rows.size.toLong()
        _state.value = _state.value.copy(
            loading = false,
            tiles = tiles(aging),
            rows = rows,
            totalCount = total,
            hasMore = rows.size < total,
        )
    }

    fun loadMore() {
        if (!_state.value.hasMore) return
        val db = session.requireDb()
        val cid = session.requireCompanyId()
        val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
        val more = OpenItemService.enrichedOpenItems(db, cid, _state.value.segment, today, PAGE, offset)
        // An empty page ends paging even if the count from refresh said more rows exist.
        if (more.isEmpty()) {
            _state.value = _state.value.copy(hasMore = false)
            return
        }
        offset += more.size
        val rows = _state.value.rows + more
        // Compared with the totalCount from the last refresh, so 200 + 50 rows of 250 sets hasMore
        // to false.
        _state.value = _state.value.copy(rows = rows, hasMore = rows.size < _state.value.totalCount)
    }

    private fun tiles(aging: AgingReport): List<AgingTileUi> {
        // Largest bucket amount, parsed from its plain string; an unparsable amount counts as 0.0.
        val max = aging.buckets.values.maxOfOrNull { it.amount.toPlainString().toDoubleOrNull() ?: 0.0 } ?: 0.0
        fun tile(bucket: AgingBucket, label: String, color: Long) = AgingTileUi(
            label = label,
            amount = aging.buckets.getValue(bucket),
            count = aging.itemCounts.getValue(bucket).toLong(),
            fraction = if (max > 0) ((aging.buckets.getValue(bucket).amount.toPlainString().toDoubleOrNull() ?: 0.0) / max).toFloat() else 0f,
            color = Color(color),
        )
        // Fixed tile order; getValue throws if the report lacks a listed bucket.
        return listOf(
            tile(AgingBucket.NOT_DUE, accountingStrings.agingNotDue, 0xFF5A4CF0),
            tile(AgingBucket.DAYS_1_30, accountingStrings.aging1to30, 0xFFE8A33D),
            tile(AgingBucket.DAYS_31_60, accountingStrings.aging31to60, 0xFFE0453A),
            tile(AgingBucket.DAYS_61_90, accountingStrings.aging61to90, 0xFFE0453A),
            tile(AgingBucket.DAYS_90_PLUS, accountingStrings.aging90plus, 0xFFE0453A),
        )
    }
}
