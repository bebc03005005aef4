/*
 * Stand-in for the native game engine libPlanetCore01 (the engine is not rebuilt here).
 *
 * It keeps the engine's side of the JNI contract plainly, so that the Java shell runs:
 *  - every command it is sent is kept, appended to <cacheDirectory>engine.log once jniInit
 *    named the cache directory;
 *  - a command "respond,<text>" queues <text> as an engine response, so a run or a test can
 *    play the game's part; jniDraw returns how many responses wait and jniPeekResponse hands
 *    out the oldest;
 *  - a command "se,<name>" queues <name> as a sound effect to play; jniGetSE hands out the
 *    oldest once, "" when none waits, and jniDraw counts it too, so that the frame asks for it;
 *  - the save file is its own small text format holding the level and the serial.
 * The queue and the state are guarded: commands come from the UI thread while frames run.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(cls, name) Java_com_gmail_g30310_planet_core01_##cls##_##name

typedef struct Response {
    char *text;
    struct Response *next;
} Response;

typedef struct Queue {
    Response *head;
    Response *tail;
    int count;
} Queue;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Queue responses = { NULL, NULL, 0 };
static Queue sounds = { NULL, NULL, 0 };
static char log_path[4096] = "";
static int level = 1;
static int surface_width = 0;
static int surface_height = 0;

/* Appends one received entry to the engine log; the caller holds the lock. */
static void keep(const char *kind, const char *text)
{
    FILE *f;
    if (log_path[0] == 0) return;
    f = fopen(log_path, "a");
    if (f == NULL) return;
    fprintf(f, "%s %s\n", kind, text);
    fclose(f);
}

static void clear_queue(Queue *q)
{
    while (q->head != NULL) {
        Response *r = q->head;
        q->head = r->next;
        free(r->text);
        free(r);
    }
    q->tail = NULL;
    q->count = 0;
}

static void push(Queue *q, const char *text)
{
    Response *r = malloc(sizeof(Response));
    if (r == NULL) return;
    r->text = strdup(text);
    r->next = NULL;
    if (q->tail != NULL) q->tail->next = r; else q->head = r;
    q->tail = r;
    q->count++;
}

/* Hands out the oldest entry of q once, "" when none waits. */
static jstring take(JNIEnv *env, Queue *q)
{
    jstring result;
    Response *r;
    pthread_mutex_lock(&lock);
    r = q->head;
    if (r != NULL) {
        q->head = r->next;
        if (q->head == NULL) q->tail = NULL;
        q->count--;
    }
    pthread_mutex_unlock(&lock);
    if (r == NULL) return (*env)->NewStringUTF(env, "");
    result = (*env)->NewStringUTF(env, r->text);
    free(r->text);
    free(r);
    return result;
}

/* The level in a save file of this stand-in, or -1 when there is none. */
static int read_level(const char *path)
{
    int value = -1;
    char line[256];
    FILE *f = fopen(path, "r");
    if (f == NULL) return -1;
    while (fgets(line, sizeof(line), f) != NULL) {
        if (strncmp(line, "level=", 6) == 0) value = atoi(line + 6);
    }
    fclose(f);
    return value;
}

static jstring text_of_asset(JNIEnv *env, jstring apk, jstring name)
{
    /* Reads assets/<name> from the zip at apk with java.util.zip, "" when missing. */
    jclass zipClass, stringClass;
    jobject zip, entry, stream, bytes;
    jstring entryName, result = NULL;
    const char *n;
    char buf[1024];

    zipClass = (*env)->FindClass(env, "java/util/zip/ZipFile");
    zip = (*env)->NewObject(env, zipClass, (*env)->GetMethodID(env, zipClass, "<init>", "(Ljava/lang/String;)V"), apk);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return (*env)->NewStringUTF(env, "");
    }
    n = (*env)->GetStringUTFChars(env, name, NULL);
    snprintf(buf, sizeof(buf), "assets/%s", n);
    (*env)->ReleaseStringUTFChars(env, name, n);
    entryName = (*env)->NewStringUTF(env, buf);
    entry = (*env)->CallObjectMethod(env, zip, (*env)->GetMethodID(env, zipClass, "getEntry", "(Ljava/lang/String;)Ljava/util/zip/ZipEntry;"), entryName);
    if (entry != NULL && !(*env)->ExceptionCheck(env)) {
        stream = (*env)->CallObjectMethod(env, zip, (*env)->GetMethodID(env, zipClass, "getInputStream", "(Ljava/util/zip/ZipEntry;)Ljava/io/InputStream;"), entry);
        if (!(*env)->ExceptionCheck(env)) {
            jclass streamClass = (*env)->FindClass(env, "java/io/InputStream");
            bytes = (*env)->CallObjectMethod(env, stream, (*env)->GetMethodID(env, streamClass, "readAllBytes", "()[B"));
            if (!(*env)->ExceptionCheck(env)) {
                stringClass = (*env)->FindClass(env, "java/lang/String");
                result = (*env)->NewObject(env, stringClass, (*env)->GetMethodID(env, stringClass, "<init>", "([BLjava/lang/String;)V"), bytes, (*env)->NewStringUTF(env, "UTF-8"));
            }
        }
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        result = NULL;
    }
    (*env)->CallVoidMethod(env, zip, (*env)->GetMethodID(env, zipClass, "close", "()V"));
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    return result != NULL ? result : (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL FN(GameView, jniInit)(JNIEnv *env, jobject thiz, jstring path, jstring cacheDirectory, jstring startup)
{
    const char *dir = (*env)->GetStringUTFChars(env, cacheDirectory, NULL);
    const char *start = (*env)->GetStringUTFChars(env, startup, NULL);
    pthread_mutex_lock(&lock);
    clear_queue(&responses);
    clear_queue(&sounds);
    level = 1;
    snprintf(log_path, sizeof(log_path), "%sengine.log", dir);
    keep("init", start);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, startup, start);
    (*env)->ReleaseStringUTFChars(env, cacheDirectory, dir);
}

