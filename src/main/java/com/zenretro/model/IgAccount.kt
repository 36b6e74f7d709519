package com.zenretro.model

/**
 * An Instagram account: its username and optional display name.
 */
data class IgAccount(
    val username: String,
    val fullName: String?,
) {
    companion object {
        /** Valid Instagram usernames: 30 chars max, [a-z0-9._] only. */
        private val VALID_USERNAME = Regex("^[a-z0-9._]{1,30}$")

        /**
         * Picks a username out of raw view text like
         * "sample.user\nSample Study Group" — lowercase it, take the first run
         * of allowed characters, and check it actually matches Instagram's rules.
         * Returns null for anything that doesn't.
         */
        fun cleanUsername(raw: String?): String? {
            // Splits on runs of disallowed characters and keeps the first piece, so the example
            // yields "sample.user". Null or symbol-only input returns null.
            val candidate = raw
                ?.lowercase()
                ?.split(Regex("[^a-z0-9._]+"))
                ?.firstOrNull { it.isNotEmpty() }
                ?: return null
            // A piece over 30 characters is rejected, not truncated.
            return candidate.takeIf { VALID_USERNAME.matches(it) }
        }

        /**
         * Display names are user-controlled free text, so trim and cap the
         * length at 64 characters; blank names become null.
         */
        fun cleanFullName(raw: String?): String? =
            raw?.trim()?.take(64)?.takeIf { it.isNotEmpty() }
    }
}
