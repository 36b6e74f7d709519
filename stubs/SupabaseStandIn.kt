/*
 * Stand-in for the app's Supabase project, which can't be had here. It serves, in memory, what
 * the app calls: anonymous sign-in and token refresh (auth/v1), the profiles and daily_stats
 * tables and the redeem_invite, friends_today and remove_friend functions (rest/v1), and the
 * Realtime websocket, which sends each daily_stats write to the sockets of the writer and their
 * friends. Built on OkHttp's MockWebServer; run in-process by the start and the tests.
 */
package com.zenretro.stubs

import java.net.InetAddress
import java.time.Instant
import java.util.UUID
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class SupabaseStandIn : Dispatcher() {
    private class Refused(val code: Int, message: String) : Exception(message)

    private val users = HashMap<String, String>()          // access token -> user id
    private val refreshTokens = HashMap<String, String>()  // refresh token -> user id
    private val profiles = HashMap<String, JSONObject>()   // user id -> row
    private val friends = HashMap<String, MutableSet<String>>()
    private val stats = HashMap<String, JSONObject>()      // "user id/day" -> row
    private val sockets = HashMap<WebSocket, String>()     // socket -> user id
    private val server = MockWebServer().also { it.dispatcher = this }

    /** Listens where [url] (the app's supabase_url setting) points. */
    fun start(url: String) = apply { url.toHttpUrl().let { server.start(InetAddress.getByName(it.host), it.port) } }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        val url = request.requestUrl!!
        if (url.encodedPath == "/realtime/v1/websocket") return MockResponse().withWebSocketUpgrade(realtime)
        val body = request.body.readUtf8().let { if (it.startsWith("{")) JSONObject(it) else JSONObject() }
        try {
            val answer: Any = when (url.encodedPath) {
                "/auth/v1/signup" -> signIn(UUID.randomUUID().toString())
                "/auth/v1/token" -> signIn(refreshTokens.remove(body.optString("refresh_token")) ?: throw Refused(400, "Invalid Refresh Token"))
                else -> {
                    val me = users[request.getHeader("Authorization")?.removePrefix("Bearer ")] ?: throw Refused(401, "Invalid JWT")
                    rest(me, request.method, url.encodedPath, url.queryParameter("user_id"), body)
                }
            }
            MockResponse().setBody(answer.toString())
        } catch (e: Refused) {
            MockResponse().setResponseCode(e.code).setBody(JSONObject().put("message", e.message).toString())
        }
    }

    private fun signIn(userId: String): JSONObject {
        // Tokens here are random UUIDs rather than the signed JWTs Supabase Auth issues, and an
        // access token never expires even though expires_in says 3600.
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        users[access] = userId
        refreshTokens[refresh] = userId
        return JSONObject().put("access_token", access).put("refresh_token", refresh).put("expires_in", 3600)
            .put("user", JSONObject().put("id", userId))
    }

    private fun friendsOf(id: String) = friends.getOrPut(id) { HashSet() }

    private fun rest(me: String, method: String?, path: String, userFilter: String?, body: JSONObject): Any = when (path) {
        "/rest/v1/profiles" -> {
            if (body.getString("id") != me) throw Refused(403, "new row violates row-level security policy for table \"profiles\"")
            val row = profiles.getOrPut(me) { JSONObject().put("id", me).put("invite_code", newCode()) }
            row.put("username", body.getString("username")).put("full_name", body.opt("full_name"))
            JSONArray().put(row)
        }
        "/rest/v1/daily_stats" -> if (method == "GET") {
            // Only the eq. user_id filter is read. Other PostgREST parameters such as select,
            // order or further filters, which the real service applies, are ignored here, and rows
            // always come newest day first.
            val user = userFilter?.removePrefix("eq.")
            JSONArray(stats.values.filter { it.getString("user_id") == user && (user == me || user in friendsOf(me)) }
                .sortedByDescending { it.getString("day") })
        } else {
            if (body.getString("user_id") != me) throw Refused(403, "new row violates row-level security policy for table \"daily_stats\"")
            val row = JSONObject(body.toString()).put("updated_at", Instant.now().toString())
            stats["$me/${row.getString("day")}"] = row
            val change = JSONObject().put("topic", "realtime:daily_stats").put("event", "postgres_changes").put("ref", JSONObject.NULL)
                .put("payload", JSONObject().put("data", JSONObject().put("table", "daily_stats").put("type", "UPDATE").put("record", row)))
            sockets.filterValues { it == me || it in friendsOf(me) }.keys.forEach { it.send(change.toString()) }
            ""
        }
        "/rest/v1/rpc/redeem_invite" -> {
            if (me !in profiles) throw Refused(400, "Connect your Instagram first")
            val code = body.getString("code").trim().uppercase()
            val owner = profiles.values.find { it.getString("invite_code") == code } ?: throw Refused(400, "No one has the invite code $code")
            val id = owner.getString("id")
            if (id == me) throw Refused(400, "That's your own invite code")
            friendsOf(me) += id
            friendsOf(id) += me
            JSONObject().put("id", id).put("username", owner.getString("username")).put("full_name", owner.opt("full_name"))
        }
        "/rest/v1/rpc/friends_today" -> JSONArray(friendsOf(me).map { id ->
            val p = profiles.getValue(id)
            val row = JSONObject().put("id", id).put("username", p.getString("username")).put("full_name", p.opt("full_name"))
            stats["$id/${body.getString("day")}"]?.let { s -> listOf("day", "reels", "seconds", "updated_at").forEach { row.put(it, s.get(it)) } }
            row
        })
        "/rest/v1/rpc/remove_friend" -> {
            val id = body.getString("friend_id")
            friendsOf(me) -= id
            friendsOf(id) -= me
            ""
        }
        else -> throw Refused(404, "No route for $path")
    }

    private fun newCode(): String {
        val letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        while (true) {
            val code = (1..6).map { letters.random() }.joinToString("")
            if (profiles.values.none { it.getString("invite_code") == code }) return code
        }
    }

    /** Phoenix frames: joins are acknowledged as the token's user, heartbeats answered, tokens swapped. */
    private val realtime = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@SupabaseStandIn) {
            val msg = JSONObject(text)
            val payload = msg.optJSONObject("payload") ?: JSONObject()
            when (msg.getString("event")) {
                "phx_join", "access_token" -> users[payload.optString("access_token")]?.let { sockets[webSocket] = it }
            }
            if (msg.getString("event") in setOf("phx_join", "heartbeat")) {
                val status = if (msg.getString("event") == "heartbeat" || webSocket in sockets) "ok" else "error"
                webSocket.send(JSONObject().put("topic", msg.getString("topic")).put("event", "phx_reply").put("ref", msg.opt("ref"))
                    .put("payload", JSONObject().put("status", status).put("response", JSONObject())).toString())
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(this@SupabaseStandIn) { sockets -= webSocket }
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(this@SupabaseStandIn) { sockets -= webSocket }
        }
    }
}
