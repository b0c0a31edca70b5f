/*
 * Wraps a JSON HTTP backend for Bible reading, verse favorites, Google sign-in and timed prayer
 * sessions and reminders. Every public call except loginGoogle and logout goes through request,
 * which moves the work onto the IO dispatcher and, for authenticated calls, adds the stored access
 * token. If that call gets a 401, request refreshes the tokens once and retries. Tokens and the
 * active prayer session are kept in the shared SecretStore under "access", "refresh" and
 * "activePrayer". Any non-2xx reply becomes an ApiException carrying the server message, the HTTP
 * status and the code.
 */
package com.elneria.app.data

import android.text.Html
import com.elneria.app.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MinutoApi(private val store: SecretStore) {
    private val base: String = BuildConfig.API_BASE.trimEnd('/')

    private fun json(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply {
        pairs.forEach { put(it.first, it.second) }
    }

    /**
     * Blocking network call. Callers must run it off the main thread, which request, loginGoogle
     * and logout do by switching to Dispatchers.IO.
     */
    private fun requestSync(path: String, method: String = "GET", body: JSONObject? = null, token: String? = null): JSONObject {
        val connection = URL(base + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 12_000
        connection.readTimeout = 20_000
        connection.setRequestProperty("Accept", "application/json")
        // Caching is turned off only for GET, so repeated reads such as the favorites list reflect
        // the server's current state.
        if (method == "GET") {
            connection.useCaches = false
            connection.setRequestProperty("Cache-Control", "no-cache, no-store")
            connection.setRequestProperty("Pragma", "no-cache")
        }
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) connection.doOutput = true
        if (body != null) connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        try {
            body?.let { connection.outputStream.use { output -> output.write(it.toString().toByteArray()) } }
            // Reading responseCode sends the request and waits for the reply. Timeouts or I/O
            // failures surface here as exceptions, not as ApiException.
            val status = connection.responseCode
            // errorStream can be null. In that case raw becomes "", parsing fails and payload
            // falls back to an empty object.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // A non-JSON body is treated as an empty object
            val payload = runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
            if (status !in 200..299) {
                // optString returns "" for a missing field, so a body without "message" gets the
                // generic text with the status, and code may be "".
                throw ApiException(payload.optString("message").ifBlank { "Error del servidor ($status)." }, status, payload.optString("code"))
            }
            return payload
        } finally {
            // Runs on both success and throw, so the connection is always released.
            connection.disconnect()
        }
    }

    private suspend fun request(path: String, method: String = "GET", body: JSONObject? = null, auth: Boolean = false): JSONObject = withContext(Dispatchers.IO) {
        val token = if (auth) store.get("access") else null
        try {
            requestSync(path, method, body, token)
        } catch (error: ApiException) {
            // On an expired access token, refresh once and retry with the new token
            if (error.status != 401 || !auth || !refreshInternal()) throw error
            // The retry reads "access" again because refreshInternal has just rewritten it through
            // saveAuth. A second 401 is not retried and propagates.
            requestSync(path, method, body, store.get("access"))
        }
    }

    /**
     * Both tokens must be present in the payload. getJSONObject and getString throw JSONException
     * when a field is missing.
     */
    private fun saveAuth(payload: JSONObject): Account {
        val session = payload.getJSONObject("session")
        store.put("access", session.getString("accessToken"))
        store.put("refresh", session.getString("refreshToken"))
        return parseAccount(payload.getJSONObject("user"))
    }

    private fun parseAccount(user: JSONObject) = Account(user.getString("id"), user.optString("email"), user.optString("display_name"))

    /**
     * Calls requestSync directly, without auth, so a failed refresh cannot trigger another
     * refresh. Returns false when no refresh token is stored.
     */
    private fun refreshInternal(): Boolean {
        val refresh = store.get("refresh") ?: return false
        return try {
            saveAuth(requestSync("/v1/auth/mobile/refresh", "POST", json("refreshToken" to refresh)))
            true
        } catch (error: ApiException) {
            // Only 400, 401 and 403 count as a rejected refresh token, which clears the stored
            // tokens. Any other status, for example 500, propagates to the caller in place of the
            // original 401.
            if (error.status !in listOf(400, 401, 403)) throw error
            store.clearTokens()
            false
        }
    }

    suspend fun bibleBooks(): JSONObject = request("/v1/bible/books")

    suspend fun bibleVersions(): JSONObject = request("/v1/bible/versions")

    suspend fun bibleDaily(): JSONObject = request("/v1/bible/daily?version=RV1909")

    suspend fun bibleChapter(book: String, chapter: Int): JSONObject {
        // The book must be an optional digit 1–3 followed by 2–3 uppercase letters, so "GEN" and
        // "1CO" pass and "gen" fails. A failed require throws IllegalArgumentException before any
        // network traffic.
        require(book.matches(Regex("[1-3]?[A-Z]{2,3}")) && chapter in 1..150)
        return request("/v1/bible/books/$book/chapters/$chapter?version=RV1909")
    }

    suspend fun bibleSearch(q: String): JSONObject {
        require(q.length in 2..80)
        // The query is URL-encoded, so spaces and accents are safe in the query string.
        return request("/v1/bible/search?version=RV1909&limit=40&q=" + URLEncoder.encode(q, "UTF-8"))
    }

    suspend fun bibleFavorites(): JSONObject = request("/v1/bible/favorites", auth = true)

    /**
     * The same checks as bibleChapter are applied, plus verse 1–180.
     */
    suspend fun bibleSave(book: String, chapter: Int, verse: Int): JSONObject {
        require(book.matches(Regex("[1-3]?[A-Z]{2,3}")) && chapter in 1..150 && verse in 1..180)
        return request("/v1/bible/favorites", "POST", json("version" to "RV1909", "book" to book, "chapter" to chapter, "verse" to verse), auth = true)
    }

    suspend fun bibleRemove(book: String, chapter: Int, verse: Int): JSONObject {
        require(book.matches(Regex("[1-3]?[A-Z]{2,3}")) && chapter in 1..150 && verse in 1..180)
        return request("/v1/bible/favorites/$book/$chapter/$verse?version=RV1909", "DELETE", auth = true)
    }

    /**
     * Uses requestSync without a token, since no session exists yet. On success, saveAuth stores
     * the new tokens.
     */
    suspend fun loginGoogle(idToken: String): Account = withContext(Dispatchers.IO) {
        saveAuth(requestSync("/v1/auth/mobile/google", "POST", json("credential" to idToken)))
    }

    suspend fun me(): Account? = withContext(Dispatchers.IO) {
        // Returns null without any network call when no access token is stored. A 401 that
        // survives the refresh retry also yields null.
        if (store.get("access") == null) return@withContext null
        try { parseAccount(request("/v1/auth/mobile/me", auth = true).getJSONObject("user")) } catch (error: ApiException) {
            if (error.status == 401) null else throw error
        }
    }

    /**
     * Best effort: every exception is swallowed and the tokens are cleared in finally, so local
     * sign-out happens even offline.
     */
    suspend fun logout() = withContext(Dispatchers.IO) {
        val access = store.get("access")
        val refresh = store.get("refresh")
        try {
            if (access != null || refresh != null)
                // Putting a null value with org.json removes that key, so a missing token is
                // simply left out of the body.
                requestSync("/v1/auth/mobile/logout", "POST", json("accessToken" to access, "refreshToken" to refresh))
        } catch (_: Exception) {} finally { store.clearTokens() }
    }

    suspend fun currentPrayer(): PrayerPost? = try {
        val post = request("/v1/prayer-call/current").getJSONObject("post")
        // optInt returns 0 for a non-numeric entry. Example: [5, "x", 5, 15] gives [5, 0, 5, 15],
        // and after the filter and distinct below, [5].
        val durations = post.optJSONArray("duration_options")?.let { array -> (0 until array.length()).map { array.optInt(it) } } ?: emptyList()
        // The image falls back to cover_image_url and the timestamp to published_at when the first
        // field is blank. body_html is reduced to trimmed plain text.
        PrayerPost(
            post.getString("slug"),
            post.optString("title", "Llamado a oración"),
            post.optString("excerpt", ""),
            durations.filter { it in listOf(1, 5, 10) }.distinct(),
            post.optString("image_url").ifBlank { post.optString("cover_image_url") },
            post.optString("updated_at").ifBlank { post.optString("published_at") },
            Html.fromHtml(post.optString("body_html", ""), Html.FROM_HTML_MODE_COMPACT).toString().trim(),
        )
    } catch (error: ApiException) {
        // Only this exact 404 code means there is no current prayer call. Any other 404 is
        // rethrown.
        if (error.status == 404 && error.code == "NO_CURRENT_PRAYER_CALL") null else throw error
    }

    /**
     * Values from the server's post are preferred, with the passed post as fallback. The session
     * is saved under "activePrayer" so savedActivePrayer can restore it later.
     */
    suspend fun start(post: PrayerPost, minutes: Int): PrayerSession {
        require(minutes in listOf(1, 5, 10))
        val payload = request("/v1/prayer-sessions/start", "POST", json("postSlug" to post.slug, "durationMinutes" to minutes), auth = true)
        val session = payload.getJSONObject("session")
        val postPayload = payload.optJSONObject("post")
        return PrayerSession(
            session.getString("id"),
            payload.getString("sessionToken"),
            postPayload?.optString("slug", post.slug) ?: post.slug,
            postPayload?.optString("title", post.title) ?: post.title,
            postPayload?.optString("excerpt", post.excerpt) ?: post.excerpt,
            session.optInt("durationMinutes", minutes),
            session.getString("endsAt"),
        ).also { store.put("activePrayer", it.toJson()) }
    }

    /**
     * Unreadable stored data yields null instead of crashing.
     */
    fun savedActivePrayer(): PrayerSession? = try {
        store.get("activePrayer")?.let(PrayerSession::fromJson)
    } catch (_: Exception) {
        null
    }

    fun clearActivePrayer() {
        store.put("activePrayer", null)
    }

    suspend fun status(prayer: PrayerSession): JSONObject =
        request("/v1/prayer-sessions/${prayer.id}/status", "POST", json("sessionToken" to prayer.sessionToken), auth = true)

    // Returns 0 once completed, otherwise the seconds the server says are still remaining
    suspend fun complete(prayer: PrayerSession): Int = try {
        request("/v1/prayer-sessions/${prayer.id}/complete", "POST", json("sessionToken" to prayer.sessionToken), auth = true)
        clearActivePrayer()
        0
    } catch (error: ApiException) {
        // The server refuses an early completion with this 409 code. The session status is then
        // fetched, and 2 seconds is assumed if it lacks secondsRemaining. The saved active prayer
        // is cleared only on success, at the line above.
        if (error.status == 409 && error.code == "PRAYER_IN_PROGRESS")
            status(prayer).optJSONObject("session")?.optInt("secondsRemaining", 2) ?: 2
        else throw error
    }

    suspend fun prayerCalendar(month: String): JSONObject {
        // Accepts four digits, a hyphen and a month from 01 to 12, so month "13" is rejected.
        require(month.matches(Regex("\\d{4}-(0[1-9]|1[0-2])")))
        return request("/v1/prayer-calendar?month=$month", auth = true)
    }

    suspend fun cancelReminder(id: String): JSONObject {
        // 36 hex-or-hyphen characters, the length of a textual UUID.
        require(id.matches(Regex("[0-9a-fA-F-]{36}")))
        return request("/v1/prayer-calendar/commitments/$id", "DELETE", auth = true)
    }

    suspend fun scheduleBatch(post: PrayerPost, minutes: Int, dates: List<Instant>): JSONObject {
        require(minutes in listOf(1, 5, 10) && dates.size in 2..31)
        // Dates must be strictly increasing, so duplicates are rejected. [t, t] fails because t is
        // not before t.
        require(dates.zipWithNext().all { (first, second) -> first.isBefore(second) })
        // Instant.toString produces ISO-8601 in UTC, and timeZone below carries the device zone.
        val values = JSONArray(); dates.forEach { values.put(it.toString()) }
        // The body is built once, so a 401 retry inside request resends the same clientRequestId.
        return request("/v1/prayer-commitments/schedule-batch", "POST", json(
            "postSlug" to post.slug,
            "durationMinutes" to minutes,
            "timeZone" to TimeZone.getDefault().id,
            "clientRequestId" to UUID.randomUUID().toString(),
            "scheduledFor" to values,
        ), auth = true)
    }

    /**
     * This is the single-date form of scheduleBatch, with no ordering or count check.
     */
    suspend fun schedule(post: PrayerPost, minutes: Int, date: Instant): JSONObject {
        require(minutes in listOf(1, 5, 10))
        return request("/v1/prayer-commitments/schedule", "POST", json(
            "postSlug" to post.slug,
            "durationMinutes" to minutes,
            "scheduledFor" to date.toString(),
            "timeZone" to TimeZone.getDefault().id,
            "clientRequestId" to UUID.randomUUID().toString(),
        ), auth = true)
    }
}
