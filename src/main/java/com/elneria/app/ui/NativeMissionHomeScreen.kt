/*
 * Builds the home screen as a Compose UI: a header, a photo card for the current prayer mission, a
 * daily verse card and an account section. Two independent effects load the prayer and the verse
 * from the API. Each keeps its own loading, error and result state, which the cards read to choose
 * their text. Both effects are keyed on one shared retry counter, so either retry button reloads
 * both. Navigation is left to the caller through callbacks, and the composable never passes the
 * loaded prayer to them.
 */
package com.elneria.app.ui

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elneria.app.R
import com.elneria.app.data.Account
import com.elneria.app.data.MinutoApi
import com.elneria.app.data.PrayerPost
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONObject

/**
 * Here `user` is null when signed out, and `checking` marks a session check still in progress.
 * `verseActions` is an extra slot drawn at the bottom of the verse card in every verse state.
 */
@Composable
fun NativeMissionHomeScreen(
    api: MinutoApi, user: Account?, checking: Boolean, onPrayer: () -> Unit, onAccount: () -> Unit,
    onReminders: () -> Unit, verseActions: @Composable () -> Unit = {}
) {
    val ctx = LocalContext.current
    var prayer by remember { mutableStateOf<PrayerPost?>(null) }
    var prayerLoading by remember { mutableStateOf(true) }
    var prayerError by remember { mutableStateOf<String?>(null) }
    var verse by remember { mutableStateOf<JSONObject?>(null) }
    var verseLoading by remember { mutableStateOf(true) }
    var verseError by remember { mutableStateOf<String?>(null) }
    // Both effects are keyed on this counter. Incrementing it cancels any running load and
    // restarts both requests, even if only one of them failed.
    var retry by remember { mutableIntStateOf(0) }

    LaunchedEffect(retry) {
        // Resetting here clears a stale error and brings back the loading text before the new
        // request starts.
        prayerLoading = true; prayerError = null
        // Rethrowing CancellationException keeps a cancelled load, caused by a retry bump or by
        // leaving composition, from being shown as an error. Any other exception becomes the error
        // text, with a fallback when it has no message, and the prayer is set to null.
        prayer = try { api.currentPrayer() } catch (e: CancellationException) { throw e } catch (e: Exception) { prayerError = e.message ?: "No se pudo consultar el llamado vigente."; null }
        prayerLoading = false
    }
    // A second effect runs the verse request apart from the prayer request, so a failure or slow
    // reply in one does not hold back the other.
    LaunchedEffect(retry) {
        verseLoading = true; verseError = null
        verse = try { api.bibleDaily() } catch (e: CancellationException) { throw e } catch (e: Exception) { verseError = e.message ?: "No se pudo consultar el versículo del día."; null }
        verseLoading = false
    }

    Column(Modifier.fillMaxSize().background(Color(0xFFF7F9FC)).verticalScroll(rememberScrollState()).padding(horizontal = 15.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(R.mipmap.ic_launcher), "Colombia en un Minuto", Modifier.size(40.dp))
            Column(Modifier.weight(1f).padding(start = 9.dp)) {
                Text("Colombia en un Minuto", color = Color(0xFF122B47), fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                Text("UNIDOS EN ORACIÓN", color = Blue, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.3.sp)
            }
            IconButton(onReminders) { Icon(Icons.Default.NotificationsActive, "Recordatorios", tint = Color(0xFF102A47)) }
        }

        // The card has a fixed height. Clipping makes the cropped photo and the overlay follow the
        // rounded corners.
        Box(Modifier.fillMaxWidth().height(477.dp).clip(RoundedCornerShape(22.dp)), contentAlignment = Alignment.TopStart) {
            Image(painterResource(R.drawable.minuto_mision_nativa), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            // Darkening overlay so the white text stays readable over the photo
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0x9905162D), Color(0x00091630), Color(0xE6001027)))))
            Column(Modifier.fillMaxSize().padding(17.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("MISIÓN DEL DÍA", Modifier.weight(1f), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.5.sp)
                    // The share button appears only once a prayer has loaded. It opens a system
                    // chooser with plain text made of the title, the excerpt and the app name on
                    // separate lines.
                    prayer?.let { p -> IconButton({ ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, "${p.title}\n${p.excerpt}\nColombia en un Minuto") }, "Compartir misión")) }) { Icon(Icons.Default.Share, "Compartir", tint = Color.White) } }
                }
                // The elvis applies inside the else branch, so the order is: loading text, then
                // the prayer title, then "Sin conexión" if the load failed, then the neutral
                // fallback.
                Text(if (prayerLoading) "Consultando misión…" else prayer?.title ?: if (prayerError != null) "Sin conexión" else "Unidos por Colombia", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 33.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
                // This weighted spacer pushes the excerpt and the buttons to the bottom of the
                // card.
                Spacer(Modifier.weight(1f))
                // The order is: loading text, then the excerpt with a blank one swapped for a
                // default line, then the error message, then the "nothing published" text. For
                // example, with no prayer and the error "timeout", the text shows "timeout".
                Text(if (prayerLoading) "Consultando el llamado vigente en el servidor…" else prayer?.excerpt?.ifBlank { "Participemos unidos en oración." } ?: prayerError ?: "No hay un llamado a oración publicado en este momento.", color = Color.White, fontSize = 13.sp, lineHeight = 19.sp, maxLines = 5, overflow = TextOverflow.Ellipsis)
                // Shown only after a failed prayer load. It restarts the verse load as well.
                if (prayerError != null) OutlinedButton({ retry++ }) { Text("Reintentar") }
                // Disabled while loading and when no prayer exists. onPrayer itself gets no
                // arguments.
                Button(onPrayer, Modifier.fillMaxWidth().height(52.dp), enabled = !prayerLoading && prayer != null, shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0054AD), contentColor = Color.White)) {
                    Icon(Icons.Default.PlayArrow, null); Spacer(Modifier.width(8.dp)); Text("ENTRAR A LA ORACIÓN")
                }
            }
        }
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color.White).padding(17.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Text("VERSÍCULO DEL DÍA · RV1909", color = Blue, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.2.sp)
            // The verse card has three exclusive states: loading, error with retry, or content.
            // Content needs a non-blank "text"; otherwise the not-yet-published message shows. The
            // reference reads book_name chapter:verse, and optInt gives 0 for a missing number,
            // for example "Juan 0:0".
            if (verseLoading) Row(verticalAlignment = Alignment.CenterVertically) { CircularProgressIndicator(Modifier.size(17.dp), strokeWidth = 2.dp); Text("  Consultando versículo…", fontSize = 12.sp) }
            else if (verseError != null) { Text(verseError ?: "", color = Color(0xFF8A3140), fontSize = 12.sp); OutlinedButton({ retry++ }) { Text("Reintentar") } }
            else verse?.takeIf { it.optString("text").isNotBlank() }?.let { Text("“${it.optString("text")}”", color = Color(0xFF13263B), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp); Text("${it.optString("book_name")} ${it.optInt("chapter")}:${it.optInt("verse")}", color = Blue, fontSize = 11.sp, fontWeight = FontWeight.SemiBold) } ?: Text("El versículo del día aún no está publicado.", color = Color(0xFF536177), fontSize = 12.sp)
            // These actions are drawn after whichever verse branch was chosen, including loading
            // and error.
            verseActions()
        }
        Column(Modifier.padding(3.dp), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
            Text("TU ESPACIO", color = Blue, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.3.sp)
            // A session check in progress takes priority over the user value. A signed-in user
            // with a blank name is greeted as "tu cuenta".
            Text(if (checking) "Comprobando tu sesión…" else if (user == null) "Cada oración nos une" else "Bienvenido, ${user.name.ifBlank { "tu cuenta" }}", color = Color(0xFF13263B), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // This line ignores `checking`, so while the check runs it still follows whether
            // `user` is null.
            Text(if (user == null) "Ingresa para guardar tus oraciones y compromisos." else "Consulta tu cuenta y tus compromisos.", color = Color(0xFF58657B), fontSize = 13.sp)
            // The same callback is used whether the label offers sign-in or the account view.
            OutlinedButton(onAccount, Modifier.fillMaxWidth()) { Text(if (user == null) "Ingresar con Google" else "Ver mi cuenta") }
        }
        Spacer(Modifier.height(8.dp))
    }
}
