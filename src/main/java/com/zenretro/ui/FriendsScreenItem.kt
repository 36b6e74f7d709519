package com.zenretro.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenretro.sync.Friend
import com.zenretro.sync.Profile

import java.time.LocalDate

fun LazyListScope.FriendsScreenItem(
    friends: List<Friend>?,
    profile: Profile,
    myCount: Int,
    today: LocalDate?,
    p: Palette,
    now: Long,
    onOpenFriend: (Friend) -> Unit,
) {
    item {
        Panel("Today", "Updates live while they scroll") {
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
                // A null friends list means loading. Once it is non-null, today must be set too,
                // or this throws.
                val rows = leaderboard(profile, friends, myCount, today!!)
                rows.forEachIndexed { i, r ->
                    val id = r.id
                    // Rows without an id get no click handler. The lambda is remembered per
                    // friends list, id and callback, so rows keep the same handler across
                    // recompositions until one of these changes.
                    val open = if (id == null) null
                        else remember(friends, id, onOpenFriend) {
                            { onOpenFriend(friends.first { it.id == id }) }
                        }
                    // Ranks are 1-based and follow the order leaderboard returns.
                    LeaderRow(i + 1, r, now, false, open)
                }
                // This hint shows below whatever rows leaderboard returns for an empty list.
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
