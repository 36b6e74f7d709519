package com.zenretro.model

/**
 * A group of Reel views with no quiet gap longer than [DayStats.SITTING_GAP_MS].
 * [durationMs] is the time from the first view to the last.
 */
data class Sitting(val start: Long, val end: Long, val reels: Int) {
    /**
     * A one-view sitting lasts 0 ms. This is non-negative only when times were sorted.
     */
    val durationMs: Long get() = end - start
}
