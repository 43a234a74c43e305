/*
 * The app's native library "atomlame" (libatomlame.so): the JNI side of com.galsanor.app.AtomLame,
 * written from that class's five declarations, over Debian's LAME (libmp3lame). One encoder at a
 * time, as Mp3Converter uses it.
 * Built by the Maven build (pom.xml, antrun at generate-resources) with gcc into target/native.
 */
#include <jni.h>
#include <stdlib.h>
#include <lame/lame.h>

static lame_global_flags *gf = NULL;
static int chans = 2;

JNIEXPORT jboolean JNICALL
Java_com_galsanor_app_AtomLame_init(JNIEnv *env, jobject self, jint rate, jint channels, jint kbps) {
    if (gf) { lame_close(gf); gf = NULL; }
    if (channels < 1 || channels > 2) return JNI_FALSE;
    gf = lame_init();
    if (!gf) return JNI_FALSE;
    chans = channels;
    lame_set_in_samplerate(gf, rate);
    lame_set_num_channels(gf, channels);
    lame_set_mode(gf, channels == 1 ? MONO : JOINT_STEREO);
    lame_set_brate(gf, kbps);
    lame_set_VBR(gf, vbr_off);
    lame_set_write_id3tag_automatic(gf, 0);
    if (lame_init_params(gf) < 0) { lame_close(gf); gf = NULL; return JNI_FALSE; }
    return JNI_TRUE;
}

JNIEXPORT jbyteArray JNICALL
Java_com_galsanor_app_AtomLame_encode(JNIEnv *env, jobject self, jshortArray pcm, jint perChannel) {
    if (!gf || perChannel <= 0) return (*env)->NewByteArray(env, 0);
    int cap = (int)(1.25 * perChannel) + 7200;
    unsigned char *buf = malloc(cap);
    jshort *in = (*env)->GetShortArrayElements(env, pcm, NULL);
    int n = chans == 2
        ? lame_encode_buffer_interleaved(gf, in, perChannel, buf, cap)
        : lame_encode_buffer(gf, in, in, perChannel, buf, cap);
    (*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
    if (n < 0) { free(buf); return NULL; }
    jbyteArray out = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *)buf);
    free(buf);
    return out;
}

JNIEXPORT jbyteArray JNICALL
Java_com_galsanor_app_AtomLame_flush(JNIEnv *env, jobject self) {
    if (!gf) return (*env)->NewByteArray(env, 0);
    unsigned char buf[7200];
    int n = lame_encode_flush(gf, buf, sizeof buf);
    if (n < 0) return NULL;
    jbyteArray out = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *)buf);
    return out;
}

JNIEXPORT void JNICALL
Java_com_galsanor_app_AtomLame_close(JNIEnv *env, jobject self) {
    if (gf) { lame_close(gf); gf = NULL; }
}

JNIEXPORT jstring JNICALL
Java_com_galsanor_app_AtomLame_version(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, get_lame_version());
}
