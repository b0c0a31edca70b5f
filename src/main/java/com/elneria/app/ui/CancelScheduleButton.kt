/*
 * Shows a cancel button for one scheduled item. A tap asks the server to cancel that item's
 * reminder in the caller's coroutine scope. The busy flag, error text, selected target and refresh
 * counter are state owned by the caller, and the button reads the busy flag to disable itself and
 * change its label.
 */
package com.elneria.app.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.elneria.app.data.MinutoApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun CancelScheduleButton(
    scope: CoroutineScope,
    api: MinutoApi,
    entry: ScheduledItem,
    onCancelledLocal: (String) -> Unit,
    cancelBusy: MutableState<Boolean>,
    cancelError: MutableState<String?>,
    cancelTarget: MutableState<ScheduledItem?>,
    refresh: MutableIntState
) {
    // The lambda is rebuilt only when these keys change. The state holders are not keys, but their
    // values are read at tap time, so the lambda always sees current values.
    val onClick = remember<() -> Unit>(scope, api, entry, onCancelledLocal) {
        {
            // Ignore repeated taps while a cancellation is already running
            if (!cancelBusy.value) {
                cancelBusy.value = true
                cancelError.value = null
                scope.launch {
                    try {
                        api.cancelReminder(entry.id)
                        // These steps run only if the server call returned without throwing. On
                        // failure the target stays selected and the exception message, possibly
                        // null, is shown.
                        onCancelledLocal(entry.id)
                        cancelTarget.value = null
                        refresh.intValue += 1
                    } catch (e: Exception) {
                        cancelError.value = e.message
                    } finally {
                        // Busy is reset on both the success and the failure path, so the button
                        // becomes enabled again.
                        cancelBusy.value = false
                    }
                }
            }
        }
    }
    Button(
        onClick = onClick,
        enabled = !cancelBusy.value
    ) {
        Text(if (cancelBusy.value) "Cancelando..." else "Cancelar")
    }
}
