package com.zenretro.sync

/**
 * A signed-in Supabase auth session. The realtime channel reads only accessToken.
 */
data class Session(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
    val userId: String,
)
