/*
 * Draws the Brainrot onboarding and friends UI: the first-run flow that captures the user's
 * Instagram username, the friends card, the friends screen with its code, redeem field and
 * leaderboard, one friend's detail page, and a dialog for an invite found on the clipboard. Every
 * screen is stateless apart from the redeem field's text and the remove-confirmation flag, so the
 * caller passes in the data, a `now` timestamp and callbacks. All rankings go through
 * `leaderboard`, which merges the friends with the user's own count into `Entry` rows sorted by
 * reels, and `LeaderRow` draws each one. A row or stage card shows the pulsing live dot when its
 * update time is less than `LIVE_MS` before `now`. Colours come from `LocalPalette`.
 */
package com.zenretro.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenretro.model.IgAccount
import com.zenretro.service.BrainRot
import com.zenretro.sync.DayTotal
import com.zenretro.sync.Friend
import com.zenretro.sync.Profile
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * How recently a friend must have pushed numbers to count as scrolling right now: two minutes.
 */
private const val LIVE_MS = 120_000L

// Tabular (fixed-width) digits, so numbers line up.
internal val tnum = TextStyle(fontFeatureSettings = "tnum")

/**
 * Formats a date as abbreviated weekday, day of month and abbreviated month, in the default
 * locale; both the Today card subtitle and the history rows use it.
 */
internal val dayFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE, d MMM")

// ---------------------------------------------------------------- onboarding

/**
 * First run: walks the user through connecting their Instagram username,
 * which is captured through the accessibility service.
 */
@Composable
fun OnboardingScreen(
    step: ConnectStep,
    captured: IgAccount?,
    invitedCode: String?,
    busy: Boolean,
    message: String?,
    onOpenAccessibility: () -> Unit,
    onOpenInstagram: () -> Unit,
    onConfirm: () -> Unit,
    onRetry: () -> Unit,
    onSkip: () -> Unit,
) {
    // `p` is the palette read once here; every text and button colour below comes from it.
    val p = LocalPalette.current
    // Edge-to-edge layout: the system bar insets are added to the fixed 40dp top and 24dp bottom
    // padding, so content clears the status bar and the gesture or nav bar.
    val statusBars = WindowInsets.systemBars.asPaddingValues()

    // Clears the system bars itself so the "Not now" link stays above the nav bar.
    Column(
        Modifier.fillMaxSize().background(p.background)
            .padding(start = 24.dp, top = 40.dp + statusBars.calculateTopPadding(), end = 24.dp,
                bottom = 24.dp + statusBars.calculateBottomPadding()),
    ) {
        // An invite only adds the accent label; both branches show the same sprite, index 1 at the
        // Confirm step and 0 at every other step.
        if (invitedCode != null) {
            Image(painterResource(BrainRot.sprite(if (step == ConnectStep.Confirm) 1 else 0)),
                null, Modifier.size(96.dp, 80.dp))
            Spacer(Modifier.height(20.dp))
            Text("A friend invited you. Connect to accept.", color = p.accent, style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.height(8.dp))
        } else {
            Image(painterResource(BrainRot.sprite(if (step == ConnectStep.Confirm) 1 else 0)),
                null, Modifier.size(96.dp, 80.dp))
            Spacer(Modifier.height(20.dp))
        }

        // Only Confirm gets its own title; Explain, EnableService and Waiting all share the
        // connect headline.
        Text(when (step) {
            ConnectStep.Confirm -> "Is this you?"
            else -> "Connect your Instagram"
        }, color = p.textPrimary, style = TextStyle(fontSize = 32.sp, fontWeight = FontWeight.SemiBold, lineHeight = 36.sp))
        Spacer(Modifier.height(12.dp))

        // The step decides the body. The caller moves between steps, and this composable only
        // reports taps through the callbacks.
        when (step) {
            ConnectStep.Explain -> {
                Body("So friends can find you and see how rotten your brain is, Brainrot needs your Instagram username.")
                Spacer(Modifier.height(16.dp))
                Bullet("It reads your username and name off your own profile screen, once.")
                Bullet("Your friends see your username, name, and how many reels you watched each day, and nothing else.")
                Bullet("No Instagram login, no password, and nothing is posted.")
                Spacer(Modifier.height(24.dp))
                Primary("Open my Instagram profile", onOpenInstagram)
            }

            ConnectStep.EnableService -> {
                Body("Brainrot reads your username off your own Instagram profile, so it needs its accessibility service on first. It's the same one that counts your reels.")
                Spacer(Modifier.height(24.dp))
                Primary("Open Accessibility settings", onOpenAccessibility)
            }

            ConnectStep.Waiting -> {
                Body("In Instagram, tap the Profile tab (your picture, bottom right). Brainrot reads it and comes back here.")
                Spacer(Modifier.height(24.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = p.accent, strokeWidth = 2.dp)
                    Spacer(Modifier.width(12.dp))
                    Text("Waiting for your profile…", color = p.textSecondary)
                }
                Spacer(Modifier.height(16.dp))
                OutlinedButton(onClick = onOpenInstagram) { Text("Open Instagram again", color = p.textPrimary) }
            }

            // Confirm shows the captured account in a card and asks the user to accept it or
            // capture it again.
            ConnectStep.Confirm -> {
                // At the Confirm step the caller must pass a non-null `captured`, or `!!` throws
                // and the screen crashes.
                val a = captured!!
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(p.card).padding(18.dp),
                ) {
                    Text("@${a.username}", style = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.SemiBold), color = p.textPrimary)
                    // The full name is optional; when it is null only the handle is shown.
                    a.fullName?.let { Text(it, style = MaterialTheme.typography.bodyLarge, color = p.textSecondary) }
                }
                Spacer(Modifier.height(24.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // While `busy`, both buttons are disabled and the label changes, so a second
                    // confirm or a retry cannot start during a connect.
                    Primary(if (busy) "Connecting…" else "That's me", onConfirm, enabled = !busy)
                    Spacer(Modifier.width(12.dp))
                    TextButton(onClick = onRetry, enabled = !busy) {
                        Text("Try again", color = p.textSecondary)
                    }
                }
            }
        }

        // An optional status or error message from the caller, shown under whichever step is
        // active.
        if (message != null) {
            Spacer(Modifier.height(16.dp))
            Text(message, color = p.accent, style = MaterialTheme.typography.bodyMedium)
        }

        // The weighted spacer takes up all leftover height, which pins the skip link to the bottom
        // of the screen.
        Spacer(Modifier.weight(1f))
        TextButton(onClick = onSkip, modifier = Modifier.align(Alignment.CenterHorizontally)) {
            Text("Not now. Just count my reels.", color = p.textMuted)
        }
    }
}

