package com.zenretro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// ---------- Shared bits ----------

@Composable
private fun Body(text: String) {
    Text(text, style = MaterialTheme.typography.bodyLarge, color = LocalPalette.current.textSecondary)
}

/**
 * Bullets use bodyMedium and a fixed 10dp gap, smaller than Body text.
 */
@Composable
private fun Bullet(text: String) {
    val p = LocalPalette.current
    Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
        // Row aligns to the top, so the 8dp offset lowers the dot beside the first text line, and
        // it stays there when the text wraps.
        Box(Modifier.padding(top = 8.dp).size(6.dp).clip(CircleShape).background(p.accent))
        Spacer(Modifier.width(10.dp))
        Text(text, style = MaterialTheme.typography.bodyMedium, color = p.textSecondary)
    }
}

@Composable
fun Primary(label: String, onClick: () -> Unit, enabled: Boolean = true) {
    val p = LocalPalette.current
    // Only the container follows the palette accent; the label colour is fixed white in every
    // theme.
    Button(onClick = onClick, enabled = enabled, colors = ButtonDefaults.buttonColors(containerColor = p.accent, contentColor = Color.White)) { Text(label) }
}
