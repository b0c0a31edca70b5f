/*
 * Dispatches a Bible request by kind to the matching api call and reports the response through
 * bibleResult, tagged with the same kind and id. Favorite kinds must resolve an account before any
 * api call, and any exception becomes an error result built by errorMessage.
 */
package com.elneria.app

import org.json.JSONObject

internal suspend fun RedesignActivity.runBibleAction(kind: String, id: String, data: JSONObject) {
    try {
        // Favorites need an account: try the current session first, then ask the user to sign in
        if (kind in setOf("favorites", "addFavorite", "removeFavorite")) {
            if (account == null) account = api.me()
            if (account == null) {
                authenticate()
            }
            // If account is still null after authenticate, the favorite request ends with a
            // sign-in error and no api call is made.
            if (account == null) {
                return bibleResult(kind, id, error = "Inicia sesión para guardar tus versículos.")
            }
        }
        // Unknown kinds return without calling bibleResult, so that id gets no reply.
        val response = when (kind) {
            "versions" -> api.bibleVersions()
            "books" -> api.bibleBooks()
            "daily" -> api.bibleDaily()
            "chapter" -> api.bibleChapter(data.optString("book"), data.optInt("chapter"))
            "search" -> api.bibleSearch(data.optString("q"))
            "favorites" -> api.bibleFavorites()
            "addFavorite" -> api.bibleSave(data.optString("book"), data.optInt("chapter"), data.optInt("verse"))
            "removeFavorite" -> api.bibleRemove(data.optString("book"), data.optInt("chapter"), data.optInt("verse"))
            else -> return
        }
        bibleResult(kind, id, response)
    } catch (e: Exception) {
        bibleResult(kind, id, error = errorMessage(e))
    }
}
