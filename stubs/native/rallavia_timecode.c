/*
 * Stand-in for librallavia_timecode, the native LTC (SMPTE) generator behind
 * dev.rallavia.timecode.TimecodeAudioEngine. It writes no audio: it keeps the generator state the
 * Kotlin side reads back (armed, emitting while the transport plays, output channels, whether the
 * chosen bus fits the open output, last error).
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

typedef struct {
    int enabled, bus, channels, emitting;
    char error[256];
} Engine;

static Engine *eng(jlong h) { return (Engine *)(intptr_t)h; }

// Bus n uses channels 2n+1 and 2n+2, so it needs at least 2n+2 open channels.
static int routeAvailable(Engine *e) { return e->bus * 2 + 2 <= e->channels; }

JNIEXPORT jlong JNICALL Java_dev_rallavia_timecode_TimecodeAudioEngine_nativeCreate(JNIEnv *env, jobject self) {
    Engine *e = calloc(1, sizeof(Engine));
    e->channels = 2;
    return (jlong)(intptr_t)e;
}

JNIEXPORT jboolean JNICALL Java_dev_rallavia_timecode_TimecodeAudioEngine_nativeConfigure(
    JNIEnv *env, jobject self, jlong h, jboolean enabled, jint frameRateCode, jlong offsetMs, jint bus,
    jint route, jfloat level, jint outputDeviceId, jint requestedChannels) {
    Engine *e = eng(h);
    e->enabled = enabled;
    e->bus = bus;
    // The stand-in device opens the layout it is asked for.
    e->channels = requestedChannels;
    if (!enabled) e->emitting = 0;
    if (enabled && !routeAvailable(e)) {
        snprintf(e->error, sizeof e->error, "Output bus %d needs %d channels; the output has %d",
                 bus + 1, bus * 2 + 2, e->channels);
        e->emitting = 0;
        return JNI_FALSE;
    }
    e->error[0] = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_dev_rallavia_timecode_TimecodeAudioEngine_nativeSyncPlayback(
    JNIEnv *env, jobject self, jlong h, jboolean playing, jlong positionMs, jfloat tempoRatio, jboolean hardSync) {
    Engine *e = eng(h);
    e->emitting = playing && e->enabled && routeAvailable(e);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_dev_rallavia_timecode_TimecodeAudioEngine_nativeDisarm(JNIEnv *env, jobject self, jlong h) {
    eng(h)->enabled = 0;
    eng(h)->emitting = 0;
}

JNIEXPORT jint JNICALL Java_dev_rallavia_timecode_TimecodeAudioEngine_nativeOutputChannelCount(JNIEnv *env, jobject self, jlong h) {
    return eng(h)->channels;
}

JNIEXPORT jboolean JNICALL Java_dev_rallavia_timecode_TimecodeAudioEngine_nativeRouteAvailable(JNIEnv *env, jobject self, jlong h) {
    return routeAvailable(eng(h)) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_dev_rallavia_timecode_TimecodeAudioEngine_nativeEmitting(JNIEnv *env, jobject self, jlong h) {
    return eng(h)->emitting ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_dev_rallavia_timecode_TimecodeAudioEngine_nativeLastError(JNIEnv *env, jobject self, jlong h) {
    return (*env)->NewStringUTF(env, eng(h)->error);
}

JNIEXPORT void JNICALL Java_dev_rallavia_timecode_TimecodeAudioEngine_nativeDestroy(JNIEnv *env, jobject self, jlong h) {
    /* The block stays allocated (one per engine, one engine per app): a controller thread that read the
     * handle just before close may still call in, and a late read must not become a crash. */
    (void)h;
}
