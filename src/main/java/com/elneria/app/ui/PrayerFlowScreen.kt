package com.elneria.app.ui

import android.speech.tts.TextToSpeech
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elneria.app.data.MinutoApi
import com.elneria.app.data.PrayerPost
import com.elneria.app.data.PrayerSession
import java.time.Instant
import java.time.LocalDateTime
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Shows the failure's own message in the error row. */
internal fun message(error: MutableState<String?>, failure: Exception) {
    error.value = failure.message ?: failure.toString()
}

/**
 * Asks the server to complete the session: 0 means done, any other value is the seconds still
 * due, which re-arm the countdown. A failure keeps the session, so the error row can finish again.
 */
internal fun finish(scope: CoroutineScope, active: MutableState<PrayerSession?>, busy: MutableState<Boolean>, api: MinutoApi, error: MutableState<String?>, remaining: MutableIntState, completed: MutableState<Boolean>, endsAtMillis: MutableLongState) {
    val session = active.value ?: return
    scope.launch {
        busy.value = true
        error.value = null
        try {
            val due = api.complete(session)
            if (due > 0) {
                remaining.intValue = due
                endsAtMillis.longValue = System.currentTimeMillis() + due * 1000L
            } else {
                remaining.intValue = 0
                active.value = null
                completed.value = true
            }
        } catch (failure: Exception) {
            message(error, failure)
        } finally {
            busy.value = false
        }
    }
}

/** Reloads the current call; with none (or a failed fetch) the error row offers another try. */
internal fun loadCurrent(scope: CoroutineScope, api: MinutoApi, busy: MutableState<Boolean>, error: MutableState<String?>, post: MutableState<PrayerPost?>) {
    scope.launch {
        busy.value = true
        error.value = null
        loadCurrentPrayer(api, post)
        if (post.value == null) error.value = "No hay un llamado a oración vigente en este momento."
        busy.value = false
    }
}

/**
 * The prayer page: the post shown (initialPost, else the current call), its durations, the start,
 * the countdown to the server's completion, reading the call aloud and the way into scheduling one
 * day (PrayerPanelContent.ScheduleMoment).
 */
@Composable
fun PrayerFlowScreen(api: MinutoApi, authenticated: Boolean, initialPost: PrayerPost?, onLogin: () -> Unit, onReminder: (PrayerPost, Int, Instant, String) -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val prefs = LocalMinutoUserPreferences.current
    val post = remember { mutableStateOf(initialPost) }
    val busy = remember { mutableStateOf(initialPost == null) }
    val error = remember { mutableStateOf<String?>(null) }
    val active = remember { mutableStateOf<PrayerSession?>(null) }
    val remaining = remember { mutableIntStateOf(0) }
    val endsAtMillis = remember { mutableLongStateOf(0L) }
    val completed = remember { mutableStateOf(false) }
    val scheduleMode = remember { mutableStateOf(false) }
    val scheduledMessage = remember { mutableStateOf<String?>(null) }
    val whenLocal = remember { mutableStateOf(LocalDateTime.now().plusHours(1).withSecond(0).withNano(0)) }
    val speechNotice = remember { mutableStateOf<String?>(null) }
    val speechReady = remember { mutableStateOf(false) }
    val tts = remember { TextToSpeech(context) { status -> speechReady.value = status == TextToSpeech.SUCCESS } }
    DisposableEffect(tts) { PrayerSpeechDisposable(tts) }

    LaunchedEffect(Unit) { if (initialPost == null) loadCurrent(scope, api, busy, error, post) }
    // Counts down to endsAtMillis and asks for completion at zero; new seconds due restart it.
    LaunchedEffect(active.value, endsAtMillis.longValue) {
        if (active.value == null) return@LaunchedEffect
        while (true) {
            remaining.intValue = ceil((endsAtMillis.longValue - System.currentTimeMillis()) / 1000.0).toInt().coerceAtLeast(0)
            if (remaining.intValue == 0) break
            delay(250)
        }
        finish(scope, active, busy, api, error, remaining, completed, endsAtMillis)
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        if (error.value != null) {
            Box(Modifier.fillMaxWidth().background(Red, RoundedCornerShape(14.dp))) {
                PrayerFlowActionRow(scope, api, error, active, remaining, busy, completed, endsAtMillis, post)()
            }
        }
        val current = post.value
        val selected = remember(current) { mutableIntStateOf(current?.durations?.firstOrNull() ?: 1) }
        if (scheduleMode.value && current != null) {
            with(PrayerPanelContent(authenticated, onLogin, context, current, scope, api, onReminder, whenLocal, busy, error, selected.intValue, scheduledMessage, scheduleMode)) { ScheduleMoment() }
        } else if (current == null) {
            Eyebrow("Llamado a oración")
            // Without a post the error row says why and offers a reload.
            if (busy.value) BusyText("Consultando el llamado vigente…")
        } else {
            Eyebrow("Llamado a oración")
            Text(current.title, style = MaterialTheme.typography.headlineSmall)
            if (current.excerpt.isNotBlank()) Subtle(current.excerpt)
            if (current.body.isNotBlank()) Text(current.body, style = MaterialTheme.typography.bodyLarge)
            OutlineAction("Escuchar el llamado", {
                if (!speechReady.value) {
                    speechNotice.value = "El lector de voz todavía no está disponible."
                    return@OutlineAction
                }
                // The voice of the preferences is applied on every reading.
                speechNotice.value = MinutoVoiceProfiles.apply(tts, prefs.voice)
                tts.stop()
                (current.title + ". " + current.body.ifBlank { current.excerpt }).chunked(2300).forEachIndexed { index, chunk ->
                    tts.speak(chunk, if (index == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, null, "oracion_${System.nanoTime()}_$index")
                }
            })
            speechNotice.value?.let { Subtle(it) }
            when {
                completed.value -> Text("Oración completada y verificada.", color = Blue, style = MaterialTheme.typography.titleMedium)
                active.value != null -> {
                    Text("%d:%02d".format(remaining.intValue / 60, remaining.intValue % 60), color = Blue, fontSize = 48.sp, fontWeight = FontWeight.Bold)
                    Text("Orando… el servidor verifica el tiempo completo.", color = Muted, style = MaterialTheme.typography.bodyMedium)
                }
                else -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        current.durations.forEach { minutes ->
                            FilterChip(selected = selected.intValue == minutes, onClick = { selected.intValue = minutes }, label = { Text(if (minutes == 1) "1 minuto" else "$minutes minutos") })
                        }
                    }
                    PrimaryAction(if (authenticated) "Comenzar oración" else "Ingresar con Google para orar", {
                        if (!authenticated) onLogin()
                        else scope.launch { PrayerStartCoroutine(api, current, selected.intValue, busy, error, remaining, endsAtMillis, active).run() }
                    }, enabled = !busy.value && current.durations.isNotEmpty())
                }
            }
            if (busy.value) BusyText()
            scheduledMessage.value?.let { Subtle(it) }
            if (active.value == null) OutlineAction("Agendar mi momento", { scheduleMode.value = true })
        }
    }
}
