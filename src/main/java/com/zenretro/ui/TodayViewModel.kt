/*
 * Gives the Today screen its live numbers and writes the user's data out as tab-separated files.
 * Today's stats come from the repository as a StateFlow that starts at DayStats.EMPTY and keeps
 * the upstream running for 5 seconds after the last collector leaves, so a quick rotation doesn't
 * restart it. Both exports go through write, which builds the text and saves it off the main
 * thread. It then posts either the saved path or a failure message to exportMessage for the screen
 * to show.
 */
package com.zenretro.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenretro.data.ReelGraph
import com.zenretro.model.DayStats
import com.zenretro.service.ReelServiceState
import java.io.File
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Today's numbers and the exports. */
class TodayViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = ReelGraph.repository(app)

    val stats: StateFlow<DayStats> = repo.todayStats.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), DayStats.EMPTY)

    /** When the service last mapped an event. */
    val lastEventAt: StateFlow<Long?> = ReelServiceState.recorder.lastEventAt

    private val _exportMessage = MutableStateFlow<String?>(null)
    val exportMessage: StateFlow<String?> = _exportMessage.asStateFlow()

    /** Writes every reel view with its time to a file. */
    fun export() = write("reels") {
        // The header row is the prefix, so with no views the file holds only that header; at is
        // epoch milliseconds, printed as an ISO-8601 instant.
        repo.views().joinToString("\n", "time\treel\tstrategy\n") { "${Instant.ofEpochMilli(it.at)}\t${it.key}\t${it.strategyId}" }
    }

    /** Writes what the service recorded: signals and the decisions they gave. */
    fun exportCapture() = write("capture") { ReelServiceState.recorder.lines().joinToString("\n", "time\tsignal\tdecisions\n") }

    private fun write(name: String, text: () -> String) {
        viewModelScope.launch {
            // Any exception from building the text or writing the file becomes the "Export failed"
            // message instead of escaping the coroutine.
            _exportMessage.value = runCatching {
                withContext(Dispatchers.IO) {
                    val app = getApplication<Application>()
                    // Falls back to internal storage when getExternalFilesDir returns null; the
                    // millisecond timestamp keeps later exports from overwriting earlier ones.
                    val file = File(app.getExternalFilesDir(null) ?: app.filesDir, "brainrot-$name-${System.currentTimeMillis()}.tsv")
                    file.writeText(text())
                    "Saved to ${file.absolutePath}"
                }
            }.getOrElse { "Export failed: ${it.message}" }
        }
    }
}
