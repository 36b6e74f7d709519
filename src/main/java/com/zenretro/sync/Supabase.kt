package com.zenretro.sync

import android.content.Context
import com.zenretro.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** A failed call to the backend, with the backend's message. */
class SyncException(message: String) : Exception(message)

/**
 * The Supabase project: its HTTP API (auth and PostgREST) and Realtime's address, as the
 * signed-in [Session]. URL and key are the supabase_url and supabase_key settings.
 */
class Supabase(context: Context) {
    private val url = context.getString(R.string.supabase_url).trimEnd('/')
    private val key = context.getString(R.string.supabase_key)
    private val prefs = context.getSharedPreferences("supabase", Context.MODE_PRIVATE)
    private val lock = Mutex()
    private var current: Session? = prefs.getString("refresh_token", null)?.let {
        Session(prefs.getString("access_token", "")!!, it, prefs.getLong("expires_at", 0), prefs.getString("user_id", "")!!)
    }

    val http = OkHttpClient()
    val realtimeUrl = url.replaceFirst("http", "ws") + "/realtime/v1/websocket?apikey=$key&vsn=1.0.0"

    /** The signed-in session: an anonymous sign-in the first time, refreshed once it has expired. */
    suspend fun session(): Session = lock.withLock {
        val s = current
        when {
            s == null -> signIn("/auth/v1/signup", JSONObject())
            System.currentTimeMillis() >= s.expiresAt -> signIn("/auth/v1/token?grant_type=refresh_token", JSONObject().put("refresh_token", s.refreshToken))
            else -> s
        }
    }

    private suspend fun signIn(path: String, body: JSONObject): Session {
        val j = JSONObject(call(Request.Builder().url(url + path).post(body.toString().toRequestBody(JSON))))
        val s = Session(j.getString("access_token"), j.getString("refresh_token"),
            System.currentTimeMillis() + j.getLong("expires_in") * 1000, j.getJSONObject("user").getString("id"))
        prefs.edit().putString("access_token", s.accessToken).putString("refresh_token", s.refreshToken)
            .putLong("expires_at", s.expiresAt).putString("user_id", s.userId).apply()
        current = s
        return s
    }

    /** Calls [path] as the signed-in user and returns the answer's body. */
    suspend fun request(method: String, path: String, body: JSONObject? = null, prefer: String? = null): String {
        val b = Request.Builder().url(url + path).method(method, body?.toString()?.toRequestBody(JSON))
            .header("Authorization", "Bearer ${session().accessToken}")
        prefer?.let { b.header("Prefer", it) }
        return call(b)
    }

    private suspend fun call(b: Request.Builder): String = withContext(Dispatchers.IO) {
        http.newCall(b.header("apikey", key).build()).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) {
                throw SyncException(runCatching { JSONObject(text).getString("message") }.getOrElse { "Server error ${r.code}" })
            }
            text
        }
    }

    private companion object {
        val JSON = "application/json".toMediaType()
    }
}
