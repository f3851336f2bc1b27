/*
 * Stand-in for the game engine's native library (libegret): it runs no script and draws
 * nothing. It keeps a record of every call it gets, one line each with its arguments, which
 * org.egret.runtime.EngineRecord hands to the tests and the start. It prints nothing.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static char record[1 << 16];
static size_t used;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void note(const char *format, ...) {
    char line[4096];
    va_list args;
    va_start(args, format);
    int n = vsnprintf(line, sizeof line - 1, format, args);
    va_end(args);
    if (n < 0) return;
    if (n > (int) sizeof line - 2) n = sizeof line - 2;
    line[n++] = '\n';
    pthread_mutex_lock(&lock);
    if (used + n >= sizeof record) used = 0; /* full: the record starts again */
    memcpy(record + used, line, n);
    used += n;
    record[used] = 0;
    pthread_mutex_unlock(&lock);
}

/* Notes a call whose last argument is a string. */
static void noteString(JNIEnv *env, const char *prefix, jstring value) {
    const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    note("%s %s", prefix, chars ? chars : "null");
    if (chars) (*env)->ReleaseStringUTFChars(env, value, chars);
}

#define GLVIEW(name) JNIEXPORT void JNICALL Java_org_egret_runtime_core_GLView_##name(JNIEnv *env, jclass cls) { note(#name); }
GLVIEW(nativeInit)
GLVIEW(nativeStart)
GLVIEW(nativePause)
GLVIEW(nativeResume)
GLVIEW(nativeDestroy)

JNIEXPORT jboolean JNICALL Java_org_egret_runtime_core_GLView_nativeUpdate(JNIEnv *env, jclass cls) {
    note("nativeUpdate");
    return JNI_TRUE; /* nothing is left to update in this frame */
}

JNIEXPORT void JNICALL Java_org_egret_runtime_core_GLView_nativeResizeSurface(JNIEnv *env, jclass cls,
        jint width, jint height, jint dpiScale) {
    note("nativeResizeSurface %d %d %d", width, height, dpiScale);
}

JNIEXPORT void JNICALL Java_org_egret_runtime_component_touch_TouchHandler_nativeTouch(JNIEnv *env, jclass cls,
        jint phase, jintArray ids, jfloatArray xs, jfloatArray ys) {
    char line[2048];
    int at = snprintf(line, sizeof line, "nativeTouch %d", phase);
    jsize count = (*env)->GetArrayLength(env, ids);
    jint *id = (*env)->GetIntArrayElements(env, ids, NULL);
    jfloat *x = (*env)->GetFloatArrayElements(env, xs, NULL);
    jfloat *y = (*env)->GetFloatArrayElements(env, ys, NULL);
    for (jsize i = 0; i < count && at < (int) sizeof line - 64; i++) {
        at += snprintf(line + at, sizeof line - at, " %d:%.0f,%.0f", id[i], x[i], y[i]);
    }
    (*env)->ReleaseIntArrayElements(env, ids, id, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, xs, x, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, ys, y, JNI_ABORT);
    note("%s", line);
}

JNIEXPORT jboolean JNICALL Java_org_egret_wx_WXGame_nativeStartGame(JNIEnv *env, jclass cls,
        jstring root, jstring query, jboolean showFPS, jboolean jsConsole) {
    char prefix[1024];
    const char *chars = (*env)->GetStringUTFChars(env, root, NULL);
    snprintf(prefix, sizeof prefix, "nativeStartGame %d %d %s", showFPS, jsConsole, chars);
    (*env)->ReleaseStringUTFChars(env, root, chars);
    noteString(env, prefix, query);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_org_egret_wx_WXGame_nativeResolve(JNIEnv *env, jclass cls, jint id, jstring value) {
    char prefix[32];
    snprintf(prefix, sizeof prefix, "nativeResolve %d", id);
    noteString(env, prefix, value);
}

JNIEXPORT void JNICALL Java_org_egret_wx_WXGame_nativeReject(JNIEnv *env, jclass cls, jint id, jstring error) {
    char prefix[32];
    snprintf(prefix, sizeof prefix, "nativeReject %d", id);
    noteString(env, prefix, error);
}

JNIEXPORT jstring JNICALL Java_org_egret_runtime_EngineRecord_calls(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jstring calls = (*env)->NewStringUTF(env, record);
    pthread_mutex_unlock(&lock);
    return calls;
}

JNIEXPORT void JNICALL Java_org_egret_runtime_EngineRecord_clear(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    used = 0;
    record[0] = 0;
    pthread_mutex_unlock(&lock);
}
