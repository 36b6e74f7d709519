/*
 * Drives the main activity's UI by turning the view models' and the capture service's state flows
 * into Compose state and picking one screen from it. A saveable string route chooses between
 * today, the friends list and one friend. Onboarding takes over when there is no profile and
 * onboarding wasn't skipped, or when a captured account is waiting. Side effects run as keyed
 * LaunchedEffects through the top-level helpers: dropping the captured account once a profile
 * exists, opening a newly added friend, toasting and expiring messages, and loading a friend's
 * history. Each resume re-reads settings, then pushes and refreshes social data.
 */
package com.zenretro.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.text.format.DateFormat
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenretro.service.ReelServiceState
import com.zenretro.service.ReelWidgetProvider
import com.zenretro.sync.Friend
import com.zenretro.sync.Profile
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/** Root content of MainActivity: shows onboarding, the friends list, one friend, or today. */
internal class MainActivityContent(private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        val context = LocalContext.current
        val stats by activity.vm.stats.collectAsStateWithLifecycle()
        val lastEventAt by activity.vm.lastEventAt.collectAsStateWithLifecycle()
        val exportMessage by activity.vm.exportMessage.collectAsStateWithLifecycle()
        val profile by activity.social.profile.collectAsStateWithLifecycle()
        val friends by activity.social.friends.collectAsStateWithLifecycle()
        val histories by activity.social.history.collectAsStateWithLifecycle()
        val busy by activity.social.busy.collectAsStateWithLifecycle()
        val socialMessage by activity.social.message.collectAsStateWithLifecycle()
        val skippedOnboarding by activity.social.onboardingSkipped.collectAsStateWithLifecycle()
        val pendingInvite by activity.social.pendingInvite.collectAsStateWithLifecycle()
        val clipboardOffer by activity.social.clipboardOffer.collectAsStateWithLifecycle()
        val justAdded by activity.social.justAdded.collectAsStateWithLifecycle()
        val captured by ReelServiceState.captured.collectAsStateWithLifecycle()
        val capturing by ReelServiceState.capturing.collectAsStateWithLifecycle()
        // Tracking and the 24-hour flag are plain remembered values, not flows. They change only
        // when the resume effect below re-reads them, for example after the user comes back from
        // accessibility settings.
        var tracking by remember { mutableStateOf(trackingState(context)) }
        var is24h by remember { mutableStateOf(DateFormat.is24HourFormat(context)) }
        // Keyed on Unit, so the block runs on every resume for the composable's lifetime. The
        // empty onPauseOrDispose is needed because the builder must end with it.
        LifecycleResumeEffect(Unit) {
            tracking = trackingState(context)
            is24h = DateFormat.is24HourFormat(context)
            ReelWidgetProvider.refresh(context)
            activity.social.pushNow()
            activity.social.refresh()
            onPauseOrDispose { }
        }
        // rememberSaveable keeps the route across configuration changes and state restore. Friend
        // ids travel inside the string, so "friend:42" opens the friend whose id is "42".
        var screen by rememberSaveable { mutableStateOf("today") } // today | friends | friend:<id>
        val now = rememberNow()

        LaunchedEffect(profile) { profileSync(profile) }
        // Keyed on justAdded, so a new value cancels any wait still pending for the previous one.
        LaunchedEffect(justAdded) { justAddedSync(activity, justAdded) { screen = it } }
        // Keyed only on the message, so the profile passed in is the one current when the message
        // arrived, not a later one.
        LaunchedEffect(socialMessage) {
            messageEffect(context, activity, socialMessage, { screen = it }, profile)
        }

        // Without a profile, onboarding stays up unless it was skipped and no captured account is pending.
        val me = profile
        // Example: with no profile, skipped set and nothing captured, this is false and the today
        // screen shows. A capture arriving later turns onboarding back on even after a skip.
        val onboarding = me == null && (!skippedOnboarding || captured != null)
        if (onboarding) {
            // The order matters. A disabled service wins even when an account is already captured,
            // and a captured account wins over a capture still in progress.
            val connectStep = when {
                tracking != Tracking.On -> ConnectStep.EnableService
                captured != null -> ConnectStep.Confirm
                capturing -> ConnectStep.Waiting
                else -> ConnectStep.Explain
            }
            OnboardingScreen(
                step = connectStep,
                captured = captured,
                invitedCode = pendingInvite,
                busy = busy,
                message = socialMessage,
                onOpenAccessibility = {
                    activity.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                },
                onOpenInstagram = { activity.openInstagramProfile() },
                onConfirm = {
                    captured?.let { activity.social.connect(it) }
                },
                onRetry = {
                        ReelServiceState.consumeCaptured()
                        activity.openInstagramProfile()
                    },
                onSkip = {
                        ReelServiceState.disarmCapture()
                        ReelServiceState.consumeCaptured()
                        activity.social.skipOnboarding()
                    },
            )
        } else if (me != null && screen == "friends") {
            // Both routed branches need a profile. With the route at "friends" but no profile,
            // control falls through to the today screen.
            BackHandler { screen = "today" }
            FriendsScreen(
                profile = me,
                friends = friends,
                myCount = stats.count,
                now = now,
                busy = busy,
                message = socialMessage,
                onBack = { screen = "today" },
                onInvite = { activity.shareInvite(me.inviteCode) },
                onCopyCode = { activity.copyCode(me.inviteCode) },
                onRedeem = activity.social::redeem,
                onOpenFriend = { screen = "friend:${it.id}" },
            )
        } else if (me != null && screen.startsWith("friend:")) {
            val openFriendId = screen.removePrefix("friend:")
            // While the friends list is still null, find also gives null, so the route falls back
            // to the friends list just as it does for a removed friend.
            val openFriend = friends?.find { it.id == openFriendId }
            BackHandler { screen = "friends" }
            if (openFriend == null) {
                // The opened friend is no longer in the list.
                LaunchedEffect(Unit) { screen = "friends" }
            } else {
                // Re-run whenever this friend is opened or updated.
                LaunchedEffect(openFriend.id, openFriend.updatedAt) { friendSync(activity, openFriend) }
                FriendScreen(
                    friend = openFriend,
                    history = histories[openFriend.id],
                    now = now,
                    clock = Clock(is24h),
                    onBack = { screen = "friends" },
                    onRemove = { activity.social.remove(openFriend); screen = "friends" },
                )
            }
        } else TodayScreen(
            now = now,
            stats = stats,
            lastEventAtMs = lastEventAt,
            tracking = tracking,
            is24h = is24h,
            exportMessage = exportMessage,
            onSettingsClick = {
                activity.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            },
            onExport = activity.vm::export,
            onShowTodayWidget = { requestWidget(context) },
            extraActions = { TodayExtra(me, now, { screen = it }, activity, friends, stats) },
        )

        // An invite code found on the clipboard; the dialog stacks over whatever screen is showing.
        clipboardOffer?.let { offeredCode ->
            ClipboardInviteDialog(
                code = offeredCode,
                onAnswer = activity.social::answerClipboard,
            )
        }
    }
}