/**
 * Home-screen friends summary. With no profile it shows a connect prompt and returns early.
 * Otherwise the whole card opens the friends screen, and a null friends list is treated like an
 * empty one in both the subtitle and the preview.
 */
@Composable
fun FriendsCard(
    profile: Profile?,
    friends: List<Friend>?,
    myCount: Int,
    now: Long,
    onOpen: () -> Unit,
    onConnect: () -> Unit,
) {
    val p = LocalPalette.current
    if (profile == null) {
        Panel("Friends", "Compare brains with your friends") {
            Text(
                "Connect your Instagram to get an invite link. Friends see each other's daily reel counts, live.",
                style = MaterialTheme.typography.bodyMedium, color = p.textSecondary,
            )
            Spacer(Modifier.height(14.dp))
            Primary("Connect Instagram", onConnect)
        }
        return
    }
    // Today's date in the system default zone, read again on each recomposition; `reelsOn` uses it
    // to choose each friend's count.
    val today = LocalDate.now()
    Column(
        Modifier.clip(RoundedCornerShape(22.dp)).clickable(onClick = onOpen),
    ) {
        Panel("Friends", if (friends.isNullOrEmpty()) "No friends yet. Tap to invite someone." else "Today, live") {
            // Compact preview: only the top four rows of today's leaderboard.
            val rows = leaderboard(profile, friends ?: emptyList(), myCount, today).take(4)
            // The preview always includes the user's own row, so with three friends it shows four
            // rows. Spacers go only between rows, not after the last one.
            rows.forEachIndexed { i, e ->
                LeaderRow(rank = i + 1, e = e, now = now, compact = true)
                if (i != rows.lastIndex) Spacer(Modifier.height(10.dp))
            }
            Spacer(Modifier.height(12.dp))
            Text("See all and invite →", style = MaterialTheme.typography.labelLarge, color = p.accent)
        }
    }
}

