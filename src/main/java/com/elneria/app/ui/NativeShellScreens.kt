package com.elneria.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.elneria.app.R
import com.elneria.app.data.Account
import com.elneria.app.data.MinutoApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The dark blue MainActivity gives the window bars, so the gate screens and the bottom bar show no seam. */
internal val Night = Color(0xFF06182E)

/** The startup and access screens: app mark, name and motto over the tricolor line, then the content. */
@Composable
private fun Gate(content: @Composable ColumnScope.() -> Unit) = Column(Modifier.fillMaxSize().background(Night).padding(28.dp), Arrangement.spacedBy(14.dp, Alignment.CenterVertically), Alignment.CenterHorizontally) {
    Image(painterResource(R.mipmap.ic_launcher), null, Modifier.size(72.dp))
    Text("Colombia en un Minuto", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
    Text("UNIDOS EN ORACIÓN", color = Yellow, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
    TricolorLine(Modifier.width(120.dp))
    content()
}

@Composable
fun NativeStartupScreen(message: String) {
    Gate {
        CircularProgressIndicator(Modifier.size(26.dp), color = Color.White, strokeWidth = 2.dp)
        Text(message, color = Color.White, fontSize = 14.sp, textAlign = TextAlign.Center)
    }
}

/** Sign-in gate; canRetry adds the retry of a session check that could not reach the server. */
@Composable
fun NativeAccessScreen(busy: Boolean, error: String?, canRetry: Boolean, onLogin: () -> Unit, onRetry: () -> Unit) {
    Gate {
        Text("Ingresa con tu cuenta de Google para orar con Colombia, guardar tus versículos y programar tus oraciones.", color = Color.White, fontSize = 14.sp, lineHeight = 21.sp, textAlign = TextAlign.Center)
        error?.let { Text(it, color = Color(0xFFFFB4AB), fontSize = 13.sp, lineHeight = 19.sp, textAlign = TextAlign.Center) }
        Button(onLogin, Modifier.fillMaxWidth().height(54.dp), enabled = !busy, shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Ink, disabledContainerColor = Color.White, disabledContentColor = Ink)) { ButtonContent(busy) }
        if (canRetry) OutlinedButton(onRetry, Modifier.fillMaxWidth(), enabled = !busy, border = BorderStroke(1.dp, Color.White)) { Text("Reintentar", color = Color.White) }
    }
}

@Composable
fun NativeProfileScreen(account: Account, busy: Boolean, error: String?, onValidate: () -> Unit, onLogout: () -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp), Arrangement.spacedBy(16.dp)) {
        Eyebrow("Tu cuenta")
        Text(account.name.ifBlank { "Tu cuenta" }, style = MaterialTheme.typography.headlineMedium)
        Subtle(account.email)
        Subtle("Tu sesión queda guardada de forma segura en este teléfono. Valídala de nuevo si algo no se ve al día.")
        error?.let { ErrorNotice(it) }
        if (busy) BusyText("Procesando tu cuenta…")
        PrimaryAction("Validar sesión", onValidate, enabled = !busy)
        OutlineAction("Cerrar sesión", onLogout)
    }
}

/**
 * Home: NativeMissionHomeScreen, reloaded whenever MinutoLiveFeed brings a new call or daily verse,
 * with the verse card's actions: save the live daily verse and open the Bible.
 */
@Composable
fun MinutoLiveHomeScreen(api: MinutoApi, user: Account?, onPrayer: () -> Unit, onBible: () -> Unit, onAccount: () -> Unit, onReminders: () -> Unit) {
    val scope = rememberCoroutineScope()
    val feedback = remember { mutableStateOf<String?>(null) }
    key(MinutoLiveFeed.post, MinutoLiveFeed.daily) {
        NativeMissionHomeScreen(api, user, false, onPrayer, onAccount, onReminders) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MinutoLiveFeed.daily?.let { verse -> OutlinedButton({ scope.launch { saveVerse(api, verse, feedback) } }) { Text("Guardar versículo") } }
                OutlinedButton(onBible) { Text("Abrir la Biblia") }
            }
            feedback.value?.let { Text(it, color = Color(0xFF536177), fontSize = 12.sp) }
        }
    }
}

/**
 * Keeps MinutoLiveFeed current while enabled and the app is in front, in RedesignActivity's
 * rhythm: on resume it reads the call and the daily verse, then the call every 3 s and the verse
 * every tenth poll. Failed reads are skipped; leaving the front stops the loop.
 */
@Composable
fun MinutoLiveSync(api: MinutoApi, enabled: Boolean) {
    val owner = LocalLifecycleOwner.current
    var resumed by remember(owner) { mutableStateOf(owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, _ -> resumed = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) }
        owner.lifecycle.addObserver(observer)
        ObserverDisposable(owner, observer)
    }
    LaunchedEffect(api, enabled, resumed) {
        if (!enabled || !resumed) return@LaunchedEffect
        var polls = 0L
        while (true) {
            runCatching { api.currentPrayer() }.getOrNull()?.let(MinutoLiveFeed::acceptPost)
            if (polls % 10L == 0L) runCatching { api.bibleDaily() }.getOrNull()?.takeIf { it.optString("text").isNotBlank() }?.let {
                MinutoLiveFeed.acceptDaily(MinutoDailyLive(it.optString("book_code"), it.optString("book_name"), it.optInt("chapter"), it.optInt("verse"), it.optString("text")))
            }
            polls += 1
            delay(3_000)
        }
    }
}
