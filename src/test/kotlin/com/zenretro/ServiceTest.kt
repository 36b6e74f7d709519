/*
 * Runs ReelAccessibilityService under Robolectric on synthetic accessibility events and node
 * trees, then checks what comes out: reel views and sessions in reels.db, an overlay window
 * showing today's count, the home-screen widget's text and a captured Instagram profile. Each test
 * clears capture state, creates a fresh service, connects it through StartApp.connect as the
 * system would after enabling, and destroys it afterwards. Outcomes are awaited with Ui.waitUntil
 * rather than asserted at once, because they don't land synchronously with the event call.
 */
package com.zenretro

import android.accessibilityservice.AccessibilityService
import android.appwidget.AppWidgetManager
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityRecord
import android.widget.TextView
import com.zenretro.data.ReelGraph
import com.zenretro.detect.SignalMapper
import com.zenretro.model.IgAccount
import com.zenretro.service.ProfileReader
import com.zenretro.service.ReelAccessibilityService
import com.zenretro.service.ReelServiceState
import com.zenretro.service.ReelWidgetProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityRecord
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var controller: ServiceController<ReelAccessibilityService>
    private val service get() = controller.get()

    @Before
    fun connect() {
        ReelServiceState.disarmCapture()
        ReelServiceState.consumeCaptured()
        controller = Robolectric.buildService(ReelAccessibilityService::class.java).create()
        StartApp.connect(service)
    }

    @After
    fun destroy() {
        controller.destroy()
    }

    private fun event(type: Int, pkg: String, index: Int = 0) {
        // fromIndex carries the pager page the reel is on.
        val e = AccessibilityEvent.obtain(type).apply { packageName = pkg; fromIndex = index }
        if (type == AccessibilityEvent.TYPE_VIEW_SCROLLED) {
            // Scroll events get a source node with the Reels pager id and RecyclerView class,
            // which is what SignalMapper needs before it maps a scroll to a shown reel.
            Shadow.extract<ShadowAccessibilityRecord>(e as AccessibilityRecord).setSourceNode(AccessibilityNodeInfo.obtain().apply {
                viewIdResourceName = SignalMapper.REELS_PAGER_ID
                className = "androidx.recyclerview.widget.RecyclerView"
            })
        }
        service.onAccessibilityEvent(e)
    }

    private fun reel(index: Int) = event(AccessibilityEvent.TYPE_VIEW_SCROLLED, SignalMapper.INSTAGRAM, index)
    /**
     * A window change into another package takes the user out of reels.
     */
    private fun leave() = event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.android.launcher")

    @Test
    fun countsEachReelOnceAndClosesTheSession() {
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, SignalMapper.INSTAGRAM)
        // The repeated page 1 is ignored, so four scrolls yield three views: i0, i1 and i2.
        listOf(0, 1, 1, 2).forEach(::reel)
        leave()
        // COUNT(ended_at) counts only non-null end times, so (1 to 1) means exactly one session,
        // and it was closed by leave.
        val sessions = { SQLiteDatabase.openDatabase(app.getDatabasePath("reels.db").path, null, SQLiteDatabase.OPEN_READONLY).use {
            it.rawQuery("SELECT COUNT(*), COUNT(ended_at) FROM sessions", null).use { c -> c.moveToFirst(); c.getInt(0) to c.getInt(1) }
        } }
        Ui.waitUntil("3 reels in a closed session") { ReelGraph.repository(app).views().size == 3 && sessions() == (1 to 1) }
        assertEquals(listOf("i0", "i1", "i2"), ReelGraph.repository(app).views().map { it.key })
    }

    @Test
    fun overlayShowsTodaysCountWhileInReels() {
        // The shadow window manager lists the views the service has added as windows, which is how
        // the overlay is observed.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE))
        reel(0)
        reel(1)
        Ui.waitUntil("overlay with 2") { (windows.views.singleOrNull() as? TextView)?.text == "2" }
        leave()
        Ui.waitUntil("no overlay") { windows.views.isEmpty() }
    }

    @Test
    fun widgetShowsTodaysCount() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(ReelWidgetProvider::class.java, R.layout.widget)
        val shown = { widgets.getViewFor(id).findViewById<TextView>(R.id.widget_count)!!.text.toString() }
        // A number pushed by hand shows at once; after a reel, the service's own update replaces
        // it with today's real count of 1.
        ReelWidgetProvider.update(app, 7)
        assertEquals("7", shown())
        reel(0)
        Ui.waitUntil("the service's update") { shown() == "1" }
        ReelWidgetProvider.update(app, 9)
        // refresh discards the hand-set 9 and shows the stored count again.
        ReelWidgetProvider.refresh(app)
        assertEquals("1", shown())
    }

    private fun node(id: String?, text: String? = null, vararg children: AccessibilityNodeInfo) = AccessibilityNodeInfo.obtain().apply {
        viewIdResourceName = id
        this.text = text
        children.forEach { shadowOf(this).addChild(it) }
    }

    @Test
    fun capturesTheOwnProfile() {
        // The username node is mixed case with a second line, and the full name is padded; the
        // expected account is the lowercased first line and the trimmed name.
        val profile = node(null, null, node(ProfileReader.EDIT_PROFILE_ID, "Edit profile"),
            node(ProfileReader.USERNAME_ID, "Sample.User\nSample Study Group"), node(ProfileReader.FULL_NAME_ID, "  Sample User "))
        shadowOf(service as AccessibilityService).setRootInActiveWindow(profile)
        ReelServiceState.armCapture()
        Ui.waitUntil("a captured account") { ReelServiceState.captured.value != null }
        assertEquals(IgAccount("sample.user", "Sample User"), ReelServiceState.captured.value)
        // A successful capture disarms itself, so it happens once per arming.
        assertFalse(ReelServiceState.captureArmed.value)
        // Without a username, or without the Edit profile button that marks one's own profile,
        // read yields null.
        assertNull(ProfileReader.read(node(null, null, node(ProfileReader.EDIT_PROFILE_ID, "Edit profile"))))
        assertNull(ProfileReader.read(node(null, null, node(ProfileReader.USERNAME_ID, "someone.else"))))
    }
}
