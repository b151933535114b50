/*
 * Stand-in for the JNI bridge library "native_retro_bridge" that NativeRetroCore loads.
 *
 * The real library is the glue to a libretro emulator core; it is not part of the sources.
 * This plain C stand-in emulates nothing: it loads no core and reads no ROM. It only lets the
 * app's Java and Kotlin code run against NativeRetroCore's native methods:
 *   - nativeCreate returns a handle to a small state;
 *   - nativeRunFrame draws 256x224 frames of a moving test pattern (colour bars scrolling with the
 *     frame count, and a white square that the d-pad and the left stick of port 0 move);
 *   - nativeReadAudio gives silence (44100 Hz stereo, 735 frames per video frame);
 *   - nativeSerialize/nativeUnserialize save and restore the frame count and the square;
 *   - buttons (4 ports x 16) and axes (4 ports x 4) are kept.
 * Its brand label is its own ("stand-in") and passes no integrity check.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o libnative_retro_bridge.so native_retro_bridge.c
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define FRAME_W 256
#define FRAME_H 224
#define SAMPLE_RATE 44100
#define PORTS 4
#define BUTTONS 16
#define AXES 4
#define SQUARE 16
#define AUDIO_CAP (SAMPLE_RATE / 2)
#define STATE_MAGIC 0x53544e44u /* "STND" */
#define STATE_SIZE 20

/* libretro joypad ids */
#define ID_UP 4
#define ID_DOWN 5
#define ID_LEFT 6
#define ID_RIGHT 7

typedef struct {
    pthread_mutex_t lock;
    int64_t frame;
    int32_t x;
    int32_t y;
    int pending_audio;
    jboolean buttons[PORTS][BUTTONS];
    float axes[PORTS][AXES];
} Core;

#define FN(name) JNICALL Java_com_vellenix_android_NativeRetroCore_##name

static Core *core_of(jlong handle) { return (Core *) (intptr_t) handle; }

static void reset_core(Core *c) {
    c->frame = 0;
    c->x = (FRAME_W - SQUARE) / 2;
    c->y = (FRAME_H - SQUARE) / 2;
    c->pending_audio = 0;
}

JNIEXPORT jstring FN(nativeBrandLabel)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "stand-in");
}

JNIEXPORT jlong FN(nativeCreate)(JNIEnv *env, jobject self, jstring corePath, jstring systemDir,
        jstring savesDir, jstring romPath, jboolean lowLatencyAudio, jint audioBuffer, jboolean autoPair) {
    Core *c = calloc(1, sizeof(Core));
    if (c == NULL) return 0;
    pthread_mutex_init(&c->lock, NULL);
    reset_core(c);
    return (jlong) (intptr_t) c;
}

JNIEXPORT void FN(nativeDestroy)(JNIEnv *env, jobject self, jlong handle) {
    Core *c = core_of(handle);
    if (c == NULL) return;
    pthread_mutex_destroy(&c->lock);
    free(c);
}

static int clampi(int v, int lo, int hi) { return v < lo ? lo : (v > hi ? hi : v); }

JNIEXPORT jint FN(nativeRunFrame)(JNIEnv *env, jobject self, jlong handle, jintArray pixels, jint width, jint height) {
    Core *c = core_of(handle);
    if (c == NULL || pixels == NULL) return 0;
    pthread_mutex_lock(&c->lock);
    int dx = (c->buttons[0][ID_RIGHT] ? 2 : 0) - (c->buttons[0][ID_LEFT] ? 2 : 0) + (int) (c->axes[0][0] * 3.0f);
    int dy = (c->buttons[0][ID_DOWN] ? 2 : 0) - (c->buttons[0][ID_UP] ? 2 : 0) + (int) (c->axes[0][1] * 3.0f);
    c->x = clampi(c->x + dx, 0, FRAME_W - SQUARE);
    c->y = clampi(c->y + dy, 0, FRAME_H - SQUARE);
    c->frame++;
    c->pending_audio = clampi(c->pending_audio + SAMPLE_RATE / 60, 0, AUDIO_CAP);
    int64_t frame = c->frame;
    int sx = c->x, sy = c->y;
    pthread_mutex_unlock(&c->lock);

    /* The buffer's rows are `width` ints apart; only what fits in both is drawn. */
    jsize len = (*env)->GetArrayLength(env, pixels);
    int w = width < FRAME_W ? width : FRAME_W;
    int h = height < FRAME_H ? height : FRAME_H;
    if (w <= 0 || h <= 0 || (jlong) width * h > len) return 1;
    jint *out = (*env)->GetIntArrayElements(env, pixels, NULL);
    if (out == NULL) return 0;
    static const uint32_t bars[8] = {0xFFFFFFFF, 0xFFFFFF00, 0xFF00FFFF, 0xFF00FF00,
                                     0xFFFF00FF, 0xFFFF0000, 0xFF0000FF, 0xFF000000};
    for (int row = 0; row < h; row++) {
        for (int col = 0; col < w; col++) {
            uint32_t color;
            if (col >= sx && col < sx + SQUARE && row >= sy && row < sy + SQUARE) {
                color = 0xFFFFFFFF;
            } else {
                color = bars[(((col + (int) (frame % FRAME_W)) % FRAME_W) * 8 / FRAME_W)];
                if (row >= FRAME_H * 3 / 4) color = 0xFF202020 + (uint32_t) ((col * 0x50) / FRAME_W) * 0x010101;
            }
            out[row * width + col] = (jint) color;
        }
    }
    (*env)->ReleaseIntArrayElements(env, pixels, out, 0);
    return 1;
}

