/*
 * Stand-in for librallavia_mp3 behind dev.rallavia.audio.RallaViaMp3Encoder: reads a PCM WAV
 * (8/16/24/32-bit integer or 32-bit float, mono or stereo) and hands it to the LAME library
 * (libmp3lame) to write a real MP3. Returns "" on success, else the error text.
 */
#include <jni.h>
#include <lame/lame.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static unsigned rd16(const unsigned char *p) { return p[0] | p[1] << 8; }
static unsigned rd32(const unsigned char *p) { return rd16(p) | (unsigned)rd16(p + 2) << 16; }

static const char *encode(const char *wavPath, const char *mp3Path, int kbps, char *err, size_t errSize) {
    FILE *in = fopen(wavPath, "rb");
    if (!in) return "Cannot open the WAV render";
    unsigned char h[12], ch[8], fmt[40];
    unsigned format = 0, channels = 0, rate = 0, bits = 0, dataSize = 0;
    int haveData = 0;
    if (fread(h, 1, 12, in) != 12 || memcmp(h, "RIFF", 4) || memcmp(h + 8, "WAVE", 4)) {
        fclose(in);
        return "The render is not a RIFF/WAVE file";
    }
    while (!haveData && fread(ch, 1, 8, in) == 8) {
        unsigned size = rd32(ch + 4);
        if (!memcmp(ch, "fmt ", 4)) {
            unsigned n = size < sizeof fmt ? size : sizeof fmt;
            if (fread(fmt, 1, n, in) != n) break;
            format = rd16(fmt);
            channels = rd16(fmt + 2);
            rate = rd32(fmt + 4);
            bits = rd16(fmt + 14);
            // WAVE_FORMAT_EXTENSIBLE keeps the real format code in its sub-format GUID.
            if (format == 0xFFFE && n >= 26) format = rd16(fmt + 24);
            fseek(in, (long)(size - n + (size & 1)), SEEK_CUR);
        } else if (!memcmp(ch, "data", 4)) {
            dataSize = size;
            haveData = 1;
        } else {
            fseek(in, (long)(size + (size & 1)), SEEK_CUR);
        }
    }
    if (!haveData || channels < 1 || channels > 2 || rate == 0 ||
        !((format == 1 && bits >= 8 && bits <= 32 && bits % 8 == 0) || (format == 3 && bits == 32))) {
        fclose(in);
        snprintf(err, errSize, "Unsupported WAV: format %u, %u channels, %u bits", format, channels, bits);
        return err;
    }
    FILE *out = fopen(mp3Path, "wb");
    if (!out) {
        fclose(in);
        return "Cannot create the MP3 file";
    }
    lame_t lame = lame_init();
    lame_set_in_samplerate(lame, (int)rate);
    lame_set_num_channels(lame, (int)channels);
    lame_set_mode(lame, channels == 1 ? MONO : JOINT_STEREO);
    lame_set_brate(lame, kbps);
    lame_set_quality(lame, 2);
    const char *result = "";
    if (lame_init_params(lame) < 0) {
        result = "LAME rejected the encoder settings";
    } else {
        enum { FRAMES = 4096 };
        unsigned bytes = bits / 8, frameBytes = bytes * channels;
        unsigned char *raw = malloc(FRAMES * frameBytes);
        float *left = malloc(FRAMES * sizeof(float)), *right = malloc(FRAMES * sizeof(float));
        int mp3Size = (int)(1.25 * FRAMES + 7200);
        unsigned char *mp3 = malloc(mp3Size);
        unsigned remaining = dataSize / frameBytes;
        while (remaining > 0) {
            size_t want = remaining < FRAMES ? remaining : FRAMES;
            size_t got = fread(raw, frameBytes, want, in);
            if (got == 0) break;
            remaining -= (unsigned)got;
            for (size_t i = 0; i < got * channels; i++) {
                const unsigned char *p = raw + i * bytes;
                float v;
                if (format == 3) {
                    unsigned u = rd32(p);
                    memcpy(&v, &u, 4);
                } else if (bytes == 1) {
                    v = (p[0] - 128) / 128.0f;
                } else {
                    // Little-endian signed integer of 2-4 bytes, scaled to -1..1.
                    unsigned s = 0;
                    for (unsigned b = 0; b < bytes; b++) s |= (unsigned)p[b] << (8 * (4 - bytes + b));
                    v = (int)s / 2147483648.0f;
                }
                if (channels == 1 || i % 2 == 0) left[i / channels] = v; else right[i / 2] = v;
            }
            int n = lame_encode_buffer_ieee_float(lame, left, channels == 2 ? right : left, (int)got, mp3, mp3Size);
            if (n < 0 || fwrite(mp3, 1, (size_t)n, out) != (size_t)n) { result = "MP3 encoding failed"; break; }
        }
        if (!*result) {
            int n = lame_encode_flush(lame, mp3, mp3Size);
            if (n < 0 || fwrite(mp3, 1, (size_t)n, out) != (size_t)n) result = "MP3 encoding failed";
        }
        free(raw); free(left); free(right); free(mp3);
    }
    lame_close(lame);
    fclose(in);
    if (fclose(out) != 0 && !*result) result = "Cannot write the MP3 file";
    return result;
}

JNIEXPORT jstring JNICALL Java_dev_rallavia_audio_RallaViaMp3Encoder_nativeEncodeWavToMp3(
    JNIEnv *env, jobject self, jstring wavPath, jstring mp3Path, jint bitrateKbps) {
    char err[160];
    const char *wav = (*env)->GetStringUTFChars(env, wavPath, NULL);
    const char *mp3 = (*env)->GetStringUTFChars(env, mp3Path, NULL);
    const char *result = encode(wav, mp3, bitrateKbps, err, sizeof err);
    (*env)->ReleaseStringUTFChars(env, wavPath, wav);
    (*env)->ReleaseStringUTFChars(env, mp3Path, mp3);
    return (*env)->NewStringUTF(env, result);
}
