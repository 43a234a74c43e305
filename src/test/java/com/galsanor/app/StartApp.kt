/*
 * The two servers are started before the application is touched and are stopped in the finally
 * block, even when a step fails. The launcher is looked up through the package manager, started
 * through its full lifecycle and given two seconds of main-looper time. Its window, and any
 * dialog, are then printed and drawn one over the other into a single display-sized bitmap.
 */
package com.galsanor.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start: `mvn -o -q -B test -Dtest=StartApp`. Starts the app as its host does: the stand-in
 * servers on 127.0.0.1, then the MAIN/LAUNCHER activity from the manifest through the manifest's
 * Application (AtomApp). Prints the text on screen and saves it as target/start/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @Test
    fun start() {
        val backend = Host.backend(File("target/start/backend"))
        val site = Host.videoSite()
        try {
            val app = RuntimeEnvironment.getApplication()
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            // first() throws if the package has no launcher activity.
            val info = app.packageManager.queryIntentActivities(launch, 0).first().activityInfo
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(info.name) as Class<out Activity>
            // setup() runs the start-up lifecycle through to resumed and visible; the intent is
            // given the resolved class, so the activity receives the launch intent itself.
            val activity = Robolectric.buildActivity(cls, launch.setClassName(app, info.name)).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            println("Stand-ins: backend ${backend.url} · video site ${System.getProperty("videosite.url")}")
            println("Application: ${app.javaClass.name} · launcher: ${info.name}")
            // A dialog is included only when Host.dialog() returns one, and it comes after the
            // activity so it is drawn on top.
            val screens = listOf(activity.window.decorView) + listOfNotNull(Host.dialog()?.window?.decorView)
            screens.forEach { v -> Host.texts(v).forEach { println("  | $it") } }
            val out = File("target/start/screen.png").apply { parentFile.mkdirs() }
            val dm = activity.resources.displayMetrics
            // At xxhdpi (3×), the configured 411 dp width gives 1233 px.
            val bmp = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            screens.forEachIndexed { i, v -> draw(v, canvas, bmp.width, bmp.height, i == 0) }
            // PNG is lossless, so the quality value of 100 has no effect.
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Captura: ${out.absolutePath}")
        } finally { site.stop(); backend.stop() }
    }

    // The activity fills the screen; a dialog's window is drawn centred over it.
    private fun draw(v: View, c: Canvas, w: Int, h: Int, full: Boolean) {
        // The activity is measured to exactly the bitmap size; a dialog gets AT_MOST so it wraps
        // its content, capped at 88% of the width, which is 1085 of 1233 px.
        val mode = if (full) View.MeasureSpec.EXACTLY else View.MeasureSpec.AT_MOST
        v.measure(View.MeasureSpec.makeMeasureSpec(if (full) w else w * 88 / 100, mode), View.MeasureSpec.makeMeasureSpec(h, mode))
        v.layout(0, 0, v.measuredWidth, v.measuredHeight)
        // save/restore keeps one view's translation from shifting the next; the full-screen view
        // gets a zero offset.
        c.save(); c.translate((w - v.measuredWidth) / 2f, (h - v.measuredHeight) / 2f); v.draw(c); c.restore()
    }
}
