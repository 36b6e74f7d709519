/*
 * Hosts the app's single Compose screen and connects the social and today view models to links,
 * the clipboard and outside apps. Invite links arrive through launch intents, new intents or
 * clipboard text and go to the social model, while sharing and copying build links from a code. A
 * signed-in profile triggers going live and taking over captured service data.
 */
package com.zenretro.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.zenretro.service.ReelServiceState
import com.zenretro.sync.Friend
import com.zenretro.sync.SyncRepository
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    internal val vm: TodayViewModel by viewModels()
    internal val social: SocialViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Handles a link that cold-starts the activity; later links arrive through onNewIntent.
        handleLink(intent)
        // While started, go live whenever a profile is signed in.
        lifecycleScope.launch {
            // Collection stops below STARTED and restarts on each return, so a present profile
            // calls live() again after every return to the foreground.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                social.profile.collectLatest { p -> if (p != null) social.live() }
            }
        }
        setContent {
            ReelTheme {
                val profile by social.profile.collectAsState()
                val pendingInvite by social.pendingInvite.collectAsState()
                // Plain remember state, so the chosen screen and open friend reset to their
                // defaults when the activity is recreated.
                var screen by remember { mutableStateOf("today") }
                var openFriend by remember { mutableStateOf<Friend?>(null) }

                // Once a profile exists, take over whatever the service captured.
                LaunchedEffect(profile) {
                    if (profile != null) {
                        ReelServiceState.consumeCaptured()
                    }
                }
                if (pendingInvite != null) {
                    // Keyed on the invite, so the switch to friends happens once per distinct
                    // invite and the user can then navigate away.
                    LaunchedEffect(pendingInvite) { screen = "friends" }
                }
                // Copying the delegated state into a local value lets the null check smart-cast
                // it.
                val friend = openFriend
                if (friend != null) {
                    // Keyed on the friend's id, so history loads once per opened friend rather
                    // than on every recomposition.
                    LaunchedEffect(friend.id) { social.loadHistory(friend.id) }
                }

                MainActivityContent(this@MainActivity)()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Lets a link arriving while the activity already exists be accepted too.
        handleLink(intent)
    }

    private fun handleLink(intent: Intent?) {
        if (intent?.action != Intent.ACTION_VIEW) return
        // Only view intents are considered; if no code is found, nothing is accepted.
        SyncRepository.findCode(intent?.data?.toString())?.let { social.acceptInvite(it) }
    }

    /** Passes the clipboard's first item to the social model each time the window gains focus,
     *  so a copied invite link can be picked up. */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (!hasFocus) return
        // Bails out quietly when the clipboard service or its content is unavailable.
        val cm = getSystemService(ClipboardManager::class.java) ?: return
        val clip = cm.primaryClip ?: return
        if (clip.itemCount > 0) social.onClipboard(clip.getItemAt(0).coerceToText(this)?.toString())
    }

    /** Launches Instagram, arming the service's capture first. */
    internal fun openInstagramProfile() {
        val intent = packageManager.getLaunchIntentForPackage("com.instagram.android") ?: run {
            Toast.makeText(this, "Instagram isn't installed", Toast.LENGTH_LONG).show()
            return
        }
        // Capture is armed before the other app starts so it is ready when that app appears.
        ReelServiceState.armCapture()
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    internal fun shareInvite(code: String) {
        val text = "I'm counting how many reels I watch with Brainrot. Add me so we can see each other's brain rot: ${SyncRepository.inviteLink(code)}"
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        startActivity(Intent.createChooser(send, "Invite a friend"))
    }

    internal fun copyCode(code: String) {
        val cm = getSystemService(ClipboardManager::class.java)
        cm?.setPrimaryClip(ClipData.newPlainText("Brainrot invite", SyncRepository.inviteLink(code)))
        // Android 13 and later show their own clipboard confirmation, so the toast only appears on
        // older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show()
    }
}
