package com.zenretro.sync

/**
 * Only accessToken is read by the realtime code shown.
 */
data class Session(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
    val userId: String,
)
