/*
 * Plain JUnit checks of the app's pure rules: how Detector turns signals into decisions over a
 * sitting, which raw accessibility events SignalMapper keeps, the count thresholds of BrainRot
 * stages, and reading an invite code back out of an invite link.
 */
package com.zenretro

import android.view.accessibility.AccessibilityEvent.TYPE_VIEW_SCROLLED
import android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
import com.zenretro.detect.Detector
import com.zenretro.detect.RawEvent
import com.zenretro.detect.Signal
import com.zenretro.detect.SignalMapper
import com.zenretro.model.Decision
import com.zenretro.model.Decision.EnterReels
import com.zenretro.model.Decision.ExitReels
import com.zenretro.model.Decision.Ignore
import com.zenretro.model.Decision.ReelConfirmed
import com.zenretro.service.BrainRot
import com.zenretro.sync.SyncRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RulesTest {
    private val detector = Detector()
    /**
     * Hash defaults to 0 and the last argument is always 0 here.
     */
    private fun reel(index: Int, hash: Int = 0) = detector.accept(Signal.ReelShown(index, hash, 0))
    private fun screen(pkg: String) = detector.accept(Signal.ScreenChanged(pkg, null, 0))

    @Test
    fun detectorCountsEachReelOncePerSitting() {
        assertEquals(emptyList<Decision>(), screen("com.whatsapp"))
        // The first reel both enters reels and confirms i0 by page index; showing the same page
        // again in the same sitting gives Ignore.
        assertEquals(listOf(EnterReels, ReelConfirmed("i0", "page-index")), reel(0))
        assertEquals(listOf(Ignore), reel(0))
        // With a nonzero hash, page 1 is confirmed by the description strategy as d42.
        assertEquals(listOf(ReelConfirmed("d42", "description")), reel(1, 42))
        // A screen change to Instagram itself ends the sitting, and a later foreign screen outside
        // reels yields no decisions.
        assertEquals(listOf(ExitReels), screen(SignalMapper.INSTAGRAM))
        assertEquals(emptyList<Decision>(), screen("com.whatsapp"))
        // Coming back starts a new sitting, where the same page counts again.
        assertEquals(listOf(EnterReels, ReelConfirmed("i0", "page-index")), reel(0))
    }

    @Test
    fun mapperKeepsReelsPagerScrollsAndScreenChanges() {
        fun raw(type: Int, pkg: String, viewId: String?) =
            RawEvent(type, pkg, "x", 3, 3, 10, 0, 0, viewId, "androidx.recyclerview.widget.RecyclerView", 7, 1)
        assertEquals(Signal.ReelShown(3, 7, 1), SignalMapper.map(raw(TYPE_VIEW_SCROLLED, SignalMapper.INSTAGRAM, SignalMapper.REELS_PAGER_ID)))
        // A scroll of another Instagram view, or of the pager id in another package, maps to
        // nothing.
        assertNull(SignalMapper.map(raw(TYPE_VIEW_SCROLLED, SignalMapper.INSTAGRAM, "com.instagram.android:id/feed")))
        assertNull(SignalMapper.map(raw(TYPE_VIEW_SCROLLED, "com.other", SignalMapper.REELS_PAGER_ID)))
        assertEquals(Signal.ScreenChanged("com.other", "x", 1), SignalMapper.map(raw(TYPE_WINDOW_STATE_CHANGED, "com.other", null)))
    }

    @Test
    fun brainRotStagesRiseWithTheCount() {
        // Worked thresholds: 0 gives stage 0, 1 through 20 give 1, 21 gives 2, 51 gives 3, 101
        // gives 4 and 201 gives 5.
        assertEquals(listOf(0, 1, 1, 2, 3, 4, 5), listOf(0, 1, 20, 21, 51, 101, 201).map(BrainRot::stage))
    }

    @Test
    fun inviteLinksCarryTheirCode() {
        assertEquals("AB12CD", SyncRepository.findCode("Add me: " + SyncRepository.inviteLink("AB12CD")))
        // A bare code without the link around it is not found, and null input gives null.
        assertNull(SyncRepository.findCode("AB12CD"))
        assertNull(SyncRepository.findCode(null))
    }
}
