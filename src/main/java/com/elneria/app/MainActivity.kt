/*
 * Hosts the Compose UI and turns prayer-notification intents into a prayer to show. The launch
 * intent in onCreate and later ones in onNewIntent both go through parseNotification, which writes
 * the observed notifiedPrayer state that AppRoot receives.
 */
package com.elneria.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.elneria.app.data.PrayerPost
import com.elneria.app.notifications.PrayerReminders
import com.elneria.app.ui.MinutoTheme

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so assigning it recomposes content that reads it; null means no prayer came
     * in.
     */
    private var notifiedPrayer by mutableStateOf<PrayerPost?>(null)

    private fun parseNotification(intent: Intent?) {
        val slug = intent?.getStringExtra("prayer_slug")
        if (intent == null || slug.isNullOrBlank()) return
        val minutes = intent.getIntExtra("prayer_minutes", 1)
        // Tiers put the intent's minutes first, then drop repeats: minutes 5 gives [5, 1, 10], and
        // a missing extra defaults to 1, giving [1, 5, 10].
        notifiedPrayer = PrayerPost(
            slug = slug,
            title = intent.getStringExtra("prayer_title") ?: "Oración",
            excerpt = intent.getStringExtra("prayer_excerpt") ?: "",
            tiers = listOf(minutes, 1, 5, 10).distinct()
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.rgb(6, 24, 46)
        window.navigationBarColor = Color.rgb(6, 24, 46)
        window.decorView.systemUiVisibility = 0
        PrayerReminders.ensureChannel(this)
        parseNotification(intent)
        setContent {
            MinutoTheme {
                AppRoot(this, notifiedPrayer)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later getIntent calls see this one.
        setIntent(intent)
        parseNotification(intent)
    }
}
