package com.zenretro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenretro.service.BrainRot
import com.zenretro.sync.DayTotal
import com.zenretro.sync.Friend
import java.time.LocalDate

// Friend detail page: header, stats, today's activity and history, with a confirmation
// dialog before the friend is removed.
@Composable
fun FriendScreen(
    friend: Friend,
    history: List<DayTotal>,
    now: Long,
    clock: Clock,
    onBack: () -> Unit,
    onRemove: () -> Unit,
) {
    val palette = LocalPalette.current
    // System bar insets are added so the first and last items clear the status and navigation
    // bars.
    val bars = WindowInsets.systemBars.asPaddingValues()
    // Read once per recomposition and shared by the count, today card and history, so all agree on
    // the day. It follows the device's default time zone, not the clock parameter.
    val today = LocalDate.now()
    val count = friend.reelsOn(today)
    val stage = BrainRot.stage(count)
    // Plain remember keeps the dialog open across recomposition but not across a configuration
    // change.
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
        item { FriendHeader(friend, onBack) }
        item { FriendStageCard(stage, friend, count, palette, clock, now) }
        item { FriendTodayCard(friend, today, count) }
        item { FriendHistoryCard(history, palette, today) }
        item { RemoveFriendButton(palette, onClick = { confirm.value = true }) }
    }

    if (confirm.value) {
        // Remove clears the flag before calling onRemove. Outside taps and Cancel only clear it,
        // so nothing is removed without pressing Remove.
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
                    Text("Remove", color = palette.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirm.value = false }) { Text("Cancel") }
            },
        )
    }
}
