/*
 * Shows MinutoPreferencesScreen over preferences state owned by the caller and saves each change
 * to the repository under styleKey before updating that state. PreferencesDialog builds the class
 * from its arguments and invokes it at once. The screen reads personalStyle and styleError, and
 * closing it clears stylesOpen.
 */
package com.elneria.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.elneria.app.ui.MinutoPreferencesRepository
import com.elneria.app.ui.MinutoPreferencesScreen
import com.elneria.app.ui.MinutoUserPreferences

private class AppRootStyleSheet(
    private val styleRepo: MinutoPreferencesRepository,
    private val styleKey: String,
    private val personalStyle: MutableState<MinutoUserPreferences>,
    private val styleError: MutableState<String?>,
    private val stylesOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // onChange is remembered per repository, key and preferences state, so recompositions with
        // those same three keep one lambda.
        MinutoPreferencesScreen(
            settings = personalStyle.value,
            onChange = remember(styleRepo, styleKey, personalStyle) {
                { next ->
                    try {
                        // Saving comes first, so if it throws, the shown preferences stay as they
                        // were and only the error text changes.
                        styleRepo.save(styleKey, next)
                        // The state takes next.normalized(), not next as passed in.
                        personalStyle.value = next.normalized()
                        styleError.value = null
                    } catch (_: Exception) {
                        styleError.value = "No se pudo guardar el cambio en este teléfono."
                    }
                }
            },
            errorMessage = styleError.value,
            onClose = remember { { stylesOpen.value = false } },
        )
    }
}

/** The preferences dialog's content: creates AppRootStyleSheet over AppRoot's state and calls it. */
@Composable
internal fun PreferencesDialog(repository: MinutoPreferencesRepository, ownerKey: String, preferences: MutableState<MinutoUserPreferences>, error: MutableState<String?>, open: MutableState<Boolean>) =
    AppRootStyleSheet(repository, ownerKey, preferences, error, open)()
