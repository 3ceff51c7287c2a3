/*
 * A Compose month-grid date picker with German month and weekday labels, plus a popup wrapper that
 * anchors it to a trigger element. DatePickerPopup works out a pixel position below the anchor, or
 * above it when there is no room, and hosts DateCalendar in a focusable Popup that calls onDismiss
 * on Escape or on the popup's own dismiss request. DateCalendar keeps only the displayed month as
 * local state. Each pick, from the grid or from the "Heute" link, goes out through onPick, so the
 * caller owns the selected value.
 */
package de.jalletix.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties

import de.jalletix.core.format.GermanDate
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.LocalRdColors
import de.jalletix.ui.theme.LocalRdTypography
import de.jalletix.ui.theme.tabularNums

import kotlin.time.Clock

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/**
 * Indexed by Month.ordinal in the calendar header, so the order must stay January through
 * December.
 */
private val MONTHS = listOf(
    "Januar", "Februar", "März", "April", "Mai", "Juni",
    "Juli", "August", "September", "Oktober", "November", "Dezember",
)
/**
 * Monday-first order must match DayOfWeek.ordinal, which the grid uses as the count of leading
 * empty cells.
 */
private val WEEKDAYS = listOf("Mo", "Di", "Mi", "Do", "Fr", "Sa", "So")

/**
 * Reads the clock in the system default time zone at call time; DatePickerPopup remembers the
 * result, so an open popup keeps the date it started with even across midnight.
 */
fun systemToday(): LocalDate = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date

@Composable
fun DatePickerPopup(
    selected: LocalDate?,
    onPick: (LocalDate) -> Unit,
    onDismiss: () -> Unit,
    today: LocalDate = remember { systemToday() },
) {
    // The position provider works in whole pixels, so the 4 dp gap is converted once with the
    // current density.
    val gap = with(LocalDensity.current) { 4.dp.roundToPx() }
    // Anchored popup: sits below the trigger, flips above when clipped, kept inside the window.
    val position = remember(gap) {
        // Recreated only when the pixel gap changes, so recomposition does not replace the
        // provider.
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect, windowSize: IntSize,
                layoutDirection: LayoutDirection, popupContentSize: IntSize,
            ): IntOffset {
                // Clamps the right edge first and the left edge last, so a popup wider than the
                // window starts at 0. Example: window 800, popup 260, anchor left 700 gives
                // min(700, 540) = 540.
                val x = anchorBounds.left.coerceAtMost(windowSize.width - popupContentSize.width).coerceAtLeast(0)
                val below = anchorBounds.bottom + gap
                // Example: anchor bottom 500, gap 4, popup height 320, window height 780 gives 504
                // + 320 = 824 > 780, so the popup flips to top − 4 − 320. If that is negative it
                // is clamped to 0 and may overlap the anchor.
                val y = if (below + popupContentSize.height <= windowSize.height) below
                else (anchorBounds.top - gap - popupContentSize.height).coerceAtLeast(0)
                return IntOffset(x, y)
            }
        }
    }
    // focusable = true lets the popup take key focus; without it the Escape handler below would
    // not receive events.
    Popup(
        popupPositionProvider = position,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        // Only a KeyDown of Escape is consumed; every other key returns false and continues to the
        // calendar.
        DateCalendar(
            selected, today, onPick,
            Modifier.onPreviewKeyEvent(remember(onDismiss) {
                { event: KeyEvent ->
                    if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) { onDismiss(); true } else false
                }
            }),
        )
    }
}

