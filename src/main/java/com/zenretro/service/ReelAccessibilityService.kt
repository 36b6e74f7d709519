package com.zenretro.service

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import com.zenretro.data.ReelGraph
import com.zenretro.data.ReelRepository
import com.zenretro.detect.Detector
import com.zenretro.detect.RawEvent
import com.zenretro.detect.SignalMapper
import com.zenretro.model.Decision
import com.zenretro.sync.SyncGraph
import com.zenretro.sync.SyncRepository
import com.zenretro.sync.TodayTotals
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Watches Instagram's Accessibility event stream, drives the [Detector] state machine,
 * shows the overlay while in Reels, and persists confirmed reels.
 */
class ReelAccessibilityService : AccessibilityService() {

    /**
     * SupervisorJob keeps one failed collector from cancelling the others; Main.immediate lets
     * work launched from the main thread start without a re-dispatch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val detector = Detector()

    private lateinit var repo: ReelRepository
    private lateinit var sync: SyncRepository
    private lateinit var overlay: OverlayController

    // Decisions are funneled through a channel so DB writes are serialised off the Main thread.
    private val writes = Channel<Decision>(Channel.UNLIMITED)

    override fun onServiceConnected() {
        repo = ReelGraph.repository(this)
        overlay = OverlayController(this, repo.todayCount, scope)
        detector.reset()

        // Decisions sent before this loop starts wait in the unlimited channel, so none are lost.
        scope.launch(Dispatchers.IO) { applyWrites() }
        // Keep the home-screen widget in lockstep with the persisted count.
        scope.launch(Dispatchers.IO) {
            repo.todayCount.distinctUntilChanged().collect { n -> ReelWidgetProvider.update(this@ReelAccessibilityService, n) }
        }
        // Must be assigned before pushToFriends is launched, since that loop calls sync.push.
        sync = SyncGraph.repository(this)
        scope.launch(Dispatchers.IO) { pushToFriends() }
        scope.launch { watchForProfile() }

        ReelServiceState.setConnected(true)
    }

    /**
     * While capture is armed, read the visible Instagram profile every 500ms for up to
     * [CAPTURE_WINDOW_MS]; on success hand it back and bring the app to the foreground.
     */
    private suspend fun watchForProfile() {
        // collectLatest cancels a running poll whenever captureArmed changes, so re-arming
        // restarts the full window.
        ReelServiceState.captureArmed.collectLatest { armed ->
            if (!armed) return@collectLatest
            val deadline = SystemClock.elapsedRealtime() + CAPTURE_WINDOW_MS
            while (SystemClock.elapsedRealtime() < deadline) {
                // A null root window or a read that throws counts as no profile yet, and polling
                // continues.
                val acct = runCatching { ProfileReader.read(rootInActiveWindow) }.getOrNull()
                if (acct != null) {
                    ReelServiceState.deliver(acct)
                    // Bring the app back to the front.
                    packageManager.getLaunchIntentForPackage(packageName)?.let {
                        startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
                    }
                    // Capture is disarmed only on timeout; a successful read leaves disarming to
                    // deliver.
                    return@collectLatest
                }
                delay(500)
            }
            ReelServiceState.disarmCapture()
        }
    }

    /** Push a fresh snapshot to friends whenever the day's totals change (throttled). */
    private suspend fun pushToFriends() {
        // While the delay runs, conflate keeps only the newest totals, so a burst is pushed at
        // most once per PUSH_EVERY_MS. Scrolling time is truncated to seconds: 65_400 ms becomes
        // 65.
        repo.todayStats
            .map { TodayTotals(LocalDate.now(), it.count, (it.scrollingMs / 1000).toInt()) }
            .distinctUntilChanged()
            .conflate()
            .collect { totals ->
                sync.push(totals)
                delay(PUSH_EVERY_MS)   // throttle so a burst of reels is pushed once
            }
    }

    override fun onAccessibilityEvent(e: AccessibilityEvent) {
        val type = e.eventType
        val pkg = e.packageName?.toString()

        // Only read `source` when the mapper needs its view id and class;
        // events whose source is gone are dropped.
        val (sourceId, sourceClass) = if (SignalMapper.needsSource(type, pkg)) {
            // Returning here drops the whole event before it reaches the detector.
            val src = e.source ?: return
            src.viewIdResourceName to src.className?.toString()
        } else {
            null to null
        }

        val raw = RawEvent(
            eventType = type,
            packageName = pkg,
            className = e.className?.toString(),
            fromIndex = e.fromIndex,
            toIndex = e.toIndex,
            itemCount = e.itemCount,
            scrollDeltaY = e.scrollDeltaY,
            scrollY = e.scrollY,
            sourceViewId = sourceId,
            sourceClassName = sourceClass,
            descriptionHash = e.contentDescription?.hashCode() ?: 0,
            timestampMs = SystemClock.elapsedRealtime(),
        )

        val signal = SignalMapper.map(raw) ?: return    // unmapped events are dropped
        val decisions = detector.accept(signal)
        // Every mapped signal is recorded, including those that yield no decisions.
        ReelServiceState.recorder.record(signal, decisions)

        for (d in decisions) {
            when (d) {
                Decision.EnterReels -> overlay.show()
                Decision.ExitReels -> overlay.hide()
                else -> Unit
            }
            // Never suspends on an unlimited channel; after close it fails without throwing.
            writes.trySend(d)
        }
    }

    /**
     * Runs before any queued decision, so stale sessions are closed before a new one opens.
     */
    private suspend fun applyWrites() {
        // Close any sessions still left open from before.
        repo.closeOpenSessions()

        // Session lifecycle is driven by [Decision]:
        //   - EnterReels  → open a fresh session
        //   - ReelConfirmed → record the reel into the current session
        //   - ExitReels   → close the session
        var sessionId: Long? = null
        for (d in writes) {
            when (d) {
                Decision.EnterReels -> {
                    // Replaces any current id without closing that session.
                    sessionId = repo.openSession()
                }
                Decision.ExitReels -> {
                    sessionId?.let { repo.closeSession(it) }
                    sessionId = null
                }
                is Decision.ReelConfirmed -> {
                    val sid = sessionId
                    // Reels confirmed outside a session are dropped.
                    if (sid != null) repo.record(sid, d.key, d.strategyId)
                }
                Decision.Ignore -> Unit
            }
        }
    }

    override fun onInterrupt() {}

    override fun onDestroy() {
        ReelServiceState.setConnected(false)
        // onDestroy can run before onServiceConnected assigned the overlay.
        if (::overlay.isInitialized) overlay.hide()
        // Closing ends the loop in applyWrites.
        writes.close()
        scope.cancel()
        super.onDestroy()
    }

    private companion object {
        /** How long to keep reading the profile once capture is armed. */
        const val CAPTURE_WINDOW_MS = 180_000L   // 3 minutes
        /** Pause after each push of today's totals. */
        const val PUSH_EVERY_MS = 2_000L
    }
}
