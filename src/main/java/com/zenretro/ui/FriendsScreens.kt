package com.zenretro.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenretro.model.IgAccount
import com.zenretro.service.BrainRot
import java.time.format.DateTimeFormatter

/**
 * 120_000 ms is two minutes.
 */
private const val LIVE_MS = 120_000L

// Tabular (fixed-width) digits, so numbers line up.
internal val tnum = TextStyle(fontFeatureSettings = "tnum")

/**
 * Abbreviated weekday, day of month without a leading zero, then abbreviated month. The names
 * follow the default locale.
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
    val p = LocalPalette.current
    // These insets are added on top of the fixed 40 dp top and 24 dp bottom padding below.
    val statusBars = WindowInsets.systemBars.asPaddingValues()

    // Clears the system bars itself so the "Not now" link stays above the nav bar.
    Column(
        Modifier.fillMaxSize().background(p.background)
            .padding(start = 24.dp, top = 40.dp + statusBars.calculateTopPadding(), end = 24.dp,
                bottom = 24.dp + statusBars.calculateBottomPadding()),
    ) {
        // An invite only adds the accent line and tighter spacing. The steps and callbacks are the
        // same with or without one.
        if (invitedCode != null) {
            // Sprite 1 is used only on the Confirm step and sprite 0 on every other step. The
            // non-invited branch below repeats this choice.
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

        // Only Confirm has its own title. Explain, EnableService and Waiting share the same
        // heading.
        Text(when (step) {
            ConnectStep.Confirm -> "Is this you?"
            else -> "Connect your Instagram"
        }, color = p.textPrimary, style = TextStyle(fontSize = 32.sp, fontWeight = FontWeight.SemiBold, lineHeight = 36.sp))
        Spacer(Modifier.height(12.dp))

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

            ConnectStep.Confirm -> {
                // Confirm requires a captured account: reaching this step with captured null
                // throws here instead of showing an empty card.
                val a = captured!!
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(p.card).padding(18.dp),
                ) {
                    Text("@${a.username}", style = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.SemiBold), color = p.textPrimary)
                    // fullName is optional, and the second line is left out when it is null.
                    a.fullName?.let { Text(it, style = MaterialTheme.typography.bodyLarge, color = p.textSecondary) }
                }
                Spacer(Modifier.height(24.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // While busy, both buttons are disabled, so "That's me" can't send a second
                    // confirm and "Try again" can't interrupt one in flight.
                    Primary(if (busy) "Connecting…" else "That's me", onConfirm, enabled = !busy)
                    Spacer(Modifier.width(12.dp))
                    TextButton(onClick = onRetry, enabled = !busy) {
                        Text("Try again", color = p.textSecondary)
                    }
                }
            }
        }

        // The message shows under whichever step is active, including Confirm while busy.
        if (message != null) {
            Spacer(Modifier.height(16.dp))
            Text(message, color = p.accent, style = MaterialTheme.typography.bodyMedium)
        }

        // The Column fills the screen, so this weighted spacer takes the leftover height and pins
        // the "Not now" link to the bottom.
        Spacer(Modifier.weight(1f))
        TextButton(onClick = onSkip, modifier = Modifier.align(Alignment.CenterHorizontally)) {
            Text("Not now. Just count my reels.", color = p.textMuted)
        }
    }
}
