package com.zenretro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenretro.sync.Friend
import com.zenretro.sync.Profile
import java.time.LocalDate

// Friends screen: header, own friend code and invite, redeeming a code and the friends list.
@Composable
fun FriendsScreen(profile: com.zenretro.sync.Profile, friends: List<com.zenretro.sync.Friend>?, myCount: Int, now: Long, busy: Boolean, message: String?, onBack: () -> Unit, onInvite: () -> Unit, onCopyCode: () -> Unit, onRedeem: (String) -> Unit, onOpenFriend: (com.zenretro.sync.Friend) -> Unit) {
    val p = LocalPalette.current
    val bars = WindowInsets.systemBars.asPaddingValues()
    // rememberSaveable keeps a half-typed code across configuration changes and process
    // recreation.
    var code by rememberSaveable { mutableStateOf("") }
    val today = LocalDate.now()
    // System bar insets plus extra margin go into contentPadding, so the list scrolls under the
    // bars while the first and last items stay clear of them.
    LazyColumn(
        Modifier.fillMaxSize().background(p.background),
        contentPadding = PaddingValues(start = 20.dp, top = bars.calculateTopPadding() + 8.dp, end = 20.dp, bottom = bars.calculateBottomPadding() + 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item { friendsHeaderItem(onBack) }
        item { friendsActionsItem(profile, p, onCopyCode, onInvite) }
        item { friendsRedeemItem(message, p, code, { code = it }, onRedeem, busy) }
        item { friendsListItem(friends, profile, myCount, today, p, now, onOpenFriend) }
    }
}

@Composable
private fun friendsListItem(friends: List<com.zenretro.sync.Friend>?, profile: com.zenretro.sync.Profile, myCount: Int, today: LocalDate, p: Palette, now: Long, onOpenFriend: (com.zenretro.sync.Friend) -> Unit) {
    // A null list is shown exactly like an empty one: "0 FRIENDS" plus the empty-state card.
    val list = friends.orEmpty()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Singular only for exactly one: 1 gives "1 FRIEND", while 0 and 2 give "0 FRIENDS" and "2
        // FRIENDS".
        Text("${list.size} FRIEND${if (list.size == 1) "" else "S"}", style = MaterialTheme.typography.labelSmall, color = p.muted)
        if (list.isEmpty()) {
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = p.card)) {
                Text("No friends yet — share your code or redeem a friend's.", Modifier.padding(16.dp), color = p.muted)
            }
        }
        // Rows are built with forEach inside one lazy item, so every friend row is composed at
        // once rather than on demand.
        list.forEach { friend ->
            friendRow(friend, profile, myCount, today, p, now) { onOpenFriend(friend) }
        }
    }
}

@Composable
private fun friendsRedeemItem(message: String?, p: Palette, code: String, onCodeChange: (String) -> Unit, onRedeem: (String) -> Unit, busy: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (message != null) Text(message, color = p.accent, style = MaterialTheme.typography.labelMedium)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = code,
                onValueChange = { onCodeChange(it.uppercase().filter { c -> c.isLetterOrDigit() }) },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Friend code", color = p.muted) },
                singleLine = true
            )
            // Disabled while busy so a redeem cannot be sent twice. The code as typed is passed
            // unchanged, even when empty.
            TextButton(onClick = { onRedeem(code) }, enabled = !busy) { Text("Add") }
        }
    }
}

@Composable
private fun friendsActionsItem(profile: com.zenretro.sync.Profile, p: Palette, onCopyCode: () -> Unit, onInvite: () -> Unit) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = p.card)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("YOUR FRIEND CODE", style = MaterialTheme.typography.labelSmall, color = p.accent)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(profile.friendCode, style = MaterialTheme.typography.headlineMedium, color = p.text, modifier = Modifier.weight(1f))
                TextButton(onClick = onCopyCode) { Text("Copy") }
            }
            Text("Send a private invite to a friend", color = p.muted, style = MaterialTheme.typography.bodySmall)
            // Inviting stays disabled until profile.hasProfile is true. Copying the code is always
            // available.
            Button(
                onClick = onInvite, enabled = profile.hasProfile,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = p.accent)
            ) { Text("Invite a friend", color = Color.Black) }
        }
    }
}

@Composable
private fun friendsHeaderItem(onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onBack) { Text("Back") }
        // The title is centred within the space left after Back, not across the full row width.
        Text("Friends", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
            textAlign = androidx.compose.ui.text.style.TextAlign.Center)
    }
}
