/*
 * Click handler that binds one verse to the coroutine scope, the API and the shared error,
 * favorites, message and books states. It keeps no state of its own, so every invocation calls
 * toggleFavorite again with the same arguments.
 */
package com.elneria.app.ui

import androidx.compose.runtime.MutableState
import com.elneria.app.data.MinutoApi
import kotlinx.coroutines.CoroutineScope

internal class ToggleFavoriteAction(
    private val verse: BibleVerse,
    private val scope: CoroutineScope,
    private val api: MinutoApi,
    private val error: MutableState<String?>,
    private val favorites: MutableState<List<BibleVerse>>,
    private val message: MutableState<String?>,
    private val books: MutableState<List<BibleBook>>
) : () -> Unit {
    override fun invoke() {
        toggleFavorite(
            scope,
            api,
            error,
            favorites,
            message,
            books,
            verse
        )
    }
}
