package com.zenretro.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.zenretro.model.DayStats
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

/** One repository per process, made on first use. */
object ReelGraph {
    private var repo: ReelRepository? = null

    @Synchronized
    fun repository(context: Context): ReelRepository {
        val app = context.applicationContext
        return repo?.takeIf { it.app === app } ?: ReelRepository(app).also { repo = it }
    }
}

/** One confirmed reel view. */
data class ReelView(val at: Long, val key: String, val strategyId: String)

/** Sittings in Reels (sessions) and the reels confirmed in them, in SQLite. */
class ReelRepository(val app: Context) {
    private val db = object : SQLiteOpenHelper(app, "reels.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE sessions (id INTEGER PRIMARY KEY AUTOINCREMENT, started_at INTEGER NOT NULL, ended_at INTEGER)")
            db.execSQL("CREATE TABLE reels (id INTEGER PRIMARY KEY AUTOINCREMENT, session_id INTEGER NOT NULL, reel_key TEXT NOT NULL, strategy TEXT NOT NULL, seen_at INTEGER NOT NULL)")
            db.execSQL("CREATE INDEX reels_seen_at ON reels (seen_at)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }.writableDatabase

    /** Bumped after each write, so the flows below read again. */
    private val writes = MutableStateFlow(0)

    private fun startOfToday() = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    val todayCount: Flow<Int> = writes.map {
        db.rawQuery("SELECT COUNT(*) FROM reels WHERE seen_at >= ?", arrayOf(startOfToday().toString()))
            .use { c -> c.moveToFirst(); c.getInt(0) }
    }.flowOn(Dispatchers.IO)

    val todayStats: Flow<DayStats> = writes.map {
        val zone = ZoneId.systemDefault()
        DayStats.from(views(startOfToday()).map { it.at }) { t -> Instant.ofEpochMilli(t).atZone(zone).hour }
    }.flowOn(Dispatchers.IO)

    /** Reel views since [since], oldest first. */
    fun views(since: Long = 0): List<ReelView> =
        db.rawQuery("SELECT seen_at, reel_key, strategy FROM reels WHERE seen_at >= ? ORDER BY seen_at", arrayOf(since.toString()))
            .use { c -> List(c.count) { c.moveToNext(); ReelView(c.getLong(0), c.getString(1), c.getString(2)) } }

    fun openSession(): Long = db.insert("sessions", null, ContentValues().apply { put("started_at", System.currentTimeMillis()) })

    fun closeSession(id: Long) {
        db.update("sessions", ContentValues().apply { put("ended_at", System.currentTimeMillis()) }, "id = ?", arrayOf(id.toString()))
    }

    /** Ends sessions a killed service left open. */
    fun closeOpenSessions() {
        db.execSQL("UPDATE sessions SET ended_at = ? WHERE ended_at IS NULL", arrayOf(System.currentTimeMillis()))
    }

    fun record(sessionId: Long, key: String, strategyId: String) {
        db.insert("reels", null, ContentValues().apply {
            put("session_id", sessionId)
            put("reel_key", key)
            put("strategy", strategyId)
            put("seen_at", System.currentTimeMillis())
        })
        writes.value++
    }
}
