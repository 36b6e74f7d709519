package com.zenretro.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.zenretro.sync.Friend
import com.zenretro.sync.Profile
import java.time.LocalDate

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
    val today = LocalDate.now()
    Column(
        Modifier.clip(RoundedCornerShape(22.dp)).clickable(onClick = onOpen),
    ) {
        // Even with no friends the list still holds the user's own row, so the preview is never
        // empty.
        Panel("Friends", if (friends.isNullOrEmpty()) "No friends yet. Tap to invite someone." else "Today, live") {
            // Compact preview: only the top four rows of today's leaderboard.
            val rows = leaderboard(profile, friends ?: emptyList(), myCount, today).take(4)
            rows.forEachIndexed { i, e ->
                LeaderRow(rank = i + 1, e = e, now = now, compact = true)
                // Spacers go between rows only, not after the last.
                if (i != rows.lastIndex) Spacer(Modifier.height(10.dp))
            }
            Spacer(Modifier.height(12.dp))
            Text("See all and invite →", style = MaterialTheme.typography.labelLarge, color = p.accent)
        }
    }
}

private fun leaderboard(me: Profile, friends: List<Friend>, myCount: Int, today: LocalDate): List<Entry> {
    // The user's own row has no id and no update time, and uses the count passed in rather than
    // stored data.
    val rows = friends.map { Entry(it.id, it.username, it.fullName, it.reelsOn(today), it.updatedAt?.toEpochMilli()) } +
        Entry(null, me.username, "You", myCount, null)
    // The sort is stable, so on equal counts friends keep their input order and the user's own
    // row, appended last, ranks below them.
    return rows.sortedByDescending { it.reels }
}
