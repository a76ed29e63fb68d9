/*
 * Stand-in for the head unit's live preview renderer libsharkeye_live.so, which LiveSurfaceView
 * loads: it keeps the state its native methods report (running between start and stop, the
 * full-screen slot, the slots' frame files) and draws nothing. A rendered slot is fresh while its
 * frame file was rewritten within the last second and its header names the slot's camera, and
 * for a slot shared with recording also its session and token; presented collects every slot
 * seen fresh since the start.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int running, fullscreen = -1, presented, ids[4];
static long long sessions[4], tokens[4];
static char paths[4][4096];

static int fresh(int slot) {
    struct stat st;
    struct timespec now;
    int camera;
    long long session, token;
    if (!paths[slot][0] || (fullscreen >= 0 && slot != fullscreen) || stat(paths[slot], &st)) return 0;
    clock_gettime(CLOCK_REALTIME, &now);
    long long age = (now.tv_sec - st.st_mtim.tv_sec) * 1000LL + (now.tv_nsec - st.st_mtim.tv_nsec) / 1000000;
    if (age < 0 || age >= 1000) return 0;
    FILE *file = fopen(paths[slot], "r");
    if (!file) return 0;
    int read = fscanf(file, "SHARKFRAME 1 camera=%d session=%lld token=%lld", &camera, &session, &token);
    fclose(file);
    return read == 3 && camera == ids[slot] && (!sessions[slot] || session == sessions[slot])
        && (!tokens[slot] || token == tokens[slot]);
}

static int freshMask(void) {
    int mask = 0;
    for (int slot = 0; running && slot < 4; slot++) if (fresh(slot)) mask |= 1 << slot;
    presented |= mask;
    return mask;
}

JNIEXPORT jboolean JNICALL Java_com_mivevia_sharkeye_LiveSurfaceView_nativeStart(JNIEnv *env, jclass type,
        jobject surface, jobjectArray jpaths, jlongArray jsessions, jintArray jids, jlongArray jtokens,
        jint slot) {
    if (!surface || !jpaths || !jsessions || !jids || !jtokens) return JNI_FALSE;
    pthread_mutex_lock(&lock);
    memset(paths, 0, sizeof paths);
    memset(ids, 0, sizeof ids);
    memset(sessions, 0, sizeof sessions);
    memset(tokens, 0, sizeof tokens);
    int count = (*env)->GetArrayLength(env, jpaths);
    for (int index = 0; index < count && index < 4; index++) {
        jstring path = (*env)->GetObjectArrayElement(env, jpaths, index);
        if (!path) continue;
        const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
        if (chars) snprintf(paths[index], sizeof paths[index], "%s", chars);
        (*env)->ReleaseStringUTFChars(env, path, chars);
        (*env)->DeleteLocalRef(env, path);
    }
#define COPY(array, kind, target) { int n = (*env)->GetArrayLength(env, array); \
        (*env)->Get##kind##ArrayRegion(env, array, 0, n < 4 ? n : 4, (void *) target); }
    COPY(jsessions, Long, sessions) COPY(jids, Int, ids) COPY(jtokens, Long, tokens)
    running = 1;
    fullscreen = slot;
    presented = 0;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_mivevia_sharkeye_LiveSurfaceView_nativeStop(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    running = 0;
    memset(paths, 0, sizeof paths);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_mivevia_sharkeye_LiveSurfaceView_nativeSetFullscreen(JNIEnv *env, jclass type,
        jint slot) {
    pthread_mutex_lock(&lock);
    fullscreen = slot;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_mivevia_sharkeye_LiveSurfaceView_nativeIsRunning(JNIEnv *env, jclass type) {
    return running ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_mivevia_sharkeye_LiveSurfaceView_nativeFreshMask(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    int mask = freshMask();
    pthread_mutex_unlock(&lock);
    return mask;
}

JNIEXPORT jint JNICALL Java_com_mivevia_sharkeye_LiveSurfaceView_nativePresentedMask(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    freshMask();
    int mask = presented;
    pthread_mutex_unlock(&lock);
    return mask;
}