/** Once there is a profile, the captured account has served its purpose. */
internal fun profileSync(profile: Profile?) {
    // Runs for each non-null profile the flow emits, so any leftover captured account is dropped
    // as soon as a profile appears or changes.
    if (profile != null) ReelServiceState.consumeCaptured()
}

/** Opens the friend a redeem just added, once the refreshed list holds them. */
internal suspend fun justAddedSync(activity: MainActivity, added: Friend?, setScreen: (String) -> Unit) {
    if (added == null) return
    // Suspends until the friends flow emits a list holding the added id. A null list counts as
    // empty, so the wait goes on until a loaded list includes the friend.
    activity.social.friends.first { list -> list.orEmpty().any { it.id == added.id } }
    setScreen("friend:${added.id}")
    // Marked shown only after navigating. If the effect is cancelled during the wait, neither step
    // happens and the added friend stays pending.
    activity.social.addedShown()
}

/**
 * Shows the social message: onboarding shows it in place; with a profile the screens may not,
 * so it is also toasted. It is cleared after a while.
 */
internal suspend fun messageEffect(context: Context, activity: MainActivity, message: String?, setScreen: (String) -> Unit, profile: Profile?) {
    if (message == null) return
    // With no profile nothing is toasted, because the onboarding screen shows the message itself.
    if (profile != null) Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    // If the message changes within these 4 seconds, the keyed effect is cancelled and restarted.
    // So messageShown is reached only for a message that stayed unchanged for the full delay.
    delay(4_000)
    activity.social.messageShown()
}

/** Loads the opened friend's history. */
internal fun friendSync(activity: MainActivity, friend: Friend) = activity.social.loadHistory(friend.id)
