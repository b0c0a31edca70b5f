/*
 * Serializes a prayer session to a JSON string and parses it back, using the same seven keys in
 * both directions.
 */
package com.elneria.app.data

import org.json.JSONObject

data class PrayerSession(
    val id: String,
    val sessionToken: String,
    val slug: String,
    val title: String,
    val excerpt: String,
    val durationMinutes: Int,
    val endsAt: String,
) {
    /**
     * durationMinutes is written as a JSON number, so fromJson can read it back with getInt.
     */
    fun toJson(): String = JSONObject()
        .put("id", id)
        .put("sessionToken", sessionToken)
        .put("slug", slug)
        .put("title", title)
        .put("excerpt", excerpt)
        .put("durationMinutes", durationMinutes)
        .put("endsAt", endsAt)
        .toString()

    companion object {
        // Parsing throws a JSONException when a required key is missing or has the wrong type.
        // Only a missing excerpt is tolerated, and it becomes an empty string.
        fun fromJson(raw: String): PrayerSession {
            val json = JSONObject(raw)
            return PrayerSession(
                id = json.getString("id"),
                sessionToken = json.getString("sessionToken"),
                slug = json.getString("slug"),
                title = json.getString("title"),
                excerpt = json.optString("excerpt"),
                durationMinutes = json.getInt("durationMinutes"),
                endsAt = json.getString("endsAt"),
            )
        }
    }
}
