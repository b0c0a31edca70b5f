/*
 * Draws an error bar for the prayer flow with a retry button, as an object usable wherever a
 * composable lambda is expected. It reads the shared states it is given and hands them on to
 * finish or loadCurrent, so it needs the same instances the rest of the flow uses.
 */
package com.elneria.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elneria.app.data.MinutoApi
import com.elneria.app.data.PrayerPost
import com.elneria.app.data.PrayerSession

import kotlinx.coroutines.CoroutineScope

internal class PrayerFlowActionRow(
    private val scope: CoroutineScope,
    private val api: MinutoApi,
    private val error: MutableState<String?>,
    private val active: MutableState<PrayerSession?>,
    private val remaining: MutableIntState,
    private val busy: MutableState<Boolean>,
    private val completed: MutableState<Boolean>,
    private val endsAtMillis: MutableLongState,
    private val post: MutableState<PrayerPost?>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Row(
            Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The !! means this row may only be composed while error holds a message; the weight
            // gives the text the width the button leaves, so long messages wrap.
            Text(
                error.value!!,
                modifier = Modifier.weight(1f),
                fontSize = 11.sp,
                color = Color.White,
            )
            // The handler is remembered per scope and api; the states are read when the button is
            // clicked, not when the handler is created.
            TextButton(
                onClick = remember(scope, api) {
                    {
                        // A session whose timer has run out is finished again; otherwise the current post is reloaded.
                        if (active.value != null && remaining.intValue == 0) {
                            // For example, an active session with remaining at 0 is finished,
                            // while a session with 5 seconds left, or no session at all, reloads.
                            finish(scope, active, busy, api, error, remaining, completed, endsAtMillis)
                        } else {
                            loadCurrent(scope, api, busy, error, post)
                        }
                    }
                },
                content = { Text("Reintentar", color = Color.White) },
            )
        }
    }
}
