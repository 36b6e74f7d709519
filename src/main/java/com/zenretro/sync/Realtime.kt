/*
 * Opens a Supabase Realtime websocket that speaks the Phoenix channel protocol, joins a channel
 * for row changes on public.daily_stats, and turns join acknowledgements and change events into
 * Unit emissions. A child coroutine sends heartbeats and pushes the access token again whenever
 * the session's token changes. Any close, error or failure ends the flow with an exception, and
 * retryWhen then reruns the whole block on a new socket. The ref counter and token are shared by
 * the listener and the heartbeat loop.
 */
package com.zenretro.sync

import android.util.Log
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "BrainrotRealtime"

/**
 * Every frame takes the next value of the shared counter, so refs are unique and rising, starting
 * at "1".
 */
private fun message(topic: String, ref: AtomicInteger, event: String, payload: JSONObject) =
    JSONObject()
        .put("topic", topic)
        .put("event", event)
        .put("payload", payload)
        .put("ref", ref.incrementAndGet().toString())
        .toString()

/**
 * Emits Unit whenever daily_stats changes or the channel join is acknowledged, as a cold Flow
 * that reconnects with capped exponential backoff.
 */
fun dailyStatsChanges(api: Supabase): Flow<Unit> = callbackFlow {
    val topic = "realtime:daily_stats"
    val ref = AtomicInteger(0)
    // The loop below updates this value, so the join on each new socket sends whatever token is
    // current when the block starts.
    var token = api.session().accessToken

    val ws = api.http.newWebSocket(Request.Builder().url(api.realtimeUrl).build(), object : WebSocketListener() {
        override fun onOpen(ws: WebSocket, response: Response) {
            ws.send(message(topic, ref, "phx_join", JSONObject()
                .put("config", JSONObject()
                    .put("broadcast", JSONObject().put("ack", false).put("self", false))
                    .put("presence", JSONObject().put("key", ""))
                    .put("postgres_changes", JSONArray().put(
                        JSONObject().put("event", "*").put("schema", "public").put("table", "daily_stats"),
                    ))
                    .put("private", false))
                .put("access_token", token)))
        }

        override fun onMessage(ws: WebSocket, text: String) {
            // Frames that are not JSON are dropped, and the topic check also filters out heartbeat
            // replies, which arrive on "phoenix".
            val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
            if (msg.optString("topic") != topic) return
            when (val event = msg.optString("event")) {
                "postgres_changes" -> trySend(Unit)
                "phx_reply" -> if (msg.optJSONObject("payload")?.optString("status") == "ok") {
                    // A successful join also emits, so the collector can reload after every
                    // connect or reconnect.
                    trySend(Unit)
                } else {
                    Log.w(TAG, "join refused: $text")
                }
                "phx_close", "phx_error" -> close(SyncException("realtime $event"))
                "system" -> if (msg.optJSONObject("payload")?.optString("status") == "error") {
                    Log.w(TAG, "system: $text")
                }
                else -> {}
            }
        }

        override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
            // Closing with a cause fails the flow, and retryWhen reconnects.
            close(t)
        }
        override fun onClosed(ws: WebSocket, code: Int, reason: String) {
            // A normal server close is still raised as an error so that retryWhen reconnects.
            close(SyncException("realtime closed $code"))
        }
    })

    // Heartbeat every 25s and push a refreshed access token when it changes.
    launch {
        while (true) {
            delay(25_000)
            ws.send(message("phoenix", ref, "heartbeat", JSONObject()))
            val fresh = api.session().accessToken
            if (fresh != token) {
                token = fresh
                ws.send(message(topic, ref, "access_token", JSONObject().put("access_token", fresh)))
            }
        }
    }

    // This runs on cancellation or close. The launched loop belongs to this scope and stops with
    // it.
    awaitClose {
        ws.close(1000, null)
    }
}.retryWhen { cause, attempt ->
    // Always retries; the caller never sees the failure.
    Log.w(TAG, "realtime dropped (${cause.message}), retry #$attempt")
    // The delay is 1s for attempt 0 and 8s for attempt 3. From attempt 5 on, 32000 is capped to
    // 30s.
    delay((1_000L shl attempt.toInt().coerceAtMost(5)).coerceAtMost(30_000))
    true
}
