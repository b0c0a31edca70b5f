/*
 * Calls MinutoApi as the app does, against the Python server that StubServer starts, with one
 * SecretStore the tests read from and write to between calls. connect or signIn comes first in
 * each test, because a MinutoApi takes its base URL from the system properties at construction.
 * Setting the properties later changes nothing until a new MinutoApi is made. Most tests share one
 * server. Tests that rewrite its data or need a short token lifetime start their own, so the other
 * tests are not disturbed. failure turns an expected ApiException into a value whose status, code
 * and message can be asserted.
 */
package com.elneria.app.data

import androidx.test.core.app.ApplicationProvider
import com.elneria.app.StubServer
import com.elneria.app.stubAccount
import com.elneria.app.stubIdToken
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MinutoApi as the app calls it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class MinutoApiTest {
    /**
     * Assertions on the keys "access", "refresh" and "activePrayer" read what MinutoApi wrote to
     * this store.
     */
    private val store = SecretStore(ApplicationProvider.getApplicationContext())
    private lateinit var api: MinutoApi

    /** The api reads its base when it is made, as the app's screens make it. */
    private fun connect(server: StubServer = StubServer.shared) { server.use(); api = MinutoApi(store) }

    /**
     * Calls connect before stubAccount and loginGoogle, so the login reaches the chosen server.
     * The returned Account is what later me() calls are compared against.
     */
    private fun signIn(server: StubServer = StubServer.shared): Account = runBlocking {
        connect(server)
        stubAccount()
        api.loginGoogle(stubIdToken())
    }

    /**
     * If the block returns normally, fail throws an AssertionError. That is not an ApiException,
     * so it escapes the catch and fails the test. The trailing throw only gives the try branch the
     * type Nothing, so the whole expression types as ApiException.
     */
    private fun failure(block: suspend () -> Unit): ApiException = try {
        runBlocking { block() }; fail("no ApiException"); throw AssertionError()
    } catch (error: ApiException) { error }

    /**
     * After logout, me() is expected to give null rather than throw, and the stored access token
     * must be gone.
     */
    @Test fun signInMeAndLogout() = runBlocking {
        val account = signIn()
        assertEquals("Ana Prueba", account.name)
        assertEquals(account, api.me())
        api.logout()
        assertNull(store.get("access"))
        assertNull(api.me())
    }

    /**
     * The 403 status and a message that mentions Gmail must both reach the caller through the
     * ApiException.
     */
    @Test fun nonGmailAccountIsRefusedWithGmailMessage() {
        connect()
        stubAccount("ana@example.org")
        val error = failure { api.loginGoogle(stubIdToken()) }
        assertEquals(403, error.status)
        assertTrue(error.message!!.contains("Gmail"))
    }

    /**
     * The server's token lifetime is 1, so the access token is stale after the 1500 ms sleep. The
     * first me() must still return the account and leave a different access token stored. After a
     * refresh token the server won't accept is planted, the next me() gives null and both tokens
     * are cleared. The unrelated activePrayer key keeps its value.
     */
    @Test fun expiredAccessIsRefreshedOnceThenARefusedRefreshSignsOut() = runBlocking {
        val server = StubServer("--token-ttl", "1")
        val account = signIn(server)
        val access = store.get("access")
        Thread.sleep(1500)
        assertEquals(account, api.me())
        assertNotEquals(access, store.get("access"))
        store.put("refresh", "rt_revoked")
        store.put("activePrayer", "{}")
        Thread.sleep(1500)
        assertNull(api.me())
        assertNull(store.get("access"))
        assertNull(store.get("refresh"))
        assertEquals("{}", store.get("activePrayer"))
    }

    /**
     * Uses its own server because it rewrites the data file, which would affect the other tests.
     */
    @Test fun currentCallAndNone() = runBlocking {
        val server = StubServer()
        connect(server)
        val post = api.currentPrayer()!!
        assertEquals(listOf(1, 5, 10), post.durations)
        assertTrue(post.body.isNotBlank() && !post.body.contains("<"))
        // Turning published into draft leaves no current prayer, so currentPrayer() returns null
        // instead of throwing.
        server.editData { it.replace("\"status\": \"published\"", "\"status\": \"draft\"") }
        assertNull(api.currentPrayer())
        // A base path the server doesn't serve must surface as an ApiException with code
        // NOT_FOUND.
        System.setProperty("minuto.apiBase", server.base + "/nada")
        api = MinutoApi(store)
        assertEquals("NOT_FOUND", failure { api.currentPrayer() }.code)
    }

    @Test fun sessionCompletesOnlyWhenItsTimeIsUp() = runBlocking {
        signIn()
        val session = api.start(api.currentPrayer()!!, 1)
        assertEquals(session, api.savedActivePrayer())
        // With the shared server's two-second minute, a one-minute session ends about two seconds
        // after start. An early complete() returns 1 or 2 and keeps the session saved.
        assertTrue(api.complete(session) in 1..2)
        assertEquals(session, api.savedActivePrayer())
        // Sleeps until 200 ms past endsAt, so the server sees the time as up. Only then does
        // complete() return 0 and clear the saved session.
        Thread.sleep(Instant.parse(session.endsAt).toEpochMilli() - System.currentTimeMillis() + 200)
        assertEquals(0, api.complete(session))
        assertNull(api.savedActivePrayer())
        val month = YearMonth.now(ZoneOffset.UTC).toString()
        assertEquals(1, api.prayerCalendar(month).getJSONObject("stats").getInt("completed"))
    }

    @Test fun scheduleOneAndABatchThenCancel() = runBlocking {
        signIn()
        val post = api.currentPrayer()!!
        val first = Instant.now().plusSeconds(86_400)
        // The first time is a day ahead, so it is a valid future time. Its commitment id is then
        // looked up in the month's upcoming list.
        val one = api.schedule(post, 5, first).getJSONObject("commitment").getString("id")
        val batch = api.scheduleBatch(post, 1, listOf(first.plusSeconds(3600), first.plusSeconds(7200)))
        assertEquals(2, batch.getInt("count"))
        val month = YearMonth.from(first.atZone(ZoneOffset.UTC)).toString()
        suspend fun upcoming() = api.prayerCalendar(month).getJSONArray("upcoming").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } }
        assertTrue(upcoming().contains(one))
        api.cancelReminder(one)
        // After cancelling the single commitment, only the two batch entries remain.
        assertTrue(!upcoming().contains(one) && upcoming().size == 2)
        assertEquals("INVALID_SCHEDULE", failure { api.schedule(post, 5, Instant.now().minusSeconds(60)) }.code)
    }

    @Test fun bibleReadingSearchAndFavorites() = runBlocking {
        signIn()
        assertTrue(api.bibleBooks().getJSONArray("books").length() > 0)
        assertTrue(api.bibleDaily().getString("text").isNotBlank())
        // getJSONObject(15) must be verse 16, so the chapter's verses must be listed in order from
        // verse 1.
        assertEquals(16, api.bibleChapter("JHN", 3).getJSONArray("verses").getJSONObject(15).getInt("verse"))
        assertTrue(api.bibleSearch("corazon").getJSONArray("results").length() > 0)
        // Save and remove both return the whole favorites list, hence the counts 1 and then 0.
        assertEquals(1, api.bibleSave("JHN", 3, 16).getJSONArray("favorites").length())
        assertEquals(1, api.bibleFavorites().getJSONArray("favorites").length())
        assertEquals(0, api.bibleRemove("JHN", 3, 16).getJSONArray("favorites").length())
        assertEquals(404, failure { api.bibleChapter("JHN", 99) }.status)
    }

    @Test fun nonJsonErrorBodyGivesTheStatusMessage() {
        // Port 0 lets the system pick a free port, which is read back from http.address. Every
        // path answers 502 with an HTML body.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange ->
            val body = "<html>bad gateway</html>".toByteArray()
            exchange.sendResponseHeaders(502, body.size.toLong()); exchange.responseBody.use { it.write(body) }
        }
        http.start()
        try {
            System.setProperty("minuto.apiBase", "http://127.0.0.1:${http.address.port}")
            api = MinutoApi(store)
            val error = failure { api.bibleBooks() }
            // Because the body is not JSON, the message is a generic one built from the status
            // number.
            assertEquals("Error del servidor (502).", error.message)
            assertEquals("", error.code)
        } finally { http.stop(0) }
    }
}
