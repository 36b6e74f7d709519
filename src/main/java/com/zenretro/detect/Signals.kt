package com.zenretro.detect

import android.view.accessibility.AccessibilityEvent
import com.zenretro.model.Decision

/** The parts of an [AccessibilityEvent] the detector looks at, copied so they outlive the event. */
data class RawEvent(
    val eventType: Int,
    val packageName: String?,
    val className: String?,
    val fromIndex: Int,
    val toIndex: Int,
    val itemCount: Int,
    val scrollDeltaY: Int,
    val scrollY: Int,
    val sourceViewId: String?,
    val sourceClassName: String?,
    val descriptionHash: Int,
    val timestampMs: Long,
)

/** What one event means for Reel counting. */
sealed interface Signal {
    /** Instagram's Reels viewer shows the reel at [index]; [descriptionHash] is 0 when it has none. */
    data class ReelShown(val index: Int, val descriptionHash: Int, val atMs: Long) : Signal

    /** Another screen came up, in Instagram or in another app. */
    data class ScreenChanged(val packageName: String?, val className: String?, val atMs: Long) : Signal
}

/** Turns accessibility events into [Signal]s; everything else is dropped. */
object SignalMapper {
    const val INSTAGRAM = "com.instagram.android"

    /** The vertical pager of Instagram's Reels viewer. */
    const val REELS_PAGER_ID = "com.instagram.android:id/clips_viewer_view_pager"

    /** The classes that pager is built on. */
    val REELS_PAGER_CLASSES = setOf("androidx.viewpager.widget.ViewPager", "androidx.recyclerview.widget.RecyclerView")

    /** Only Instagram's scroll events are told apart by their source view. */
    fun needsSource(type: Int, pkg: String?): Boolean =
        pkg == INSTAGRAM && type == AccessibilityEvent.TYPE_VIEW_SCROLLED

    fun map(raw: RawEvent): Signal? = when {
        raw.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED ->
            Signal.ScreenChanged(raw.packageName, raw.className, raw.timestampMs)
        raw.packageName == INSTAGRAM && raw.eventType == AccessibilityEvent.TYPE_VIEW_SCROLLED &&
            raw.sourceViewId == REELS_PAGER_ID && raw.sourceClassName in REELS_PAGER_CLASSES ->
            Signal.ReelShown(raw.fromIndex, raw.descriptionHash, raw.timestampMs)
        else -> null
    }
}

/**
 * The Reels state machine: entering the viewer, each new reel in it once per sitting, and
 * leaving it.
 */
class Detector {
    private var inReels = false
    private val seen = HashSet<String>()

    fun reset() {
        inReels = false
        seen.clear()
    }

    fun accept(signal: Signal): List<Decision> = when (signal) {
        is Signal.ReelShown -> {
            val out = mutableListOf<Decision>()
            if (!inReels) {
                inReels = true
                seen.clear()
                out += Decision.EnterReels
            }
            // A reel's description tells it apart best; without one its page index does.
            val (key, strategy) = if (signal.descriptionHash != 0) "d${signal.descriptionHash}" to "description"
                else "i${signal.index}" to "page-index"
            out += if (seen.add(key)) Decision.ReelConfirmed(key, strategy) else Decision.Ignore
            out
        }
        is Signal.ScreenChanged -> if (inReels) {
            inReels = false
            listOf(Decision.ExitReels)
        } else emptyList()
    }
}