@Composable
fun DateCalendar(
    selected: LocalDate?, today: LocalDate, onPick: (LocalDate) -> Unit, modifier: Modifier = Modifier,
) {
    val c = LocalRdColors.current
    val t = LocalRdTypography.current
    // Normalised to the 1st so month arithmetic and the weekday offset work. remember has no key,
    // so a later change of selected does not move the shown month.
    var month by remember { mutableStateOf((selected ?: today).let { LocalDate(it.year, it.month, 1) }) }
    Column(
        modifier = modifier
            .width(260.dp)
            .shadow(10.dp, RoundedCornerShape(10.dp), clip = false)
            .background(c.surface, RoundedCornerShape(10.dp))
            .border(BorderStroke(1.dp, c.borderCard), RoundedCornerShape(10.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Header: month/year with navigation arrows.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Subtracting a month from the 1st always lands on a valid 1st, so no day clamping
            // occurs.
            NavArrow("chevron_left", "Vorheriger Monat") { month = month.minus(DatePeriod(months = 1)) }
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.Center) {
                BasicText(MONTHS[month.month.ordinal], style = t.body.copy(fontWeight = FontWeight.SemiBold, color = c.ink))
                BasicText(" ${month.year}", style = t.body.copy(fontWeight = FontWeight.SemiBold, color = c.ink))
            }
            NavArrow("chevron_right", "Nächster Monat") { month = month.plus(DatePeriod(months = 1)) }
        }

        // Weekday row.
        Row(Modifier.fillMaxWidth()) {
            WEEKDAYS.forEach {
                BasicText(it, Modifier.weight(1f), style = t.caption.copy(textAlign = TextAlign.Center, color = c.muted))
            }
        }

        // Day grid: Monday-first, leading cells offset by the weekday of the 1st.
        val lead = month.dayOfWeek.ordinal
        // Day count is the epoch-day distance to the next month's 1st: February 2024 gives 29.
        // That month starts on Thursday, so lead = 3 and rows = (3 + 29 + 6) / 7 = 5.
        val daysInMonth = ((month.plus(DatePeriod(months = 1))).toEpochDays() - month.toEpochDays()).toInt()
        val rows = (lead + daysInMonth + 6) / 7
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            for (r in 0 until rows) Row(Modifier.fillMaxWidth()) {
                for (col in 0 until 7) {
                    // Maps grid cell to day of month. With lead 3, row 0 columns 0–2 give −2..0
                    // and stay empty, and column 3 gives day 1.
                    val day = r * 7 + col - lead + 1
                    Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                        if (day in 1..daysInMonth) {
                            // Month.ordinal is zero-based, so one is added for the numeric-month
                            // constructor.
                            val date = LocalDate(month.year, month.month.ordinal + 1, day)
                            val isSelected = date == selected
                            val isToday = date == today
                            // Each day cell gets its own interaction source, so hover highlighting
                            // applies to one cell at a time.
                            val cellInteraction = rememberRdInteractionSource()
                            val hovered = rdIsHovered(cellInteraction)
                            // The selected fill takes precedence over hover. The today outline is
                            // drawn only when today is not also the selected date.
                            Box(
                                Modifier.size(32.dp).background(
                                    when { isSelected -> c.accent; hovered -> c.hoverRow; else -> Color.Transparent },
                                    RoundedCornerShape(7.dp),
                                ).then(
                                    if (isToday && !isSelected)
                                        Modifier.border(BorderStroke(1.dp, c.accent), RoundedCornerShape(7.dp))
                                    else Modifier
                                )
                                    .rdClickable(interactionSource = cellInteraction, shape = RoundedCornerShape(7.dp), onClick = { onPick(date) })
                                    .semantics { contentDescription = GermanDate.format(date) },
                                contentAlignment = Alignment.Center,
                            ) {
                                // Columns 5 and 6 (Sa, So) use the muted colour unless selected;
                                // selected text is white on the accent fill.
                                BasicText(
                                    day.toString(),
                                    style = tabularNums(
                                        t.small.copy(
                                            fontSize = 12.5.sp,
                                            fontWeight = if (isSelected || isToday) FontWeight.SemiBold else FontWeight.Normal,
                                            color = when { isSelected -> Color.White; col >= 5 -> c.muted; else -> c.ink },
                                        ),
                                    ),
                                )
                            }
                        }
                    }
                }
            }
        }

        // Footer: jump to today.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Picks today directly through onPick without changing the displayed month.
            BasicText(
                "Heute",
                style = t.small.copy(color = c.accentText, fontWeight = FontWeight.Medium),
                modifier = Modifier.rdClickable(shape = RoundedCornerShape(4.dp), onClick = { onPick(today) }).padding(horizontal = 4.dp, vertical = 2.dp),
            )
            // Shows today's date in GermanDate format next to the "Heute" link.
            BasicText(GermanDate.format(today), style = t.caption.copy(color = c.muted).tabularNums())
        }
    }
}

/**
 * A 28 dp clickable square with an 18 dp icon. The label serves as its content description, since
 * the icon carries no text.
 */
@Composable
private fun NavArrow(icon: String, label: String, onClick: () -> Unit) {
    val c = LocalRdColors.current
    Box(
        Modifier.size(28.dp).rdClickable(
            shape = RoundedCornerShape(6.dp), contentDescription = label, onClick = onClick,
        ),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, size = 18.dp, tint = c.text2) }
}
