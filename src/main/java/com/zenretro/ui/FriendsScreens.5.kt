package com.zenretro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Top bar of the friends screens: a row with a round back button and a title,
// coloured from the current palette.
@Composable
private fun TopBar(title: String, onBack: () -> Unit) {
    // Read from the composition, so the bar recolours whenever a different palette is provided
    // above it.
    val p = LocalPalette.current
    Row(
        modifier = Modifier.padding(top = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Clip comes before background and clickable so both the card fill and the press ripple
        // are cut to the circle; placing it after them would paint a square behind the arrow.
        Box(
            modifier = Modifier.size(40.dp).clip(CircleShape).background(p.card).clickable { onBack() },
            contentAlignment = Alignment.Center
        ) {
            Text("←", color = p.textPrimary, style = androidx.compose.ui.text.TextStyle(fontSize = 20.sp))
        }
        Spacer(Modifier.width(14.dp))
        Text(title, color = p.textPrimary, style = androidx.compose.ui.text.TextStyle(fontSize = 26.sp, fontWeight = FontWeight.SemiBold))
    }
}