/**
 * Builds the ranked rows. Friends come first and the user's `Entry` is added last, with a null id,
 * "You" as its name and no update time. `sortedByDescending` is stable, so on a tie a friend ranks
 * above the user: friend 12 and user 12 give the friend rank 1 and the user rank 2.
 */
private fun leaderboard(me: Profile, friends: List<Friend>, myCount: Int, today: LocalDate): List<Entry> {
    val rows = friends.map { Entry(it.id, it.username, it.fullName, it.reelsOn(today), it.updatedAt?.toEpochMilli()) } +
        Entry(null, me.username, "You", myCount, null)
    return rows.sortedByDescending { it.reels }
}

/** One leaderboard row. */
@Composable
private fun LeaderRow(rank: Int, e: Entry, now: Long, compact: Boolean, onClick: (() -> Unit)? = null) {
    // `p` is the current palette, used for every colour in the row.
    val p = LocalPalette.current
    // A row is live when its update time is under two minutes before `now`. For example, 90_000 ms
    // ago gives 90_000 < 120_000, so it is live; exactly 120_000 ms ago is not. The user's row has
    // no timestamp and never shows the dot.
    val live = e.updatedAt?.let { now - it < LIVE_MS } ?: false
    // Clipping comes before `clickable`, so the press ripple has rounded corners. Rows without
    // `onClick`, such as the compact preview and the user's own row, get no click handling.
    val clickable = if (onClick != null) Modifier.clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick) else Modifier
    Row(
        modifier = Modifier.fillMaxWidth().then(clickable).padding(vertical = if (compact) 0.dp else 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = rank.toString(),
            color = p.textMuted,
            style = tnum.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
            modifier = Modifier.width(22.dp),
        )
        // The sprite and its accessibility label both come from the brain-rot stage derived from
        // this row's reel count.
        Image(
            painter = painterResource(BrainRot.sprite(BrainRot.stage(e.reels))),
            contentDescription = BrainRot.label(BrainRot.stage(e.reels)),
            modifier = Modifier.size(width = if (compact) 38.dp else 48.dp, height = if (compact) 32.dp else 40.dp),
        )
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The user's row is named "You" and friends by handle. `maxLines = 1` keeps long
                // names from pushing the count off the row.
                Text(
                    text = if (e.id == null) "You" else "@${e.username}",
                    color = p.textPrimary,
                    style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Medium),
                    maxLines = 1,
                )
                // The dot sits right after the name, inside the weighted column.
                if (live) { Spacer(Modifier.width(6.dp)); PulsingDot(p.accent) }
            }
            if (!compact) {
                // Full rows add a second line: the user's own handle, or the friend's full name,
                // falling back to the stage label when the name is null.
                Text(
                    text = if (e.id == null) "@${e.username}" else e.fullName ?: BrainRot.label(BrainRot.stage(e.reels)),
                    color = p.textMuted,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                )
            }
        }
        // The count is right-aligned after the weighted column, with tabular digits so counts of
        // different widths line up.
        Text(e.reels.toString(), color = p.textPrimary, style = tnum.copy(fontSize = if (compact) 18.sp else 22.sp, fontWeight = FontWeight.SemiBold))
    }
}