JNIEXPORT jint FN(nativeReadAudio)(JNIEnv *env, jobject self, jlong handle, jshortArray out, jint frames) {
    Core *c = core_of(handle);
    if (c == NULL || out == NULL || frames <= 0) return 0;
    jsize len = (*env)->GetArrayLength(env, out);
    pthread_mutex_lock(&c->lock);
    int n = c->pending_audio;
    if (n > frames) n = frames;
    if (n > len / 2) n = len / 2;
    c->pending_audio -= n;
    pthread_mutex_unlock(&c->lock);
    if (n <= 0) return 0;
    jshort *samples = (*env)->GetShortArrayElements(env, out, NULL);
    if (samples == NULL) return 0;
    memset(samples, 0, (size_t) n * 2 * sizeof(jshort));
    (*env)->ReleaseShortArrayElements(env, out, samples, 0);
    return n;
}

JNIEXPORT jint FN(nativeGetFrameWidth)(JNIEnv *env, jobject self, jlong handle) { return FRAME_W; }

JNIEXPORT jint FN(nativeGetFrameHeight)(JNIEnv *env, jobject self, jlong handle) { return FRAME_H; }

JNIEXPORT jint FN(nativeGetSampleRate)(JNIEnv *env, jobject self, jlong handle) { return SAMPLE_RATE; }

static void put32(uint8_t *p, uint32_t v) { for (int i = 0; i < 4; i++) p[i] = (uint8_t) (v >> (8 * i)); }

static uint32_t get32(const uint8_t *p) {
    uint32_t v = 0;
    for (int i = 0; i < 4; i++) v |= (uint32_t) p[i] << (8 * i);
    return v;
}

/* State layout, little-endian: magic, frame (64 bits), x, y. */
JNIEXPORT jbyteArray FN(nativeSerialize)(JNIEnv *env, jobject self, jlong handle) {
    Core *c = core_of(handle);
    if (c == NULL) return NULL;
    uint8_t buf[STATE_SIZE];
    pthread_mutex_lock(&c->lock);
    put32(buf, STATE_MAGIC);
    put32(buf + 4, (uint32_t) ((uint64_t) c->frame & 0xFFFFFFFFu));
    put32(buf + 8, (uint32_t) ((uint64_t) c->frame >> 32));
    put32(buf + 12, (uint32_t) c->x);
    put32(buf + 16, (uint32_t) c->y);
    pthread_mutex_unlock(&c->lock);
    jbyteArray result = (*env)->NewByteArray(env, STATE_SIZE);
    if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, STATE_SIZE, (const jbyte *) buf);
    return result;
}

JNIEXPORT jboolean FN(nativeUnserialize)(JNIEnv *env, jobject self, jlong handle, jbyteArray data) {
    Core *c = core_of(handle);
    if (c == NULL || data == NULL || (*env)->GetArrayLength(env, data) != STATE_SIZE) return JNI_FALSE;
    uint8_t buf[STATE_SIZE];
    (*env)->GetByteArrayRegion(env, data, 0, STATE_SIZE, (jbyte *) buf);
    if (get32(buf) != STATE_MAGIC) return JNI_FALSE;
    pthread_mutex_lock(&c->lock);
    c->frame = (int64_t) ((uint64_t) get32(buf + 4) | ((uint64_t) get32(buf + 8) << 32));
    c->x = clampi((int32_t) get32(buf + 12), 0, FRAME_W - SQUARE);
    c->y = clampi((int32_t) get32(buf + 16), 0, FRAME_H - SQUARE);
    pthread_mutex_unlock(&c->lock);
    return JNI_TRUE;
}

JNIEXPORT void FN(nativeSetButtonForPlayer)(JNIEnv *env, jobject self, jlong handle, jint port, jint keyId, jboolean pressed) {
    Core *c = core_of(handle);
    if (c == NULL || port < 0 || port >= PORTS || keyId < 0 || keyId >= BUTTONS) return;
    c->buttons[port][keyId] = pressed ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void FN(nativeSetButton)(JNIEnv *env, jobject self, jlong handle, jint keyId, jboolean pressed) {
    Java_com_vellenix_android_NativeRetroCore_nativeSetButtonForPlayer(env, self, handle, 0, keyId, pressed);
}

JNIEXPORT void FN(nativeSetAxis)(JNIEnv *env, jobject self, jlong handle, jint port, jint axisIndex, jfloat value) {
    Core *c = core_of(handle);
    if (c == NULL || port < 0 || port >= PORTS || axisIndex < 0 || axisIndex >= AXES) return;
    c->axes[port][axisIndex] = value < -1.0f ? -1.0f : (value > 1.0f ? 1.0f : value);
}

JNIEXPORT void FN(nativeClearAudio)(JNIEnv *env, jobject self, jlong handle) {
    Core *c = core_of(handle);
    if (c == NULL) return;
    pthread_mutex_lock(&c->lock);
    c->pending_audio = 0;
    pthread_mutex_unlock(&c->lock);
}

JNIEXPORT void FN(nativeReset)(JNIEnv *env, jobject self, jlong handle) {
    Core *c = core_of(handle);
    if (c == NULL) return;
    pthread_mutex_lock(&c->lock);
    reset_core(c);
    pthread_mutex_unlock(&c->lock);
}
