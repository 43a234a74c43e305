/*
 * Opens the tag-fixing screen over songs in HostMediaStore and checks both its proposals and the
 * bytes it writes back. Each test fills the store, waits with Host.until for the screen's text,
 * presses a button and reads back the result.
 */
package com.galsanor.app

import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TagFixActivityTest {
    @Test
    fun proposesTitleAndSingerFromTheFileNameAndWritesThem() {
        val store = HostMediaStore.install()
        // These bytes start like an MP3 frame header followed by payload, so the final check can
        // find them after the tags are written.
        val audio = byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x90.toByte(), 1, 2, 3)
        // MediaStore puts the file name as the title when the file has no tags.
        val uri = store.add("Bad Bunny - Tití Me Preguntó (Video Oficial).mp3",
            "Bad Bunny - Tití Me Preguntó (Video Oficial)", null, 240000, bytes = audio)
        // This song already has a title and an artist, so it must not be listed.
        store.add("Hips Don't Lie.mp3", "Hips Don't Lie", "Shakira", 218000)

        val act = Robolectric.buildActivity(TagFixActivity::class.java).setup().get()
        val root = act.window.decorView
        Host.until { "Tití Me Preguntó — Bad Bunny" in Host.texts(root) }
        // Only the untagged file is listed; its proposed title drops the artist prefix and the
        // parenthesised suffix.
        assertEquals(listOf("Bad Bunny - Tití Me Preguntó (Video Oficial).mp3"),
            Host.texts(root).filter { it.endsWith(".mp3") })

        Host.find(root, "Aplicar")!!.performClick()
        assertTrue(Host.until { "Todas tus canciones tienen bien sus etiquetas" in Host.texts(root) })

        val written = RuntimeEnvironment.getApplication().contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        val text = String(written, Charsets.UTF_8)
        // Title and artist are checked as UTF-8 text anywhere in the written bytes.
        assertEquals(true, text.contains("Tití Me Preguntó") && text.contains("Bad Bunny"))
        // The audio payload must survive unchanged as the file's trailing bytes.
        assertArrayEquals(audio, written.copyOfRange(written.size - audio.size, written.size))
    }

    @Test
    fun fixAllWritesEverySongAwayFromTheScreensThread() {
        val store = HostMediaStore.install()
        for (name in listOf("Karol G - Provenza", "Shakira - Monotonía")) store.add("$name.mp3", name, null, 200000)
        val root = Robolectric.buildActivity(TagFixActivity::class.java).setup().get().window.decorView
        assertTrue(Host.until { "Arreglar todas (2)" in Host.texts(root) })

        Host.find(root, "Arreglar todas (2)")!!.performClick()
        assertTrue(Host.until { "Todas tus canciones tienen bien sus etiquetas" in Host.texts(root) })
        // The store records the thread of each write; two songs give two writes, and none of them
        // may run on the main thread.
        assertEquals(2, store.writers.size)
        assertTrue(store.writers.none { it == Looper.getMainLooper().thread })
    }
}