JNIEXPORT void JNICALL FN(GameView, jniSurfaceChanged)(JNIEnv *env, jobject thiz, jint width, jint height)
{
    pthread_mutex_lock(&lock);
    surface_width = width;
    surface_height = height;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL FN(GameView, jniLoad)(JNIEnv *env, jobject thiz, jstring path, jint serial)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    char text[64];
    int value = read_level(p);
    pthread_mutex_lock(&lock);
    level = value > 0 ? value : 1;
    snprintf(text, sizeof(text), "level=%d serial=%d", level, (int)serial);
    keep("load", text);
    value = level;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return value;
}

JNIEXPORT jint JNICALL FN(GameView, jniSave)(JNIEnv *env, jobject thiz, jstring path, jint serial)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    char text[64];
    int value;
    FILE *f;
    pthread_mutex_lock(&lock);
    value = level;
    f = fopen(p, "w");
    if (f != NULL) {
        fprintf(f, "PlanetCore01 save\nlevel=%d\nserial=%d\n", value, (int)serial);
        fclose(f);
    }
    snprintf(text, sizeof(text), "level=%d serial=%d", value, (int)serial);
    keep("save", text);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return value;
}

JNIEXPORT void JNICALL FN(GameView, jniDrag)(JNIEnv *env, jobject thiz, jint x, jint y)
{
    char text[64];
    snprintf(text, sizeof(text), "%d,%d", (int)x, (int)y);
    pthread_mutex_lock(&lock);
    keep("drag", text);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL FN(GameView, jniDraw)(JNIEnv *env, jobject thiz)
{
    int count;
    pthread_mutex_lock(&lock);
    count = responses.count + sounds.count;
    pthread_mutex_unlock(&lock);
    return count;
}

JNIEXPORT jint JNICALL FN(GameView, jniKeyDown)(JNIEnv *env, jobject thiz, jint keyCode)
{
    char text[32];
    snprintf(text, sizeof(text), "%d", (int)keyCode);
    pthread_mutex_lock(&lock);
    keep("key", text);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT void JNICALL FN(GameView, jniSendCommand)(JNIEnv *env, jobject thiz, jstring command)
{
    const char *c = (*env)->GetStringUTFChars(env, command, NULL);
    pthread_mutex_lock(&lock);
    keep("command", c);
    if (strncmp(c, "respond,", 8) == 0) push(&responses, c + 8);
    if (strncmp(c, "se,", 3) == 0) push(&sounds, c + 3);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, command, c);
}

JNIEXPORT jstring JNICALL FN(GameView, jniPeekResponse)(JNIEnv *env, jobject thiz)
{
    return take(env, &responses);
}

JNIEXPORT jstring JNICALL FN(GameView, jniGetSE)(JNIEnv *env, jobject thiz)
{
    return take(env, &sounds);
}

JNIEXPORT jstring JNICALL FN(AppOnlineBackup, jniGetText)(JNIEnv *env, jobject thiz, jstring apk, jstring name)
{
    return text_of_asset(env, apk, name);
}

JNIEXPORT jstring JNICALL FN(AppTimeCheatGuard, jniGetText)(JNIEnv *env, jobject thiz, jstring apk, jstring name)
{
    return text_of_asset(env, apk, name);
}

JNIEXPORT jint JNICALL FN(ActivityConfig, jniReadLevel)(JNIEnv *env, jobject thiz, jstring path)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int value = read_level(p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return value > 0 ? value : 0;
}
