/*
 * Stand-in for librallavia_pad, the native pad player behind dev.rallavia.pad.PadAudioEngine.
 * It plays no sound: it keeps the bank the Kotlin side reads back (loaded pads, voices within the
 * polyphony limit, choke groups, latch toggling, output channels, last error). A one-shot voice
 * ends when its WAV's length has passed; a latched one sounds until it is triggered again.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <stdint.h>
#include <string.h>
#include <time.h>

#define SLOTS 32

#define VOICES 32

typedef struct {
    int loaded, mode, chokeGroup, voices;
    double durationMs, starts[VOICES];
} Pad;

typedef struct {
    Pad pads[SLOTS];
    int maxVoices, channels, fallback;
    float master;
    char error[256];
} Engine;

static Engine *eng(jlong h) { return (Engine *)(intptr_t)h; }

static double nowMs(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1e3 + t.tv_nsec / 1e6;
}

static unsigned rd32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (unsigned)p[3] << 24; }

// Length of a RIFF/WAVE file's data chunk in ms, or -1 when it is not one.
static double wavDurationMs(FILE *f) {
    unsigned char h[12], chunk[8], fmt[16];
    unsigned byteRate = 0;
    if (fread(h, 1, 12, f) != 12 || memcmp(h, "RIFF", 4) || memcmp(h + 8, "WAVE", 4)) return -1;
    while (fread(chunk, 1, 8, f) == 8) {
        unsigned size = rd32(chunk + 4);
        if (!memcmp(chunk, "data", 4)) return byteRate ? size * 1000.0 / byteRate : -1;
        if (!memcmp(chunk, "fmt ", 4)) {
            if (size < 16 || fread(fmt, 1, 16, f) != 16) return -1;
            byteRate = rd32(fmt + 8);
            size -= 16;
        }
        fseek(f, (long)(size + (size & 1)), SEEK_CUR);
    }
    return -1;
}

static void dropVoice(Pad *pad, int index) {
    memmove(pad->starts + index, pad->starts + index + 1, (size_t)(pad->voices - index - 1) * sizeof(double));
    pad->voices--;
}

static int totalVoices(Engine *e) {
    int n = 0;
    double now = nowMs();
    for (int i = 0; i < SLOTS; i++) {
        Pad *pad = &e->pads[i];
        for (int v = pad->voices - 1; pad->mode == 0 && v >= 0; v--)
            if (now - pad->starts[v] >= pad->durationMs) dropVoice(pad, v);
        n += pad->voices;
    }
    return n;
}

JNIEXPORT jlong JNICALL Java_dev_rallavia_pad_PadAudioEngine_nativeCreate(JNIEnv *env, jobject self) {
    Engine *e = calloc(1, sizeof(Engine));
    e->maxVoices = VOICES;
    e->channels = 2;
    e->master = 1.0f;
    return (jlong)(intptr_t)e;
}

JNIEXPORT void JNICALL Java_dev_rallavia_pad_PadAudioEngine_nativeDestroy(JNIEnv *env, jobject self, jlong h) {
    /* The block stays allocated (one per engine, one engine per app): a controller thread that read the
     * handle just before close may still call in, and a late read must not become a crash. */
    (void)h;
}

