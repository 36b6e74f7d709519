/*
 * Checks SyncRepository against SupabaseStandIn with users built on OtherUser, so each keeps
 * separate preferences. It covers redeeming an invite, both friend lists, live change events,
 * per-day history and removal, and the refusal messages for an unknown code and for one's own
 * code.
 */
package com.zenretro

import com.zenretro.model.IgAccount
import com.zenretro.stubs.SupabaseStandIn
import com.zenretro.sync.SyncException
import com.zenretro.sync.SyncRepository
import com.zenretro.sync.TodayTotals
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val standIn = SupabaseStandIn().start(app.getString(R.string.supabase_url))
    private val today = LocalDate.now()

    @After
    fun stop() = standIn.stop()

    private suspend fun user(name: String) = SyncRepository(OtherUser(app, name)).apply { connect(IgAccount(name, null)) }

    @Test
    fun friendsSeeEachOthersTotalsLive() = runBlocking {
        val ann = user("ann")
        val bob = user("bob")
        assertEquals("ann", bob.redeem(ann.profile.value!!.inviteCode).username)
        assertEquals(listOf("bob"), ann.friends().map { it.username })
        val changes = Channel<Unit>(Channel.UNLIMITED)
        // Collection runs on the IO dispatcher and sends into an unlimited channel, so a send
        // never suspends the collector.
        val live = launch(Dispatchers.IO) { bob.changes().collect { changes.send(Unit) } }
        withTimeout(10_000) { changes.receive() } // joined
        ann.push(TodayTotals(today, 12, 300))
        withTimeout(10_000) { changes.receive() }
        live.cancel()
        assertEquals(12, bob.friends().single().reelsOn(today))
        // The history holds one row, today with 12 reels, from the single push.
        assertEquals(listOf(today to 12), bob.history(ann.profile.value!!.id).map { it.day to it.reels })
        // bob removes the friendship and ann's list is empty too, because removal applies to both
        // sides.
        bob.removeFriend(ann.profile.value!!.id)
        assertTrue(ann.friends().isEmpty())
    }

    @Test
    fun unknownAndOwnCodesAreRefused() = runBlocking {
        val ann = user("ann")
        val unknown = runCatching { ann.redeem("ZZZZZZ") }.exceptionOrNull()
        // The refusal reaches the caller as a SyncException carrying the server's message, code
        // included.
        assertEquals("No one has the invite code ZZZZZZ", (unknown as SyncException).message)
        assertEquals("That's your own invite code", runCatching { ann.redeem(ann.profile.value!!.inviteCode) }.exceptionOrNull()?.message)
    }
}
