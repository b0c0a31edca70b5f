package com.elneria.app

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.elneria.app.data.GoogleAuth
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric

/** The sign-in stand-in's account for the next sign-in: a fresh Gmail address unless one is given. */
fun stubAccount(email: String = "u${UUID.randomUUID().toString().take(8)}@gmail.com", name: String = "Ana Prueba"): String {
    System.setProperty("minuto.stubAccount.email", email)
    System.setProperty("minuto.stubAccount.name", name)
    return email
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, seconds: Long = 15) =
    waitUntil(seconds * 1000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/** An ID token from the sign-in stand-in, as GoogleAuth asks for it. */
fun stubIdToken(): String = runBlocking {
    GoogleAuth.requestIdToken(Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
}

/** Starts MainActivity against the shared stand-in server and signs in through the access screen. */
fun ComposeTestRule.launchSignedIn(server: StubServer = StubServer.shared): ActivityScenario<MainActivity> {
    server.use()
    stubAccount()
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    waitForText("Continuar con Google")
    onNodeWithText("Continuar con Google").performClick()
    waitForText("Inicio")
    return scenario
}
