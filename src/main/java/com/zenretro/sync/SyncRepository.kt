package com.zenretro.sync

import android.content.Context
import android.util.Log
import com.zenretro.model.IgAccount
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/** One repository per process, made on first use. */
object SyncGraph {
    private var repo: SyncRepository? = null

    @Synchronized
    fun repository(context: Context): SyncRepository {
        val app = context.applicationContext
        return repo?.takeIf { it.app === app } ?: SyncRepository(app).also { repo = it }
    }
}

/** The user's profile on the backend; [inviteCode] is what friends redeem. */
data class Profile(val id: String, val username: String, val fullName: String?, val inviteCode: String) {
    val hasProfile: Boolean get() = inviteCode.isNotEmpty()
}

/** One day's totals of a user. */
data class DayTotal(val day: LocalDate, val reels: Int, val seconds: Int)

/** The user's own totals for [day], as pushed to friends. */
data class TodayTotals(val day: LocalDate, val reels: Int, val seconds: Int)

/** A friend, with the totals of the day asked for and when they last changed. */
data class Friend(val id: String, val username: String, val fullName: String?, val today: DayTotal?, val updatedAt: Instant?) {
    fun reelsOn(day: LocalDate): Int = if (today?.day == day) today.reels else 0
}

/** Profile, friends and daily totals on the Supabase backend, and what the app keeps of them. */
class SyncRepository(val app: Context, private val api: Supabase = Supabase(app)) {
    private val prefs = app.getSharedPreferences("sync", Context.MODE_PRIVATE)

    private val _profile = MutableStateFlow(prefs.getString("profile", null)?.let { profileOf(JSONObject(it)) })
    val profile: StateFlow<Profile?> = _profile.asStateFlow()

    private val _pendingInvite = MutableStateFlow(prefs.getString("pending_invite", null))
    val pendingInvite: StateFlow<String?> = _pendingInvite.asStateFlow()

    fun setPendingInvite(code: String) {
        prefs.edit().putString("pending_invite", code).apply()
        _pendingInvite.value = code
    }

    fun clearPendingInvite() {
        prefs.edit().remove("pending_invite").apply()
        _pendingInvite.value = null
    }

    val onboardingSkipped: Boolean get() = prefs.getBoolean("onboarding_skipped", false)

    fun setOnboardingSkipped(skipped: Boolean) = prefs.edit().putBoolean("onboarding_skipped", skipped).apply()

    private fun seenCodes(): Set<String> = prefs.getStringSet("clipboard_seen", emptySet())!!

    fun clipboardSeen(code: String) = code in seenCodes()

    fun markClipboardSeen(code: String) = prefs.edit().putStringSet("clipboard_seen", seenCodes() + code).apply()

    /** Signs in and makes or updates the profile of [account]. */
    suspend fun connect(account: IgAccount) {
        val body = JSONObject().put("id", api.session().userId).put("username", account.username)
            .put("full_name", account.fullName ?: JSONObject.NULL)
        val row = JSONArray(api.request("POST", "/rest/v1/profiles?on_conflict=id", body, "resolution=merge-duplicates,return=representation"))
            .getJSONObject(0)
        prefs.edit().putString("profile", row.toString()).apply()
        _profile.value = profileOf(row)
    }

    /** Redeems a friend's invite code; both become friends. */
    suspend fun redeem(code: String): Friend =
        friendOf(JSONObject(api.request("POST", "/rest/v1/rpc/redeem_invite", JSONObject().put("code", code))))

    /** Friends with today's totals. */
    suspend fun friends(): List<Friend> =
        rows(api.request("POST", "/rest/v1/rpc/friends_today", JSONObject().put("day", LocalDate.now().toString()))).map(::friendOf)

    /** A friend's daily totals, newest first. */
    suspend fun history(friendId: String): List<DayTotal> =
        rows(api.request("GET", "/rest/v1/daily_stats?select=day,reels,seconds&user_id=eq.$friendId&order=day.desc")).map(::dayOf)

    /** Stores today's totals for friends to see; without a profile there is nothing to store them on. */
    suspend fun push(totals: TodayTotals) {
        val me = profile.value ?: return
        val body = JSONObject().put("user_id", me.id).put("day", totals.day.toString())
            .put("reels", totals.reels).put("seconds", totals.seconds)
        // Best effort: the next change or resume pushes again.
        runCatching { api.request("POST", "/rest/v1/daily_stats?on_conflict=user_id,day", body, "resolution=merge-duplicates") }
            .onFailure { Log.w("BrainrotSync", "push failed: ${it.message}") }
    }

    suspend fun removeFriend(friendId: String) {
        api.request("POST", "/rest/v1/rpc/remove_friend", JSONObject().put("friend_id", friendId))
    }

    /** Emits whenever a daily total the user may see changes. */
    fun changes(): Flow<Unit> = dailyStatsChanges(api)

    private fun rows(json: String) = JSONArray(json).let { a -> List(a.length()) { a.getJSONObject(it) } }

    private fun profileOf(j: JSONObject) =
        Profile(j.getString("id"), j.getString("username"), j.str("full_name"), j.str("invite_code").orEmpty())

    private fun dayOf(j: JSONObject) = DayTotal(LocalDate.parse(j.getString("day")), j.getInt("reels"), j.getInt("seconds"))

    private fun friendOf(j: JSONObject) = Friend(
        j.getString("id"), j.getString("username"), j.str("full_name"),
        j.str("day")?.let { dayOf(j) }, j.str("updated_at")?.let(Instant::parse),
    )

    private fun JSONObject.str(key: String): String? = if (isNull(key)) null else getString(key)

    companion object {
        private const val LINK = "https://zenretro.com/invite/"
        private val LINK_CODE = Regex("""zenretro\.com/invite/([A-Z0-9]{6})\b""")

        /** The link that opens the app on [code] (the manifest's VIEW filter). */
        fun inviteLink(code: String) = LINK + code

        /** The invite code in an invite link within [text], if any. */
        fun findCode(text: String?): String? = text?.let { LINK_CODE.find(it)?.groupValues?.get(1) }
    }
}
