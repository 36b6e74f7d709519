package com.zenretro.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Holds no visibility state, so the caller must stop showing it after either answer.
 */
@Composable
fun ClipboardInviteDialog(code: String, onAnswer: (Boolean) -> Unit) {
    // Back press or tapping outside reports false, the same as "Not now".
    AlertDialog(
        onDismissRequest = { onAnswer(false) },
        confirmButton = { TextButton(onClick = { onAnswer(true) }) { Text("Add") } },
        dismissButton = { TextButton(onClick = { onAnswer(false) }) { Text("Not now") } },
        title = { Text("Friend invite") },
        text = { Text("You copied a Brainrot invite ($code). Add them as a friend?") }
    )
}
