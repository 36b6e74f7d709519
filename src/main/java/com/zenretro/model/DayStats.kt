package com.zenretro.model

/**
 * One calendar day of Reel views, rolled up. Pure data — all the grouping
 * happens in [from], which takes raw timestamps.
 */
data class DayStats(
    val count: Int,
    val hourly: List<Int>,
    val sittings: List<Sitting>,
    val lastAt: Long?,
) {
    /** Sum of sitting durations: time actually spent scrolling reels. */
    val scrollingMs: Long get() = sittings.sumOf { it.durationMs }

    /**
     * Mean seconds per Reel, across sittings, gaps excluded. Null when no
     * sitting has 2+ views (and so no measurable gap).
     */
    val secondsPerReel: Long?
        get() = sittings.sumOf { it.reels - 1 }
            .takeIf { it > 0 }
            ?.let { scrollingMs / it / 1000 }

    companion object {
        /** Longest quiet gap between two views of the same sitting. */
        const val SITTING_GAP_MS = 180_000L

        /** A day with no views. */
        val EMPTY = DayStats(0, List(24) { 0 }, emptyList(), null)

        /**
         * [times] must be sorted ascending. Views are counted per hour via
         * [hourOf] and grouped into sittings split at gaps longer than
         * [SITTING_GAP_MS].
         */
        fun from(
            times: List<Long>,
            hourOf: (Long) -> Int,
        ): DayStats {
            if (times.isEmpty()) return EMPTY
            val hourly = IntArray(24)
            val sittings = mutableListOf<Sitting>()
            // Seeding end with the first view gives it a gap of 0, so the loop never closes an
            // empty sitting.
            var start = times[0]
            var end = times[0]
            var reels = 0
            // Example: views at 0, 60 and 300 s split into (0, 60 s, 2 reels) and (300 s, 300 s, 1
            // reel). A gap of exactly 180 s would not split.
            for (t in times) {
                // hourOf must return 0..23; any other value throws.
                hourly[hourOf(t)]++
                if (t - end > SITTING_GAP_MS) {
                    sittings += Sitting(start, end, reels)
                    start = t
                    reels = 0
                }
                reels++
                end = t
            }
            // The last sitting is closed only here, after the loop.
            sittings += Sitting(start, end, reels)
            return DayStats(times.size, hourly.toList(), sittings, times.last())
        }
    }
}