JNIEXPORT jboolean JNICALL Java_dev_rallavia_pad_PadAudioEngine_nativeLoadPad(
    JNIEnv *env, jobject self, jlong h, jint slot, jstring path, jint mode, jfloat volume, jfloat pan,
    jint route, jint bus, jint chokeGroup) {
    Engine *e = eng(h);
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "rb");
    double durationMs = f ? wavDurationMs(f) : -1;
    if (durationMs < 0) snprintf(e->error, sizeof e->error, "Cannot read pad audio as WAV: %s", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (f) fclose(f);
    if (durationMs < 0) return JNI_FALSE;
    e->pads[slot] = (Pad){.loaded = 1, .mode = mode, .chokeGroup = chokeGroup, .durationMs = durationMs};
    e->error[0] = 0;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_dev_rallavia_pad_PadAudioEngine_nativeUnloadPad(JNIEnv *env, jobject self, jlong h, jint slot) {
    eng(h)->pads[slot] = (Pad){0};
}

JNIEXPORT jboolean JNICALL Java_dev_rallavia_pad_PadAudioEngine_nativeTriggerPad(JNIEnv *env, jobject self, jlong h, jint slot) {
    Engine *e = eng(h);
    Pad *pad = &e->pads[slot];
    if (!pad->loaded) {
        snprintf(e->error, sizeof e->error, "Pad slot %d is not loaded", slot);
        return JNI_FALSE;
    }
    // A latched pad that is sounding is switched off by its next trigger.
    if (pad->mode == 1 && pad->voices > 0) {
        pad->voices = 0;
        return JNI_TRUE;
    }
    if (pad->chokeGroup > 0)
        for (int i = 0; i < SLOTS; i++)
            if (i != slot && e->pads[i].chokeGroup == pad->chokeGroup) e->pads[i].voices = 0;
    // At the polyphony limit the oldest voice is stolen.
    if (totalVoices(e) >= e->maxVoices) {
        Pad *victim = NULL;
        for (int i = 0; i < SLOTS; i++)
            if (e->pads[i].voices > 0 && (!victim || e->pads[i].starts[0] < victim->starts[0])) victim = &e->pads[i];
        if (victim) dropVoice(victim, 0);
    }
    pad->starts[pad->voices++] = nowMs();
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_dev_rallavia_pad_PadAudioEngine_nativeStopPad(JNIEnv *env, jobject self, jlong h, jint slot) {
    eng(h)->pads[slot].voices = 0;
}

JNIEXPORT void JNICALL Java_dev_rallavia_pad_PadAudioEngine_nativeStopAllPads(JNIEnv *env, jobject self, jlong h) {
    for (int i = 0; i < SLOTS; i++) eng(h)->pads[i].voices = 0;
}

JNIEXPORT void JNICALL Java_dev_rallavia_pad_PadAudioEngine_nativeSetMaxPolyphony(JNIEnv *env, jobject self, jlong h, jint voices) {
    Engine *e = eng(h);
    e->maxVoices = voices;
    for (int i = 0; i < SLOTS && totalVoices(e) > voices; i++)
        while (e->pads[i].voices > 0 && totalVoices(e) > voices) dropVoice(&e->pads[i], 0);
}

JNIEXPORT void JNICALL Java_dev_rallavia_pad_PadAudioEngine_nativeSetMasterVolume(JNIEnv *env, jobject self, jlong h, jfloat volume) {
    eng(h)->master = volume;
}

JNIEXPORT jboolean JNICALL Java_dev_rallavia_pad_PadAudioEngine_nativeSetOutputDevice(
    JNIEnv *env, jobject self, jlong h, jint deviceId, jint channels) {
    Engine *e = eng(h);
    // The stand-in device opens any layout it is asked for, so no fallback to stereo happens.
    e->channels = channels;
    e->fallback = 0;
    e->error[0] = 0;
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_dev_rallavia_pad_PadAudioEngine_nativeLoadedPads(JNIEnv *env, jobject self, jlong h) {
    int n = 0;
    for (int i = 0; i < SLOTS; i++) n += eng(h)->pads[i].loaded;
    return n;
}

JNIEXPORT jint JNICALL Java_dev_rallavia_pad_PadAudioEngine_nativeActiveVoices(JNIEnv *env, jobject self, jlong h) {
    return totalVoices(eng(h));
}

JNIEXPORT jint JNICALL Java_dev_rallavia_pad_PadAudioEngine_nativeOutputChannelCount(JNIEnv *env, jobject self, jlong h) {
    return eng(h)->channels;
}

JNIEXPORT jboolean JNICALL Java_dev_rallavia_pad_PadAudioEngine_nativeMultichannelFallback(JNIEnv *env, jobject self, jlong h) {
    return eng(h)->fallback ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_dev_rallavia_pad_PadAudioEngine_nativeLastError(JNIEnv *env, jobject self, jlong h) {
    return (*env)->NewStringUTF(env, eng(h)->error);
}