// Friends screen: header, own friend code and invite, redeeming a code and the friends list.
@Composable
fun FriendsScreen(profile: Profile, friends: List<Friend>?, myCount: Int, now: Long, busy: Boolean, message: String?, onBack: () -> Unit, onInvite: () -> Unit, onCopyCode: () -> Unit, onRedeem: (String) -> Unit, onOpenFriend: (Friend) -> Unit) {
    // `p` is the current palette, passed down to each section.
    val p = LocalPalette.current
    val bars = WindowInsets.systemBars.asPaddingValues()
    // The redeem text is kept with `rememberSaveable`, so a half-typed code survives rotation. Its
    // setter is passed down to the redeem item.
    var code by rememberSaveable { mutableStateOf("") }
    val today = LocalDate.now()
    LazyColumn(
        Modifier.fillMaxSize().background(p.background),
        contentPadding = PaddingValues(start = 20.dp, top = bars.calculateTopPadding() + 8.dp, end = 20.dp, bottom = bars.calculateBottomPadding() + 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Sections appear in a fixed order: header, own code and invite, redeem, then the live
        // leaderboard.
        item { friendsHeaderItem(onBack) }
        item { friendsActionsItem(profile, p, onCopyCode, onInvite) }
        item { friendsRedeemItem(message, p, code, { code = it }, onRedeem, busy) }
        // This is a `LazyListScope` extension that adds its own `item`, so it is called directly
        // and not wrapped in `item {}`.
        friendsLeaderboardItem(friends, profile, myCount, today, p, now, onOpenFriend)
    }
}

/**
 * Lists friends one by one under a count header. Each row is ranked only against the user's own
 * count, through `friendRow`.
 */
@Composable
private fun friendsListItem(friends: List<Friend>?, profile: Profile, myCount: Int, today: LocalDate, p: Palette, now: Long, onOpenFriend: (Friend) -> Unit) {
    // A null list is shown as zero friends.
    val list = friends.orEmpty()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The header is singular only for exactly one: 1 gives "1 FRIEND", and 0 or 2 give "0
        // FRIENDS" or "2 FRIENDS".
        Text("${list.size} FRIEND${if (list.size == 1) "" else "S"}", style = MaterialTheme.typography.labelSmall, color = p.textMuted)
        if (list.isEmpty()) {
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = p.card)) {
                Text("No friends yet — share your code or redeem a friend's.", Modifier.padding(16.dp), color = p.textMuted)
            }
        }
        // Each row's click passes the matching `Friend` to `onOpenFriend`.
        list.forEach { friend ->
            friendRow(friend, profile, myCount, today, p, now) { onOpenFriend(friend) }
        }
    }
}

/**
 * Redeem field and Add button. The text state lives in the caller; this item only changes it
 * through `onCodeChange`.
 */
@Composable
private fun friendsRedeemItem(message: String?, p: Palette, code: String, onCodeChange: (String) -> Unit, onRedeem: (String) -> Unit, busy: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The message from the caller appears above the field in the accent colour.
        if (message != null) Text(message, color = p.accent, style = MaterialTheme.typography.labelMedium)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The field grows to fill the row, leaving the Add button at its natural width.
            OutlinedTextField(
                value = code,
                onValueChange = { onCodeChange(it.uppercase().filter { c -> c.isLetterOrDigit() }) },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Friend code", color = p.textMuted) },
                singleLine = true
            )
            // Add sends the current code text; only `busy` disables it.
            TextButton(onClick = { onRedeem(code) }, enabled = !busy) { Text("Add") }
        }
    }
}

/**
 * Shows the user's own friend code with a copy action and an invite button. The invite button is
 * enabled only when `profile.hasProfile` is true; copying is always available.
 */
@Composable
private fun friendsActionsItem(profile: Profile, p: Palette, onCopyCode: () -> Unit, onInvite: () -> Unit) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = p.card)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("YOUR FRIEND CODE", style = MaterialTheme.typography.labelSmall, color = p.accent)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The code takes the weighted width, so the Copy button stays at the row's end.
                Text(profile.inviteCode, style = MaterialTheme.typography.headlineMedium, color = p.textPrimary, modifier = Modifier.weight(1f))
                TextButton(onClick = onCopyCode) { Text("Copy") }
            }
            Text("Send a private invite to a friend", color = p.textMuted, style = MaterialTheme.typography.bodySmall)
            Button(
                onClick = onInvite, enabled = profile.hasProfile,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = p.accent)
            ) { Text("Invite a friend", color = Color.Black) }
        }
    }
}

/**
 * Simple header row for the friends screen.
 */
@Composable
private fun friendsHeaderItem(onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onBack) { Text("Back") }
        // The title is centred in the width left after the Back button, not across the full row.
        Text("Friends", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.Center)
    }
}

