package com.galsanor.app

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galsanor.stubs.BackendServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import videosite.VideoSite
import java.io.File
import java.nio.file.Files

/** The host's part for tests and the start: the stand-in servers on this machine and small UI helpers. */
object Host {
    /** The backend stand-in in a fresh folder (or [dir]); ServerLink is pointed at it. */
    fun backend(dir: File = Files.createTempDirectory("backend").toFile()): BackendServer =
        BackendServer(dir).also { System.setProperty("galsanor.server", it.url) }

    /** The video site stand-in; NewPipe's stand-in is pointed at it. Outside https goes to a closed local port. */
    fun videoSite(): VideoSite = VideoSite(File("stubs/videosite"), 0).also {
        System.setProperty("videosite.url", "http://127.0.0.1:${it.port()}")
        System.setProperty("https.proxyHost", "127.0.0.1"); System.setProperty("https.proxyPort", "9")
    }

    /** Runs the main looper 100 ms at a time (and lets background threads work) until [cond] holds or [ms] pass. */
    fun until(ms: Long = 10_000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            if (cond()) return true
            Thread.sleep(20)
        }
        return cond()
    }

    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun find(v: View, text: String): View? = when {
        v is TextView && v.text?.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    /** Every view of [type] under [v], in layout order. */
    fun <T : View> all(v: View, type: Class<T>): List<T> =
        listOfNotNull(type.takeIf { it.isInstance(v) }?.cast(v)) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it), type) } } ?: emptyList())

    fun <T : View> first(v: View, type: Class<T>): T? = all(v, type).firstOrNull()

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Taps the row or button labelled [text] in the dialog on top (its clickable parent for a checklist row). */
    fun tap(d: Dialog, text: String) {
        var v: View? = find(d.window!!.decorView, text) ?: error("no \"$text\" in ${texts(d.window!!.decorView)}")
        while (v != null && !v.isClickable) v = v.parent as? View
        v!!.performClick()
    }
}

/** A test with both stand-in servers up for its length. */
abstract class HostedTest {
    lateinit var backend: BackendServer
    lateinit var site: VideoSite
    val app: android.app.Application get() = org.robolectric.RuntimeEnvironment.getApplication()

    @org.junit.Before fun startHosts() { backend = Host.backend(); site = Host.videoSite() }
    @org.junit.After fun stopHosts() { site.stop(); backend.stop() }
}
