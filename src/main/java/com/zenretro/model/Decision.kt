package com.zenretro.model

/** What the detector concluded from one signal. */
sealed interface Decision {
    /** Instagram's Reels viewer came up. */
    data object EnterReels : Decision

    /** The Reels viewer was left, for another Instagram screen or another app. */
    data object ExitReels : Decision

    /** A reel not yet counted in this sitting; [strategyId] names the rule that confirmed it. */
    data class ReelConfirmed(val key: String, val strategyId: String) : Decision

    /** A reel already counted in this sitting. */
    data object Ignore : Decision
}