// Top bar of the friends screens: a row with a round back button and a title,
// coloured from the current palette.
@Composable
private fun TopBar(title: String, onBack: () -> Unit) {
    // `p` is the current palette, used for the button background and both texts.
    val p = LocalPalette.current
    Row(
        modifier = Modifier.padding(top = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 40dp round back button. Clipping to a circle before `clickable` keeps the touch ripple
        // round.
        Box(
            modifier = Modifier.size(40.dp).clip(CircleShape).background(p.card).clickable { onBack() },
            contentAlignment = Alignment.Center
        ) {
            Text("←", color = p.textPrimary, style = TextStyle(fontSize = 20.sp))
        }
        // The 40dp button plus this 14dp gap give the 54dp offset `FriendHeader` uses to line the
        // full name up under the title.
        Spacer(Modifier.width(14.dp))
        Text(title, color = p.textPrimary, style = TextStyle(fontSize = 26.sp, fontWeight = FontWeight.SemiBold))
    }
}

// Friend detail page: header, stats, today's activity and history, with a confirmation
// dialog before the friend is removed.
@Composable
fun FriendScreen(
    friend: Friend,
    history: List<DayTotal>?,
    now: Long,
    clock: Clock,
    onBack: () -> Unit,
    onRemove: () -> Unit,
) {
    // `palette` is read once and passed to the cards that take it as a parameter.
    val palette = LocalPalette.current
    val bars = WindowInsets.systemBars.asPaddingValues()
    // The count and stage are derived from the friend's reels on today's local date and shared by
    // the stage and Today cards.
    val today = LocalDate.now()
    val count = friend.reelsOn(today)
    val stage = BrainRot.stage(count)
    // The dialog flag uses plain `remember`, unlike the saveable redeem code, so an open
    // confirmation is lost if the activity is recreated.
    val confirm = remember { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background),
        contentPadding = PaddingValues(
            start = 20.dp,
            end = 20.dp,
            top = bars.calculateTopPadding() + 8.dp,
            bottom = bars.calculateBottomPadding() + 24.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Items are built in order: header, stage, today, history, then the remove button, which
        // only opens the dialog.
        item { FriendHeader(friend, onBack) }
        item { FriendStageCard(stage, friend, count, palette, clock, now) }
        item { FriendTodayCard(friend, today, count) }
        item { FriendHistoryCard(history, palette, today) }
        item { RemoveFriendButton(palette, onClick = { confirm.value = true }) }
    }

    // The dialog is drawn outside the `LazyColumn` and shows only while `confirm` is true.
    if (confirm.value) {
        // Tapping outside or Cancel only closes the dialog; `onRemove` runs only from the Remove
        // button.
        AlertDialog(
            onDismissRequest = { confirm.value = false },
            title = { Text("Remove @${friend.username}?") },
            text = {
                Text(
                    "They're removed from your leaderboard. If they add you back you'll appear on " +
                        "each other's again — they can turn off leaderboard sharing in their own settings.",
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirm.value = false
                        onRemove()
                    },
                ) {
                    // The Remove label uses the palette's error colour.
                    Text("Remove", color = palette.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirm.value = false }) { Text("Cancel") }
            },
        )
    }
}

/**
 * Asks whether to add the friend whose invite code was found on the clipboard. Every exit,
 * including dismissing by tapping outside, reports through `onAnswer`, and only the Add button
 * reports true.
 */
@Composable
fun ClipboardInviteDialog(code: String, onAnswer: (Boolean) -> Unit) {
    AlertDialog(
        onDismissRequest = { onAnswer(false) },
        confirmButton = { TextButton(onClick = { onAnswer(true) }) { Text("Add") } },
        dismissButton = { TextButton(onClick = { onAnswer(false) }) { Text("Not now") } },
        title = { Text("Friend invite") },
        text = { Text("You copied a Brainrot invite ($code). Add them as a friend?") }
    )
}

// ---------- Shared bits ----------

@Composable
private fun Body(text: String) {
    // Plain body text in the secondary colour, used by the onboarding steps.
    Text(text, style = MaterialTheme.typography.bodyLarge, color = LocalPalette.current.textSecondary)
}

