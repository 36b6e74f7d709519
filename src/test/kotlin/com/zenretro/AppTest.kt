/*
 * Drives MainActivity end to end under Robolectric on a tall screen, with SupabaseStandIn serving
 * the backend at the app's supabase_url and Ui reading and clicking Compose text. Each test seeds
 * its state directly: the onboarding skip flag, recorded reels, a connected account, or a second
 * user whose preferences are kept apart by OtherUser. It then launches the activity and waits for
 * the expected text. Every test must call launch, because stop tears down screen, a lateinit that
 * would otherwise throw.
 */
package com.zenretro

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.zenretro.data.ReelGraph
import com.zenretro.model.IgAccount
import com.zenretro.service.ReelAccessibilityService
import com.zenretro.service.ReelServiceState
import com.zenretro.stubs.SupabaseStandIn
import com.zenretro.sync.SyncGraph
import com.zenretro.sync.SyncRepository
import com.zenretro.sync.TodayTotals
import com.zenretro.ui.MainActivity
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The app's screens under Robolectric, with the Supabase stand-in as backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class AppTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val standIn = SupabaseStandIn().start(app.getString(R.string.supabase_url))
    private val sync get() = SyncGraph.repository(app)
    private lateinit var screen: ActivityController<MainActivity>

    @Before
    fun reset() {
        // Clears any armed or delivered capture from an earlier test, so a stale account can't
        // jump onboarding ahead.
        ReelServiceState.disarmCapture()
        ReelServiceState.consumeCaptured()
    }

    @After
    fun stop() {
        screen.pause().stop().destroy()
        standIn.stop()
    }

    private fun launch(intent: Intent? = null) {
        screen = Ui.launch(MainActivity::class.java, intent)
    }

    /**
     * Marks the service as enabled in secure settings, as the system does once the user turns it
     * on.
     */
    private fun enableService() = Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        ComponentName(app, ReelAccessibilityService::class.java).flattenToString())

    private fun connectMe() = runBlocking { sync.connect(IgAccount("sample.user", null)) }

    /**
     * A second user with its own preferences, connected and pushing today's totals (the given
     * reels and 60 seconds), so it has a profile and an invite code.
     */
    private fun friend(reels: Int = 0) = runBlocking {
        SyncRepository(OtherUser(app, "friend")).apply {
            connect(IgAccount("best.friend", "Best Friend"))
            push(TodayTotals(LocalDate.now(), reels, 60))
        }
    }

    /**
     * Records n reels in one new session with keys i0, i1, … and strategy page-index, the keys the
     * export test then expects in the file.
     */
    private fun recordReels(n: Int) = ReelGraph.repository(app).run { val s = openSession(); repeat(n) { record(s, "i$it", "page-index") } }

    @Test
    fun todayShowsTheCountAndTracking() {
        sync.setOnboardingSkipped(true)
        recordReels(2)
        launch()
        Ui.waitUntil("count and tracking off") { "2" in Ui.texts() && "Tracking is off" in Ui.texts() }
        enableService()
        // The setting changed after launch; the pause and resume give the screen its chance to
        // notice it.
        screen.pause().resume()
        Ui.waitUntil("tracking on") { "Tracking is on" in Ui.texts() }
    }

    @Test
    fun exportWritesTheReels() {
        sync.setOnboardingSkipped(true)
        recordReels(2)
        launch()
        Ui.click("Export reels")
        Ui.waitUntil("export message") { Ui.texts().any { it.startsWith("Saved to ") } }
        // The file path is read back out of the on-screen message.
        val lines = File(Ui.texts().first { it.startsWith("Saved to ") }.removePrefix("Saved to ")).readLines()
        // The header row is dropped and column 1 is the reel key, so the file must list i0 and
        // then i1 in order.
        assertTrue(lines.toString(), lines.drop(1).map { it.split('\t')[1] } == listOf("i0", "i1"))
    }

    @Test
    fun onboardingConnectsTheCapturedAccount() {
        enableService()
        launch()
        Ui.waitUntil("explain step") { "Open my Instagram profile" in Ui.texts() }
        // Stands in for the service reading the user's own profile while onboarding waits for it.
        ReelServiceState.deliver(IgAccount("sample.user", "Sample User"))
        Ui.waitUntil("confirm step") { "@sample.user" in Ui.texts() }
        Ui.click("That's me")
        Ui.waitUntil("a profile and the Today screen") { sync.profile.value?.hasProfile == true && "Tracking is on" in Ui.texts() }
    }

    @Test
    fun typedCodeAddsTheFriend() {
        connectMe()
        val friend = friend(reels = 12)
        launch()
        Ui.click("See all and invite →")
        // Ui.type fills the first node that accepts text, which here is the invite code field.
        Ui.type(friend.profile.value!!.inviteCode)
        Ui.click("Add")
        Ui.waitUntil("the friend's screen") { "@best.friend" in Ui.texts() && "Remove friend" in Ui.texts() }
        Ui.click("←")
        Ui.waitUntil("the friend in the list with today's count") { "@best.friend" in Ui.texts() && "12" in Ui.texts() }
    }

    @Test
    fun inviteLinkWaitsForTheProfile() {
        val friend = friend()
        enableService()
        // The app is opened from an invite link before this user has any profile, so the invite
        // must be held until the account is confirmed.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse(SyncRepository.inviteLink(friend.profile.value!!.inviteCode))))
        Ui.waitUntil("invited onboarding") { "A friend invited you. Connect to accept." in Ui.texts() }
        ReelServiceState.deliver(IgAccount("sample.user", null))
        Ui.waitUntil("confirm step") { "That's me" in Ui.texts() }
        Ui.click("That's me")
        // Passes only when the friend's list has this user and the held invite has been cleared.
        Ui.waitUntil("friends on both sides") { runBlocking { friend.friends() }.any { it.username == "sample.user" } && sync.pendingInvite.value == null }
    }

    @Test
    fun copiedCodeIsOfferedOnceAndNotOwnCode() {
        connectMe()
        val friend = friend()
        launch()
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        fun copy(code: String) {
            clipboard.setPrimaryClip(ClipData.newPlainText("invite", SyncRepository.inviteLink(code)))
            // The clipboard is checked when the window regains focus, so the test fakes that focus
            // event after each copy.
            screen.get().onWindowFocusChanged(true)
            Ui.idle()
        }
        copy(friend.profile.value!!.inviteCode)
        Ui.waitUntil("the offer") { "Friend invite" in Ui.texts() }
        Ui.click("Not now")
        Ui.waitUntil("no offer") { "Friend invite" !in Ui.texts() }
        // The same code a second time is not offered again after "Not now", and the user's own
        // code is never offered.
        copy(friend.profile.value!!.inviteCode)
        assertFalse("Friend invite" in Ui.texts())
        copy(sync.profile.value!!.inviteCode)
        assertFalse("Friend invite" in Ui.texts())
    }

    @Test
    fun friendScreenShowsHistoryAndRemoves() {
        connectMe()
        val friend = friend(reels = 5)
        // The friend redeems this user's code, so the friendship is made from the other side
        // before launch.
        runBlocking { friend.redeem(sync.profile.value!!.inviteCode) }
        launch()
        Ui.click("See all and invite →")
        Ui.waitUntil("the friend") { "@best.friend" in Ui.texts() }
        Ui.click("@best.friend")
        Ui.waitUntil("history") { "Reels per day" in Ui.texts() && "Today" in Ui.texts() && "5" in Ui.texts() }
        Ui.click("Remove friend")
        // The first click opens a confirmation, and this exact-text "Remove" confirms it.
        Ui.click("Remove")
        Ui.waitUntil("no friends") { "No friends yet. Send your invite link." in Ui.texts() }
        // Removal must reach the backend, not just the screen: the friend's list is empty too.
        assertTrue(runBlocking { friend.friends() }.isEmpty())
    }
}
