package com.zenretro.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenretro.service.BrainRot

/**
 * Tabular figures give digits equal width, so ranks and counts line up across rows.
 */
private val tnum = TextStyle(fontFeatureSettings = "tnum")

/** One leaderboard row. */
@Composable
private fun LeaderRow(rank: Int, e: Entry, now: Long, compact: Boolean, onClick: (() -> Unit)? = null) {
    val p = LocalPalette.current
    // A row counts as live only when updatedAt is less than 120,000 ms (two minutes) behind now,
    // so 90,000 ms shows the dot and 120,000 ms does not. A null updatedAt is never live.
    val live = e.updatedAt?.let { now - it < 120_000L } ?: false
    // Clipping before clickable keeps the press ripple inside the rounded corners.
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
        Image(
            painter = painterResource(BrainRot.sprite(BrainRot.stage(e.reels))),
            contentDescription = BrainRot.label(BrainRot.stage(e.reels)),
            modifier = Modifier.size(width = if (compact) 38.dp else 48.dp, height = if (compact) 32.dp else 40.dp),
        )
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null id marks the current user's own row, which shows "You" here and moves the
                // handle to the second line.
                Text(
                    text = if (e.id == null) "You" else "@${e.username}",
                    color = p.textPrimary,
                    style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Medium),
                    maxLines = 1,
                )
                if (live) { Spacer(Modifier.width(6.dp)); PulsingDot(p.accent) }
            }
            if (!compact) {
                Text(
                    text = if (e.id == null) "@${e.username}" else e.fullName ?: BrainRot.label(BrainRot.stage(e.reels)),
                    color = p.textMuted,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                )
            }
        }
        Text(e.reels.toString(), color = p.textPrimary, style = tnum.copy(fontSize = if (compact) 18.sp else 22.sp, fontWeight = FontWeight.SemiBold))
    }
}
