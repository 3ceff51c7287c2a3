package de.jalletix.app.util

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import de.jalletix.ui.components.ToastHost
import kotlinx.coroutines.delay

/** Rendert gestapelte „Gespeichert/Fehlschlag"-Meldungen unten rechts. */
@Composable
fun SaveNoticeHost() {
    val list = SaveNotices.items
    // Iterate over a copy, because the effects below remove entries from the live list.
    val current = list.toList()
    current.forEach { toast ->
        LaunchedEffect(toast.id) {
            delay(5_000)
            list.remove(toast)
        }
    }
    if (current.isNotEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomEnd) {
            ToastHost(current)
        }
    }
}
