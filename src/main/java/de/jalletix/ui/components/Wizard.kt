/*
 * Renders a multi-step wizard layout: a header, then a fixed-width step rail beside a scrolling
 * content card, then a divider and a navigation row. WizardScaffold derives a Done, Current or
 * Future state for each step by comparing its index with currentStep and passes it to
 * WizardRailItem, which picks the badge and title colours from that state. The caller owns
 * currentStep, every label and the enabled flags. The scaffold keeps no step position of its own,
 * so it moves only when the caller updates currentStep in response to onBack, onNext or
 * onStepClick.
 */
package de.jalletix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.LocalRdColors
import de.jalletix.ui.theme.LocalRdTypography

/**
 * Mehrschritt-Gerüst: Schrittleiste links (Done/Current/Future), Inhalt rechts
 * in einer Card, darunter Zurück/Weiter-Navigation mit Schritt-Zähler.
 */
@Composable
fun WizardScaffold(
    title: String,
    steps: List<WizardStep>,
    currentStep: Int,
    stepLabel: String,
    backLabel: String,
    nextLabel: String,
    onBack: () -> Unit,
    onNext: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    backEnabled: Boolean = currentStep > 0,
    nextEnabled: Boolean = true,
    showNext: Boolean = true,
    onStepClick: ((Int) -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = LocalRdColors.current
    val typography = LocalRdTypography.current
    Column(modifier.fillMaxSize().padding(28.dp)) {
        BasicText(title, style = typography.pageTitle.copy(color = colors.ink))
        if (subtitle != null) {
            BasicText(
                subtitle,
                Modifier.padding(top = 4.dp),
                style = typography.body.copy(color = colors.muted),
            )
        }
        // The weight makes this row take all height left between the header and the navigation
        // row, which keeps the navigation pinned to the bottom.
        Row(
            Modifier.weight(1f).padding(top = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Column(Modifier.width(260.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The remember below is keyed on both the callback and the index, so each rail
                // item keeps one click lambda across recompositions rather than getting a new one
                // each time. If the callback changes, the lambda is rebuilt.
                steps.forEachIndexed { i, step ->
                    val state = when {
                        // With currentStep 2, steps 0 and 1 are Done, step 2 is Current and
                        // the rest Future. An index past the last step marks every step Done, and
                        // a negative one marks all Future.
                        i < currentStep -> WizardRailState.Done
                        i == currentStep -> WizardRailState.Current
                        else -> WizardRailState.Future
                    }
                    // Only already completed steps can be jumped back to.
                    WizardRailItem(
                        index = i,
                        step = step,
                        state = state,
                        onClick = (if (i < currentStep) onStepClick else null)?.let { remember(it, i) { { it(i) } } },
                    )
                }
            }
            // Only the card's inner column scrolls, so long step content scrolls inside the card
            // while the rail and navigation stay in place.
            Card(Modifier.weight(1f).fillMaxHeight()) {
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) { content() }
            }
        }
        Box(Modifier.fillMaxWidth().padding(top = 16.dp).height(1.dp).background(colors.borderDivider))
        Row(
            Modifier.fillMaxWidth().padding(top = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With the default backEnabled of currentStep > 0, the first step shows no back button
            // at all rather than a disabled one.
            if (backEnabled) SecondaryButton(backLabel, onBack)
            // This weighted spacer pushes the step label and the next button to the right edge,
            // whether or not the back button is present.
            Box(Modifier.weight(1f))
            // stepLabel is shown as given and is not computed from currentStep.
            BasicText(
                stepLabel,
                Modifier.padding(end = 14.dp),
                style = typography.small.copy(color = colors.muted),
            )
            // showNext removes the button entirely, whereas nextEnabled keeps it visible but
            // disabled.
            if (showNext) PrimaryButton(nextLabel, onNext, enabled = nextEnabled)
        }
    }
}

/**
 * Draws one rail row as a round badge followed by the step title. The row is clickable only when a
 * callback is given, which the scaffold does for completed steps alone.
 */
@Composable
private fun WizardRailItem(index: Int, step: WizardStep, state: WizardRailState, onClick: (() -> Unit)?) {
    val colors = LocalRdColors.current
    val typography = LocalRdTypography.current
    // The triple is badge background, badge foreground and title colour. Future dims both the
    // badge and the title, while Done keeps the title in the ink colour.
    val (badgeBg, badgeFg, textColor) = when (state) {
        WizardRailState.Done -> Triple(colors.toneGreenBg, colors.toneGreenFg, colors.ink)
        WizardRailState.Current -> Triple(colors.ink, Color.White, colors.ink)
        WizardRailState.Future -> Triple(colors.subtle, colors.textFaint, colors.textFaint)
    }
    val clickMod = if (onClick != null) Modifier.rdClickable(onClick, shape = RoundedCornerShape(6.dp)) else Modifier
    Row(
        Modifier.fillMaxWidth().then(clickMod).padding(horizontal = 6.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(22.dp).background(badgeBg, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Done steps show a check instead of their number. Other steps show the one-based
            // position, so index 0 appears as 1.
            if (state == WizardRailState.Done) {
                Icon("check", size = 13.dp, tint = badgeFg)
            } else {
                BasicText(
                    "${index + 1}",
                    style = typography.small.copy(color = badgeFg, fontWeight = FontWeight.SemiBold),
                )
            }
        }
        // Only the Current step's title is semibold.
        BasicText(
            step.title,
            style = typography.body.copy(
                color = textColor,
                fontWeight = if (state == WizardRailState.Current) FontWeight.SemiBold else FontWeight.Normal,
            ),
        )
    }
}
