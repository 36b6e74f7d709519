package com.zenretro.service

import com.zenretro.detect.Signal
import com.zenretro.model.Decision
import com.zenretro.model.IgAccount
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** What the running service shares with the app: whether it's connected, the profile capture and the recorder. */
object ReelServiceState {
    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    fun setConnected(connected: Boolean) { _connected.value = connected }

    private val _captureArmed = MutableStateFlow(false)
    /** While true the service reads the visible Instagram profile. */
    val captureArmed: StateFlow<Boolean> = _captureArmed.asStateFlow()
    val capturing: StateFlow<Boolean> get() = captureArmed

    private val _captured = MutableStateFlow<IgAccount?>(null)
    /** The account the service read, until the app consumes it. */
    val captured: StateFlow<IgAccount?> = _captured.asStateFlow()

    fun armCapture() { _captureArmed.value = true }
    fun disarmCapture() { _captureArmed.value = false }

    /** Keeps [account] and ends the capture. */
    fun deliver(account: IgAccount) {
        _captured.value = account
        _captureArmed.value = false
    }

    fun consumeCaptured() { _captured.value = null }

    val recorder = Recorder()

    /** The latest signals and the decisions they gave, for the capture export. */
    class Recorder {
        private val lines = ArrayDeque<String>()
        private val _lastEventAt = MutableStateFlow<Long?>(null)
        /** Wall-clock time of the last mapped event. */
        val lastEventAt: StateFlow<Long?> = _lastEventAt.asStateFlow()

        @Synchronized
        fun record(signal: Signal, decisions: List<Decision>) {
            val now = System.currentTimeMillis()
            _lastEventAt.value = now
            lines.addLast("${Instant.ofEpochMilli(now)}\t$signal\t$decisions")
            if (lines.size > MAX_LINES) lines.removeFirst()
        }

        @Synchronized
        fun lines(): List<String> = lines.toList()

        private companion object {
            const val MAX_LINES = 5_000
        }
    }
}
