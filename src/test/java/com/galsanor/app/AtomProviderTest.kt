package com.galsanor.app

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AtomProviderTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun servesAnUpdateFileReadOnlyAndKeepsItFromDeletion() {
        Robolectric.setupContentProvider(AtomProvider::class.java, "com.galsanor.app.files")
        val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
        val apk = File(dir, "app 2.apk").apply { writeText("paquete") }
        val uri = AtomProvider.updateUri(ctx, apk)

        val text = ctx.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
        assertEquals("paquete", text)
        assertEquals(0, ctx.contentResolver.delete(uri, null, null))
        assertEquals(true, apk.exists())
    }

    @Test
    fun diagnosticsReportNamesTheInstalledVersion() {
        Robolectric.setupContentProvider(AtomProvider::class.java, "com.galsanor.app.files")
        File(ctx.cacheDir, "last_error.txt").writeText("fallo")
        val uri = Uri.parse("content://com.galsanor.app.files/diag/diagnostico.txt")
        val text = ctx.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
        assertEquals("REPORTE Galsanor v2.9.0", text.lineSequence().first())
    }

    @Test(expected = SecurityException::class)
    fun refusesAPathThatLeavesTheSharedFolder() {
        Robolectric.setupContentProvider(AtomProvider::class.java, "com.galsanor.app.files")
        File(ctx.cacheDir, "share_trim").mkdirs()
        File(ctx.cacheDir, "secreto.txt").writeText("x")
        ctx.contentResolver.openInputStream(Uri.parse("content://com.galsanor.app.files/share/..%2Fsecreto.txt"))
    }
}