@Composable
private fun Bullet(text: String) {
    // `p` is the current palette, used for the dot and the text.
    val p = LocalPalette.current
    // Top alignment plus the dot's 8dp top padding puts the dot beside the first line, so wrapped
    // text stays to its right.
    Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
        // A 6dp accent-coloured circle serves as the bullet marker.
        Box(Modifier.padding(top = 8.dp).size(6.dp).clip(CircleShape).background(p.accent))
        Spacer(Modifier.width(10.dp))
        Text(text, style = MaterialTheme.typography.bodyMedium, color = p.textSecondary)
    }
}

/**
 * The app's main call-to-action button: white label on the accent colour, enabled unless the
 * caller passes false.
 */
@Composable
fun Primary(label: String, onClick: () -> Unit, enabled: Boolean = true) {
    // `p` is the current palette; its accent colour fills the button.
    val p = LocalPalette.current
    Button(onClick = onClick, enabled = enabled, colors = ButtonDefaults.buttonColors(containerColor = p.accent, contentColor = Color.White)) { Text(label) }
}

/**
 * Adds the full live leaderboard to a lazy list as a single item. A null `friends` shows a
 * spinner; otherwise every friend is ranked together with the user and each friend row opens that
 * friend.
 */
fun LazyListScope.friendsLeaderboardItem(
    friends: List<Friend>?,
    profile: Profile,
    myCount: Int,
    today: LocalDate,
    p: Palette,
    now: Long,
    onOpenFriend: (Friend) -> Unit,
) {
    // Only one lazy item is added, so the whole board is laid out at once rather than row by row.
    item {
        Panel("Today", "Updates live while they scroll") {
            // While the list is null, a small spinner and "Loading…" replace the rows.
            if (friends == null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = p.accent,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(10.dp))
                    Text("Loading…", color = p.textMuted)
                }
            } else {
                // A null friends list means loading.
                val rows = leaderboard(profile, friends, myCount, today)
                // Rank is the position after sorting plus one, so ranks run 1..n with no gaps or
                // shared ranks for ties.
                rows.forEachIndexed { i, r ->
                    val id = r.id
                    // The user's row has a null id and gets no click handler. A friend's handler
                    // is remembered per list, id and callback, so the same lambda is reused until
                    // one of them changes.
                    val open = if (id == null) null
                        else remember(friends, id, onOpenFriend) {
                            { onOpenFriend(friends.first { it.id == id }) }
                        }
                    LeaderRow(i + 1, r, now, false, open)
                }
                // With no friends the board holds only the user's row, followed by this hint.
                if (friends.isEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "No friends yet. Send your invite link.",
                        color = p.textMuted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}

/** A friend's row in the plain list, ranked against the user's own count. */
@Composable
private fun friendRow(friend: Friend, profile: Profile, myCount: Int, today: LocalDate, p: Palette, now: Long, onClick: () -> Unit) {
    // Ranks a single friend against only the user's own count, so the result is always rank 1 or
    // 2.
    val rows = leaderboard(profile, listOf(friend), myCount, today)
    // Finds the friend's position in the two-row list. For example, the friend with 5 reels and
    // the user with 8 sorts to [user, friend], so `i` is 1 and the row shows rank 2; on a tie the
    // friend stays first.
    val i = rows.indexOfFirst { it.id == friend.id }
    LeaderRow(i + 1, rows[i], now, false, onClick)
}

/** One leaderboard row's data; the user's own row has no id. */
data class Entry(val id: String?, val username: String, val fullName: String?, val reels: Int, val updatedAt: Long?)

/** A rounded card with a title, a subtitle and its content. */
@Composable
fun Panel(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    /**
     * `p` is the current palette, used for the card background and both headings.
     */
    val p = LocalPalette.current
    /**
     * Clipping before `background` rounds the card's fill, and the inner 18dp padding applies to
     * all content.
     */
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(p.card).padding(18.dp)) {
        Text(title, color = p.textPrimary, style = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold))
        Text(subtitle, color = p.textMuted, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(12.dp))
        // The content runs in the panel's `ColumnScope`, so callers can use column-only modifiers
        // such as `weight`.
        content()
    }
}

