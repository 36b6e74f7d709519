package com.zenretro.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenretro.data.ReelGraph
import com.zenretro.model.IgAccount
import com.zenretro.sync.DayTotal
import com.zenretro.sync.Friend
import com.zenretro.sync.Profile
import com.zenretro.sync.SyncGraph
import com.zenretro.sync.SyncRepository
import com.zenretro.sync.TodayTotals
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * State and actions for the Social tab. The sync data (profile, friends) comes from
 * [SyncRepository], separate from the reel data in the reel repository.
 */
class SocialViewModel(app: Application) : AndroidViewModel(app) {

    private val sync = SyncGraph.repository(app)
    private val reels = ReelGraph.repository(app)

    /** The signed-in profile, or null until the user connects. Mirrors SyncRepository's state. */
    val profile: StateFlow<Profile?> = sync.profile

    /** An invite code waiting to be redeemed once there is a profile. */
    val pendingInvite: StateFlow<String?> = sync.pendingInvite

    private val _friends = MutableStateFlow<List<Friend>?>(null) // null = not loaded yet
    val friends: StateFlow<List<Friend>?> = _friends.asStateFlow()

    /** Daily totals per friend id, filled by [loadHistory]. */
    private val _history = MutableStateFlow<Map<String, List<DayTotal>>>(emptyMap())
    val history: StateFlow<Map<String, List<DayTotal>>> = _history.asStateFlow()

    private val _busy = MutableStateFlow(false)
    private var running = 0 // busy actions in flight, all on the main thread
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /** `true` once the user skipped onboarding. Persisted by [sync]. */
    private val _skipped = MutableStateFlow(sync.onboardingSkipped)
    val onboardingSkipped: StateFlow<Boolean> = _skipped.asStateFlow()

    /** An invite code seen on the clipboard, offered as a one-tap redeem; never redeemed without asking. */
    private val _clipboardOffer = MutableStateFlow<String?>(null)
    val clipboardOffer: StateFlow<String?> = _clipboardOffer.asStateFlow()

    /** The friend a redeem just added, until [addedShown] clears it. */
    private val _justAdded = MutableStateFlow<Friend?>(null)
    val justAdded: StateFlow<Friend?> = _justAdded.asStateFlow()

    init {
        // A pending invite is held until there is a profile to redeem it with.
        viewModelScope.launch {
            // Emits null while there is no profile, so a code waiting from before sign-in is
            // redeemed as soon as a profile appears. Because redeem clears the pending invite, the
            // next emission is null and the same code is not redeemed twice.
            combine(profile, pendingInvite) { p, code -> if (p == null) null else code }
                .collect { code -> if (code != null) redeem(code) }
        }
    }

    fun skipOnboarding() {
        sync.setOnboardingSkipped(true)
        _skipped.value = true
    }

    fun startOnboarding() {
        sync.setOnboardingSkipped(false)
        _skipped.value = false
    }

    fun connect(account: IgAccount) = launchBusy {
        sync.connect(account)
        // pushNow and refresh both return early without a profile, so they must come after
        // connect.
        pushNow()
        refresh()
    }

    fun redeem(code: String) = launchBusy {
        // Success and failure both spend the pending invite.
        try {
            val friend = sync.redeem(code)
            _message.value = "You and @${friend.username} are now friends"
            _justAdded.value = friend
            refresh()
        } finally {
            sync.clearPendingInvite()
        }
    }

    fun remove(friend: Friend) = launchBusy {
        sync.removeFriend(friend.id)
        _message.value = "Removed @${friend.username}"
        refresh()
    }

    fun loadHistory(friendId: String) {
        viewModelScope.launch {
            runCatching { sync.history(friendId) }
                .onSuccess { h -> _history.value = _history.value + (friendId to h) }
        }
    }

    /** Push today's totals so friends see fresh numbers. A no-op while there's no profile to hold them. */
    fun pushNow() {
        if (profile.value == null) return
        viewModelScope.launch {
            val s = reels.todayStats.first()
            // Whole seconds by integer division: 90500 ms pushes 90.
            sync.push(TodayTotals(LocalDate.now(), s.count, (s.scrollingMs / 1000).toInt()))
        }
    }

    fun refresh() {
        if (profile.value == null) return
        viewModelScope.launch {
            runCatching { sync.friends() }
                .onSuccess { _friends.value = it }
                // A failed poll leaves a loaded list standing; only report it when there's nothing to show.
                .onFailure { if (_friends.value == null) _message.value = it.message }
        }
    }

    /**
     * Refreshes the friends list on every change reported by [sync], until the caller's scope ends.
     */
    suspend fun live() = sync.changes().conflate().collect {
        // Changes that arrive during the pause are merged into one, so ten changes within 300 ms
        // give two refreshes, not ten.
        refresh()
        delay(300) // paces refreshes while changes keep arriving
    }

    /**
     * Offers an invite code found in [text], unless it's the user's own code, one already seen,
     * or the one already pending.
     */
    fun onClipboard(text: String?) {
        val code = SyncRepository.findCode(text) ?: return
        // The user's own code, a code already answered, and the code already pending are never
        // offered.
        if (code == profile.value?.inviteCode || sync.clipboardSeen(code) || code == pendingInvite.value) return
        _clipboardOffer.value = code
    }

    /** Resolve the offer from the confirmation UI. Both answers mark the code as seen. */
    fun answerClipboard(accept: Boolean) {
        val code = _clipboardOffer.value ?: return
        // Marked seen whether accepted or declined, so the same clipboard text is not offered
        // again.
        sync.markClipboardSeen(code)
        _clipboardOffer.value = null
        if (accept) acceptInvite(code)
    }

    /**
     * Hold an invite until it can be redeemed; without a profile, onboarding is started again.
     */
    fun acceptInvite(code: String) {
        sync.setPendingInvite(code)
        // Clears the skipped flag, so onboarding shows and the held code waits for the profile it
        // creates.
        if (profile.value == null) startOnboarding()
    }

    /** Clear the shown message. */
    fun messageShown() { _message.value = null }

    /** Clear the add-confirmation. */
    fun addedShown() { _justAdded.value = null }

    private fun launchBusy(block: suspend () -> Unit) {
        viewModelScope.launch {
            running++
            _busy.value = true
            try {
                block()
            } catch (e: Exception) {
                // Any failure of the action becomes the shown message instead of propagating.
                _message.value = e.message ?: "Something went wrong"
            } finally {
                // Runs on the throw as well as the return, so the flag never stays set; it clears
                // once no other action is still running.
                _busy.value = --running > 0
            }
        }
    }
}
