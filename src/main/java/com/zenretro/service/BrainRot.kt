package com.zenretro.service

import com.zenretro.R

/** How rotten the brain is after a day's reels: stage 0 is a day without reels. */
object BrainRot {
    /** The first count of stages 1 to 5. */
    private val starts = intArrayOf(1, 21, 51, 101, 201)
    private val sprites = intArrayOf(
        R.drawable.brainrot_0, R.drawable.brainrot_1, R.drawable.brainrot_2,
        R.drawable.brainrot_3, R.drawable.brainrot_4, R.drawable.brainrot_5,
    )
    private val labels = arrayOf("Fresh brain", "Lightly toasted", "Sizzling", "Melting", "Mush", "Full brainrot")

    fun stage(count: Int): Int = starts.count { count >= it }
    fun sprite(stage: Int): Int = sprites[stage.coerceIn(sprites.indices)]
    fun label(stage: Int): String = labels[stage.coerceIn(labels.indices)]
}
