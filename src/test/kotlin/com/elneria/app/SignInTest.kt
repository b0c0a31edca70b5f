package com.elneria.app

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainActivity's access screen through the sign-in stand-in and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Starts MainActivity with no session and presses the Google button once it shows.
     */
    private fun accessScreen() {
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("Continuar con Google")
        rule.onNodeWithText("Continuar con Google").performClick()
    }

    @Test fun googleSignInShowsTheAppAndProfileSignOutReturnsToAccess() {
        rule.launchSignedIn()
        rule.onNodeWithText("Cuenta").performClick()
        rule.waitForText("Ana Prueba")
        rule.onNodeWithText("Cerrar sesión").performClick()
        rule.waitForText("Continuar con Google")
    }

    @Test fun nonGmailAccountShowsTheGmailMessageAndStaysOnAccess() {
        StubServer.shared.use()
        stubAccount("ana@empresa.co")
        accessScreen()
        rule.waitForText("El servidor acepta únicamente cuentas Gmail", substring = true)
        rule.onNodeWithText("Continuar con Google").assertExists()
    }

    @Test fun blankClientIdShowsTheConfigurationMessage() {
        StubServer.shared.use()
        // The client id property is made blank before launch, so sign-in stops at the
        // configuration message.
        System.setProperty("minuto.googleClientId", "")
        stubAccount()
        accessScreen()
        rule.waitForText("Falta configurar el cliente OAuth Web para esta compilación.")
    }
}
