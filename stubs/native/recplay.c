/*
 * Stand-in for the native screen-recorder library (librecplay.so), which cannot be had.
 * It captures no screen: a "recording" is a file holding one text header line followed by the
 * audio bytes that the Java AudioRecoderThread hands to writeAudioData. State and elapsed time
 * are real, so the Java side can drive it like the real library.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define SDK_VERSION "V1.0.21_1522_20151225"

static pthread_mutex_t sLock = PTHREAD_MUTEX_INITIALIZER;
static char sFilePath[4096];
static char sAudioEnable[32];
static char sVideoDefinition[64];
static FILE *sFile = NULL;
static int sRecording = 0;
static int sPaused = 0;
static int sAudioOn = 0;
/* elapsed milliseconds of the finished segments, and the start of the running one */
static long long sDoneMs = 0;
static long long sSegmentStartMs = 0;

static long long nowMs(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void copyJString(JNIEnv *env, jstring s, char *dst, size_t size)
{
    const char *c;
    dst[0] = '\0';
    if (s == NULL)
        return;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL)
        return;
    snprintf(dst, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* Any non-zero integer enables audio, as Recorder.set reads the same value. */
static int audioEnabled(void)
{
    char *end;
    long v;
    if (sAudioEnable[0] == '\0')
        return 0;
    v = strtol(sAudioEnable, &end, 10);
    return *end == '\0' && v != 0;
}

static void callVoidMethod(JNIEnv *env, jobject thiz, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID mid = (*env)->GetMethodID(env, cls, name, "()V");
    if (mid != NULL)
        (*env)->CallVoidMethod(env, thiz, mid);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT void JNICALL Java_com_ZaldaTo_rec_Recorder_setParam(JNIEnv *env, jobject thiz, jstring key, jstring value)
{
    char k[64];
    copyJString(env, key, k, sizeof(k));
    pthread_mutex_lock(&sLock);
    if (strcmp(k, "filePath") == 0)
        copyJString(env, value, sFilePath, sizeof(sFilePath));
    else if (strcmp(k, "audioEnable") == 0)
        copyJString(env, value, sAudioEnable, sizeof(sAudioEnable));
    else if (strcmp(k, "videoDefinition") == 0)
        copyJString(env, value, sVideoDefinition, sizeof(sVideoDefinition));
    pthread_mutex_unlock(&sLock);
}

JNIEXPORT jboolean JNICALL Java_com_ZaldaTo_rec_Recorder_startRecord(JNIEnv *env, jobject thiz)
{
    struct timespec wall;
    int audio;

    pthread_mutex_lock(&sLock);
    if (sRecording || sFilePath[0] == '\0') {
        pthread_mutex_unlock(&sLock);
        return JNI_FALSE;
    }
    sFile = fopen(sFilePath, "wb");
    if (sFile == NULL) {
        pthread_mutex_unlock(&sLock);
        return JNI_FALSE;
    }
    clock_gettime(CLOCK_REALTIME, &wall);
    fprintf(sFile, "recplay stand-in recording path=%s definition=%s start=%lld.%09ld\n",
            sFilePath, sVideoDefinition, (long long)wall.tv_sec, wall.tv_nsec);
    fflush(sFile);
    sRecording = 1;
    sPaused = 0;
    sDoneMs = 0;
    sSegmentStartMs = nowMs();
    audio = sAudioOn = audioEnabled();
    pthread_mutex_unlock(&sLock);

    /* outside the lock: the audio thread calls writeAudioData, which takes it */
    if (audio)
        callVoidMethod(env, thiz, "startAudioRecord");
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ZaldaTo_rec_Recorder_stopRecord(JNIEnv *env, jobject thiz)
{
    int audio;

    pthread_mutex_lock(&sLock);
    if (!sRecording) {
        pthread_mutex_unlock(&sLock);
        return JNI_FALSE;
    }
    audio = sAudioOn;
    pthread_mutex_unlock(&sLock);

    if (audio)
        callVoidMethod(env, thiz, "stopAudioRecord");

    pthread_mutex_lock(&sLock);
    if (sFile != NULL) {
        fclose(sFile);
        sFile = NULL;
    }
    sRecording = 0;
    sPaused = 0;
    sAudioOn = 0;
    sDoneMs = 0;
    pthread_mutex_unlock(&sLock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ZaldaTo_rec_Recorder_isRecording(JNIEnv *env, jobject thiz)
{
    int r;
    pthread_mutex_lock(&sLock);
    r = sRecording;
    pthread_mutex_unlock(&sLock);
    return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ZaldaTo_rec_Recorder_isPaused(JNIEnv *env, jobject thiz)
{
    int p;
    pthread_mutex_lock(&sLock);
    p = sRecording && sPaused;
    pthread_mutex_unlock(&sLock);
    return p ? JNI_TRUE : JNI_FALSE;
}

/* Appends the audio bytes while recording and not paused; answers the bytes written. */
JNIEXPORT jint JNICALL Java_com_ZaldaTo_rec_Recorder_writeAudioData(JNIEnv *env, jobject thiz, jbyteArray buffer, jint num)
{
    jbyte *data;
    jsize len;
    size_t written = 0;

    if (buffer == NULL || num <= 0)
        return 0;
    len = (*env)->GetArrayLength(env, buffer);
    if (num > len)
        num = len;
    data = (*env)->GetByteArrayElements(env, buffer, NULL);
    if (data == NULL)
        return 0;
    pthread_mutex_lock(&sLock);
    if (sRecording && !sPaused && sFile != NULL) {
        written = fwrite(data, 1, (size_t)num, sFile);
        fflush(sFile);
    }
    pthread_mutex_unlock(&sLock);
    (*env)->ReleaseByteArrayElements(env, buffer, data, JNI_ABORT);
    return (jint)written;
}

JNIEXPORT jint JNICALL Java_com_ZaldaTo_rec_Recorder_support(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID mid;
    jstring model = NULL;

    mid = (*env)->GetStaticMethodID(env, cls, "getConfigPath", "()Ljava/lang/String;");
    if (mid != NULL) {
        jobject path = (*env)->CallStaticObjectMethod(env, cls, mid);
        if (path != NULL)
            (*env)->DeleteLocalRef(env, path);
    }
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);

    {
        jclass build = (*env)->FindClass(env, "android/os/Build");
        if (build != NULL) {
            jfieldID fid = (*env)->GetStaticFieldID(env, build, "MODEL", "Ljava/lang/String;");
            if (fid != NULL)
                model = (jstring)(*env)->GetStaticObjectField(env, build, fid);
            (*env)->DeleteLocalRef(env, build);
        }
        if ((*env)->ExceptionCheck(env))
            (*env)->ExceptionClear(env);
    }

    mid = (*env)->GetStaticMethodID(env, cls, "getNetConfig", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    if (mid != NULL) {
        jstring version = (*env)->NewStringUTF(env, SDK_VERSION);
        jobject config = (*env)->CallStaticObjectMethod(env, cls, mid, version, model);
        if (config != NULL)
            (*env)->DeleteLocalRef(env, config);
        if (version != NULL)
            (*env)->DeleteLocalRef(env, version);
    }
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);

    if (model != NULL)
        (*env)->DeleteLocalRef(env, model);
    (*env)->DeleteLocalRef(env, cls);
    return 1;
}

JNIEXPORT jboolean JNICALL Java_com_ZaldaTo_rec_Recorder_supportUHD(JNIEnv *env, jobject thiz)
{
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_ZaldaTo_rec_Recorder_pauseRecord(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&sLock);
    if (sRecording && !sPaused) {
        sDoneMs += nowMs() - sSegmentStartMs;
        sPaused = 1;
    }
    pthread_mutex_unlock(&sLock);
}

JNIEXPORT void JNICALL Java_com_ZaldaTo_rec_Recorder_resumeRecord(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&sLock);
    if (sRecording && sPaused) {
        sSegmentStartMs = nowMs();
        sPaused = 0;
    }
    pthread_mutex_unlock(&sLock);
}

JNIEXPORT jint JNICALL Java_com_ZaldaTo_rec_Recorder_getRecordTimeMS(JNIEnv *env, jobject thiz)
{
    long long ms = 0;
    pthread_mutex_lock(&sLock);
    if (sRecording)
        ms = sDoneMs + (sPaused ? 0 : nowMs() - sSegmentStartMs);
    pthread_mutex_unlock(&sLock);
    return (jint)ms;
}

/*
 * Binds Recorder's native methods to this copy of the library when it is loaded, as a library
 * loaded again from a new path must serve the calls from then on.
 */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    static const JNINativeMethod methods[] = {
        {"setParam", "(Ljava/lang/String;Ljava/lang/String;)V", (void *)Java_com_ZaldaTo_rec_Recorder_setParam},
        {"startRecord", "()Z", (void *)Java_com_ZaldaTo_rec_Recorder_startRecord},
        {"stopRecord", "()Z", (void *)Java_com_ZaldaTo_rec_Recorder_stopRecord},
        {"isRecording", "()Z", (void *)Java_com_ZaldaTo_rec_Recorder_isRecording},
        {"writeAudioData", "([BI)I", (void *)Java_com_ZaldaTo_rec_Recorder_writeAudioData},
        {"support", "()I", (void *)Java_com_ZaldaTo_rec_Recorder_support},
        {"supportUHD", "()Z", (void *)Java_com_ZaldaTo_rec_Recorder_supportUHD},
        {"pauseRecord", "()V", (void *)Java_com_ZaldaTo_rec_Recorder_pauseRecord},
        {"resumeRecord", "()V", (void *)Java_com_ZaldaTo_rec_Recorder_resumeRecord},
        {"isPaused", "()Z", (void *)Java_com_ZaldaTo_rec_Recorder_isPaused},
        {"getRecordTimeMS", "()I", (void *)Java_com_ZaldaTo_rec_Recorder_getRecordTimeMS},
    };
    JNIEnv *env;
    (void)reserved;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    jclass cls = (*env)->FindClass(env, "com/ZaldaTo/rec/Recorder");
    if (cls == NULL || (*env)->RegisterNatives(env, cls, methods, sizeof(methods) / sizeof(methods[0])) != 0) {
        return JNI_ERR;
    }
    return JNI_VERSION_1_6;
}
