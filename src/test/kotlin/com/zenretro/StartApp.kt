package com.zenretro

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import com.zenretro.service.ReelAccessibilityService
import com.zenretro.stubs.SupabaseStandIn
import com.zenretro.ui.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The start. Robolectric is the Android host here: this starts the Supabase stand-in, enables and
 * connects ReelAccessibilityService as Android would, launches MainActivity, prints the text of
 * its first screen and writes a screenshot to target/first-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val standIn = SupabaseStandIn().start(app.getString(R.string.supabase_url))
        try {
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                ComponentName(app, ReelAccessibilityService::class.java).flattenToString())
            connect(Robolectric.setupService(ReelAccessibilityService::class.java))
            val activity = Ui.launch(MainActivity::class.java).get()
            repeat(20) { Ui.idle() }
            println("First screen:\n" + Ui.texts().joinToString("\n"))
            val root = activity.window.decorView
            val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(shot))
            File("target/first-screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/first-screen.png")
        } finally {
            standIn.stop()
        }
    }

    companion object {
        /** What Android does once the user enabled the service. */
        fun connect(service: AccessibilityService) {
            AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        }
    }
}