/** A dot that pulses, marking a friend who is scrolling right now. */
@Composable
fun PulsingDot(color: Color) {
    // The alpha animates from 0.3 to 1 over 800 ms and then reverses, so one full pulse takes 1600
    // ms and repeats for as long as the dot is shown.
    val alpha by rememberInfiniteTransition(label = "live").animateFloat(
        0.3f, 1f, infiniteRepeatable(tween(800), RepeatMode.Reverse), label = "alpha",
    )
    // The alpha is applied before clip and background, so the whole dot fades.
    Box(Modifier.size(8.dp).alpha(alpha).clip(CircleShape).background(color))
}

/**
 * Friend detail header: back bar with the handle, and the full name below it when one is present.
 */
@Composable
private fun FriendHeader(friend: Friend, onBack: () -> Unit) {
    Column {
        TopBar("@${friend.username}", onBack)
        // The 54dp start padding equals TopBar's 40dp button plus its 14dp gap, so the name sits
        // under the handle.
        friend.fullName?.let { Text(it, color = LocalPalette.current.textSecondary, modifier = Modifier.padding(start = 54.dp)) }
    }
}

/**
 * Shows the friend's stage label as the title, today's count beside the stage sprite, and when
 * their numbers last arrived.
 */
@Composable
private fun FriendStageCard(stage: Int, friend: Friend, count: Int, palette: Palette, clock: Clock, now: Long) {
    // The update time as epoch milliseconds, or null when the friend has never pushed numbers.
    val updated = friend.updatedAt?.toEpochMilli()
    // With a timestamp, the subtitle is formatted by `clock.time`; without one it reads "No
    // numbers yet".
    Panel(BrainRot.label(stage), updated?.let { "Updated ${clock.time(it)}" } ?: "No numbers yet") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(BrainRot.sprite(stage)), null, Modifier.size(96.dp, 80.dp))
            Spacer(Modifier.width(16.dp))
            Text(count.toString(), color = palette.textPrimary, style = tnum.copy(fontSize = 40.sp, fontWeight = FontWeight.SemiBold))
            // Uses the same two-minute live rule as LeaderRow.
            if (updated != null && now - updated < LIVE_MS) { Spacer(Modifier.width(8.dp)); PulsingDot(palette.accent) }
        }
    }
}

@Composable
private fun FriendTodayCard(friend: Friend, today: LocalDate, count: Int) {
    // `p` is the current palette, used for both lines of text.
    val p = LocalPalette.current
    // The subtitle is today's date, formatted with `dayFormat`.
    Panel("Today", dayFormat.format(today)) {
        Text("$count reels", color = p.textPrimary, style = tnum.copy(fontSize = 18.sp))
        // Scrolling time counts only if the friend's `today` record is for today's date; a record
        // from another day or a missing one gives 0.
        val seconds = friend.today?.takeIf { it.day == today }?.seconds ?: 0
        // Integer division rounds down to whole minutes: 150 s shows "2 min" and 59 s shows "0
        // min".
        Text("${seconds / 60} min scrolling", color = p.textSecondary)
    }
}

@Composable
private fun FriendHistoryCard(history: List<DayTotal>?, palette: Palette, today: LocalDate) {
    // Lists the friend's per-day reel totals.
    Panel("History", "Reels per day") {
        // A null history means still loading and an empty list means no data; otherwise days are
        // shown in the list's own order.
        when {
            history == null -> Text("Loading…", color = palette.textMuted)
            history.isEmpty() -> Text("No days yet.", color = palette.textMuted)
            else -> history.forEach { d ->
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    // A row for today's date reads "Today"; every other day uses `dayFormat`.
                    Text(if (d.day == today) "Today" else dayFormat.format(d.day), color = palette.textSecondary, modifier = Modifier.weight(1f))
                    Text(d.reels.toString(), color = palette.textPrimary, style = tnum)
                }
            }
        }
    }
}

/**
 * Full-width red text button. It only reports the tap; `FriendScreen` turns that into the
 * confirmation dialog.
 */
@Composable
private fun RemoveFriendButton(palette: Palette, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text("Remove friend", color = palette.error) }
}
