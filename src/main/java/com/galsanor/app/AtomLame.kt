package com.galsanor.app

/**
 * Puente JNI al encoder MP3 (LAME) nativo de la librería "atomlame".
 */
object AtomLame {
    /** true si la librería nativa cargó. */
    val available: Boolean by lazy {
        // Catches Throwable because a missing or incompatible library raises UnsatisfiedLinkError,
        // an Error and not an Exception.
        try { System.loadLibrary("atomlame"); true } catch (t: Throwable) { false }
    }
    external fun init(sampleRate: Int, channels: Int, bitrateKbps: Int): Boolean
    /** PCM 16-bit → MP3 (puede ser vacío). */
    external fun encode(pcm: ShortArray, samplesPerChannel: Int): ByteArray
    external fun flush(): ByteArray
    external fun close()
    external fun version(): String
}
