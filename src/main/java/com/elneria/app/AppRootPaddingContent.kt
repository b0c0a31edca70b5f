/*
 * Renders the body of the app's main screen inside a scaffold's padding: a tricolor line on top,
 * then one screen chosen from the current page state. Navigation works by writing to the
 * MutableState handles the caller owns, so a callback that sets currentPage swaps the screen on
 * the next recomposition. Home, calendar and reminders start a prayer with the same three steps:
 * set or clear the preselected post, bump the launch token, then switch to the prayer page.
 * Reminder scheduling and cancelling go straight to PrayerReminders, and sign-in, access checks
 * and logout go to the appRoot helper functions.
 */
package com.elneria.app

import android.content.Context
import android.os.Build

import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.elneria.app.data.Account
import com.elneria.app.data.MinutoApi
import com.elneria.app.data.PrayerPost
import com.elneria.app.notifications.PrayerReminders
import com.elneria.app.ui.TricolorLine
import com.elneria.app.ui.MinutoLiveHomeScreen
import com.elneria.app.ui.NativeProfileScreen
import com.elneria.app.ui.NativeBibleScreen
import com.elneria.app.ui.NativeCalendarScreen
import com.elneria.app.ui.PrayerFlowScreen
import com.elneria.app.ui.RemindersScreen

import kotlinx.coroutines.CoroutineScope

/**
 * Holds only references to state that the caller owns; AppContent builds a new instance on every
 * call, so the object itself keeps nothing between recompositions.
 */
internal class AppRootPaddingContent(
    private val api: MinutoApi,
    private val scope: CoroutineScope,
    private val activity: ComponentActivity,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val currentPage: MutableState<Page>,
    private val user: MutableState<Account?>,
    private val launchPost: MutableState<PrayerPost?>,
    private val launchToken: MutableIntState,
    private val authBusy: MutableState<Boolean>,
    private val authError: MutableState<String?>,
    private val accessStage: MutableState<AccessStage>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
      // The scaffold padding is applied after fillMaxSize, so content fills the screen but stays
      // clear of the bars.
      Column(modifier = Modifier.fillMaxSize().padding(padding), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
          TricolorLine(modifier = Modifier.fillMaxWidth())
          // Reading currentPage.value here subscribes this composition to it, which is how every
          // navigation callback below takes effect.
          when (currentPage.value) {
              Page.HOME -> {
                  MinutoLiveHomeScreen(
                      api,
                      user.value,
                      {
                          // Clearing the post means the prayer flow opens with nothing
                          // preselected, unlike the reminders path.
                          launchPost.value = null
                          // Incrementing the token changes the key at the prayer page, so the flow
                          // starts fresh even if earlier prayer state is still remembered.
                          launchToken.intValue++
                          currentPage.value = Page.PRAY
                      },
                      { currentPage.value = Page.BIBLE },
                      { currentPage.value = Page.ACCOUNT },
                      { currentPage.value = Page.REMINDERS },
                  )
              }
              Page.BIBLE -> {
                  NativeBibleScreen(api)
              }
              Page.PRAY -> {
                  // A new key value restarts the prayer flow with fresh state.
                  key(launchToken.intValue) {
                      PrayerFlowScreen(
                          api,
                          user.value != null,
                          launchPost.value,
                          {
                              // Sign-in runs in the shared scope and reports through authBusy and
                              // authError.
                              appRootLogin(scope, authBusy, authError, activity, api, user, accessStage, currentPage)
                          },
                          { post, minutes, instant, serverCommitmentId ->
                              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PrayerReminders.permitted(context)) permissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                              PrayerReminders.create(context, post.slug, post.title, post.excerpt, minutes, instant, serverCommitmentId)
                          },
                      )
                  }
              }
              Page.CALENDAR -> {
                  // Keying on the account id resets the calendar's remembered state whenever the
                  // signed-in user changes, including on sign-out when the id becomes null.
                  key(user.value?.id) {
                      NativeCalendarScreen(
                          api,
                          {
                              launchPost.value = null
                              launchToken.intValue++
                              currentPage.value = Page.PRAY
                          },
                          { post, minutes, instant, commitmentId ->
                              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PrayerReminders.permitted(context)) permissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                              PrayerReminders.create(context, post.slug, post.title, post.excerpt, minutes, instant, commitmentId)
                          },
                          { commitmentId -> PrayerReminders.cancel(context, commitmentId) },
                      )
                  }
              }
              Page.REMINDERS -> {
                  RemindersScreen(
                      PrayerReminders.list(context),
                      { reminder ->
                          launchPost.value = PrayerPost(reminder.slug, reminder.title, reminder.excerpt, listOf(reminder.minutes, 1, 5, 10).distinct())
                          launchToken.intValue++
                          currentPage.value = Page.PRAY
                      },
                  )
              }
              Page.ACCOUNT -> {
                  // Copying to a local lets the null check smart-cast; with no account the page
                  // renders nothing below the line.
                  val account = user.value
                  if (account != null) {
                      NativeProfileScreen(
                          account,
                          authBusy.value,
                          authError.value,
                          {
                              // Access validation updates the same busy and error state the
                              // profile screen is showing.
                              appRootValidateAccess(scope, authBusy, authError, accessStage, api, user)
                          },
                          {
                              // Logout also receives the launch post, current page and access
                              // stage along with the auth state.
                              appRootLogout(scope, authBusy, api, activity, user, launchPost, currentPage, accessStage, authError)
                          },
                      )
                  }
              }
          }
      }
    }
}

/** AppRoot's page content: creates AppRootPaddingContent over AppRoot's state and calls it. */
@Composable
internal fun AppContent(api: MinutoApi, scope: CoroutineScope, activity: ComponentActivity, context: Context, notificationPermission: ManagedActivityResultLauncher<String, Boolean>, currentPage: MutableState<Page>, user: MutableState<Account?>, launchPost: MutableState<PrayerPost?>, launchToken: MutableIntState, authBusy: MutableState<Boolean>, authError: MutableState<String?>, accessStage: MutableState<AccessStage>, padding: PaddingValues) =
    AppRootPaddingContent(api, scope, activity, context, notificationPermission, currentPage, user, launchPost, launchToken, authBusy, authError, accessStage)(padding)
