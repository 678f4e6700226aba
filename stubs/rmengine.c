/*
 * Stand-in for the native engine libRMEngineSDK.so, which is not in this repo: not the real
 * engine; it lets the project's Java code run and computes nothing of the engine's own (no
 * script, no drawing). It keeps handles, node texts, volume and mute, and reports frames.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define DEFAULT_VOLUME 10

struct engine {
    jint handle;
    int ran;
    jint volume;
    jboolean mute;
    struct engine *next;
};

struct text_node {
    jint handle;
    char *path;
    char *value;
    struct text_node *next;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jint next_handle = 1;
static struct engine *engines = NULL;
static struct text_node *texts = NULL;

/* Call with lock held. With make set, an unknown handle gets a new record. */
static struct engine *find_engine(jint handle, int make) {
    struct engine *e;
    for (e = engines; e != NULL; e = e->next) {
        if (e->handle == handle) {
            return e;
        }
    }
    if (!make) {
        return NULL;
    }
    e = calloc(1, sizeof(*e));
    if (e != NULL) {
        e->handle = handle;
        e->volume = DEFAULT_VOLUME;
        e->mute = JNI_FALSE;
        e->next = engines;
        engines = e;
    }
    return e;
}

static char *copy_string(const char *s) {
    size_t n = strlen(s) + 1;
    char *c = malloc(n);
    if (c != NULL) {
        memcpy(c, s, n);
    }
    return c;
}

/* Returns a malloc'd copy of a Java string, "" for null, or NULL if out of memory. */
static char *java_string(JNIEnv *env, jstring s) {
    const char *chars;
    char *copy;
    if (s == NULL) {
        return copy_string("");
    }
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    if (chars == NULL) {
        return NULL;
    }
    copy = copy_string(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

/* ---------------- RMEInterface ---------------- */

JNIEXPORT jint JNICALL Java_com_braletec_android_rmenginesdk_RMEInterface_create(JNIEnv *env, jclass cls) {
    jint handle;
    pthread_mutex_lock(&lock);
    handle = next_handle++;
    if (next_handle <= 0) {
        next_handle = 1;
    }
    find_engine(handle, 1);
    pthread_mutex_unlock(&lock);
    return handle;
}

JNIEXPORT void JNICALL Java_com_braletec_android_rmenginesdk_RMEInterface_destroy(JNIEnv *env, jclass cls, jint engine_id) {
    struct engine **pe;
    struct text_node **pt;
    pthread_mutex_lock(&lock);
    for (pe = &engines; *pe != NULL; ) {
        if ((*pe)->handle == engine_id) {
            struct engine *dead = *pe;
            *pe = dead->next;
            free(dead);
        } else {
            pe = &(*pe)->next;
        }
    }
    for (pt = &texts; *pt != NULL; ) {
        if ((*pt)->handle == engine_id) {
            struct text_node *dead = *pt;
            *pt = dead->next;
            free(dead->path);
            free(dead->value);
            free(dead);
        } else {
            pt = &(*pt)->next;
        }
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_braletec_android_rmenginesdk_RMEInterface_construct(JNIEnv *env, jclass cls, jint engine_id, jint width, jint height, jstring filesDir, jstring assetRoot, jstring locale, jint backgroundColor) {
    pthread_mutex_lock(&lock);
    find_engine(engine_id, 1);
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_braletec_android_rmenginesdk_RMEInterface_startNode(JNIEnv *env, jclass cls, jint engine_id, jstring node) {
}

JNIEXPORT void JNICALL Java_com_braletec_android_rmenginesdk_RMEInterface_startNodeAfter(JNIEnv *env, jclass cls, jint engine_id, jstring node, jint delay) {
}

JNIEXPORT void JNICALL Java_com_braletec_android_rmenginesdk_RMEInterface_setUserPassword(JNIEnv *env, jclass cls, jint engine_id, jstring user, jlong password) {
}

/* Reports event 6 (started) on the first call for a handle, then event 0 (frame ready). */
JNIEXPORT void JNICALL Java_com_braletec_android_rmenginesdk_RMEInterface_run(JNIEnv *env, jclass cls, jint engine_id) {
    struct engine *e;
    int first = 0;
    jmethodID onEvent;

    pthread_mutex_lock(&lock);
    e = find_engine(engine_id, 1);
    if (e != NULL && !e->ran) {
        e->ran = 1;
        first = 1;
    }
    pthread_mutex_unlock(&lock);

    onEvent = (*env)->GetStaticMethodID(env, cls, "onRMEngineEvent", "(ILjava/lang/Object;Ljava/lang/String;I)V");
    if (onEvent == NULL) {
        return;
    }
    if (first) {
        (*env)->CallStaticVoidMethod(env, cls, onEvent, (jint) 6, (jobject) NULL, (jstring) NULL, (jint) 0);
        if ((*env)->ExceptionCheck(env)) {
            return;
        }
    }
    (*env)->CallStaticVoidMethod(env, cls, onEvent, (jint) 0, (jobject) NULL, (jstring) NULL, (jint) 0);
}

JNIEXPORT void JNICALL Java_com_braletec_android_rmenginesdk_RMEInterface_openURL(JNIEnv *env, jclass cls, jint engine_id, jstring url) {
}

JNIEXPORT void JNICALL Java_com_braletec_android_rmenginesdk_RMEInterface_pause(JNIEnv *env, jclass cls, jint engine_id) {
}

JNIEXPORT void JNICALL Java_com_braletec_android_rmenginesdk_RMEInterface_resume(JNIEnv *env, jclass cls, jint engine_id) {
}

JNIEXPORT void JNICALL Java_com_braletec_android_rmenginesdk_RMEInterface_destroyScriptedLaunch(JNIEnv *env, jclass cls, jint engine_id) {
}

JNIEXPORT jboolean JNICALL Java_com_braletec_android_rmenginesdk_RMEInterface_executeScriptedLaunch(JNIEnv *env, jclass cls, jint engine_id, jboolean paused) {
    return JNI_FALSE;
}

/* 0 means the launch string is accepted. */
JNIEXPORT jint JNICALL Java_com_braletec_android_rmenginesdk_RMEInterface_parseScriptedLaunch(JNIEnv *env, jclass cls, jint engine_id, jstring url, jstring profile) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_braletec_android_rmenginesdk_RMEInterface_onPointerEvent(JNIEnv *env, jclass cls, jint engine_id, jint mode, jint x, jint y) {
}

JNIEXPORT jint JNICALL Java_com_braletec_android_rmenginesdk_RMEInterface_onKeyEvent(JNIEnv *env, jclass cls, jint engine_id, jint key_event) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_braletec_android_rmenginesdk_RMEInterface_getRMEProcessingTimes(JNIEnv *env, jclass cls, jint engine_id, jintArray timeArray) {
}

JNIEXPORT void JNICALL Java_com_braletec_android_rmenginesdk_RMEInterface_updateScreenSize(JNIEnv *env, jclass cls, jint engine_id, jint width, jint height) {
}

JNIEXPORT void JNICALL Java_com_braletec_android_rmenginesdk_RMEInterface_enterBackgroundMode(JNIEnv *env, jclass cls, jint engine_id) {
}

JNIEXPORT void JNICALL Java_com_braletec_android_rmenginesdk_RMEInterface_leaveBackgroundMode(JNIEnv *env, jclass cls, jint engine_id) {
}

JNIEXPORT void JNICALL Java_com_braletec_android_rmenginesdk_RMEInterface_setCKA(JNIEnv *env, jclass cls, jint engine_id, jint level, jint mode) {
}

/* The Java side passes the new level itself (0..10), not a step; it is kept as given. */
JNIEXPORT void JNICALL Java_com_braletec_android_rmenginesdk_RMEInterface_adjustAudioVolume(JNIEnv *env, jclass cls, jint engine_id, jint userRequestedVolume) {
    struct engine *e;
    pthread_mutex_lock(&lock);
    e = find_engine(engine_id, 1);
    if (e != NULL) {
        e->volume = userRequestedVolume;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_braletec_android_rmenginesdk_RMEInterface_getAudioVolume(JNIEnv *env, jclass cls, jint engine_id) {
    struct engine *e;
    jint volume = DEFAULT_VOLUME;
    pthread_mutex_lock(&lock);
    e = find_engine(engine_id, 0);
    if (e != NULL) {
        volume = e->volume;
    }
    pthread_mutex_unlock(&lock);
    return volume;
}

JNIEXPORT void JNICALL Java_com_braletec_android_rmenginesdk_RMEInterface_setMute(JNIEnv *env, jclass cls, jint engine_id, jboolean mute) {
    struct engine *e;
    pthread_mutex_lock(&lock);
    e = find_engine(engine_id, 1);
    if (e != NULL) {
        e->mute = mute ? JNI_TRUE : JNI_FALSE;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_braletec_android_rmenginesdk_RMEInterface_isMute(JNIEnv *env, jclass cls, jint engine_id) {
    struct engine *e;
    jboolean mute = JNI_FALSE;
    pthread_mutex_lock(&lock);
    e = find_engine(engine_id, 0);
    if (e != NULL) {
        mute = e->mute;
    }
    pthread_mutex_unlock(&lock);
    return mute;
}

/* The text last set for (engine, node path); "" for a node never set. */
JNIEXPORT jstring JNICALL Java_com_braletec_android_rmenginesdk_RMEInterface_getTextContent(JNIEnv *env, jclass cls, jint engine_id, jstring node) {
    char *path;
    char *value = NULL;
    struct text_node *t;
    jstring result;

    if (node == NULL) {
        return (*env)->NewStringUTF(env, "");
    }
    path = java_string(env, node);
    if (path == NULL) {
        return (*env)->ExceptionCheck(env) ? NULL : (*env)->NewStringUTF(env, "");
    }
    pthread_mutex_lock(&lock);
    for (t = texts; t != NULL; t = t->next) {
        if (t->handle == engine_id && strcmp(t->path, path) == 0) {
            value = copy_string(t->value);
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    free(path);
    result = (*env)->NewStringUTF(env, value != NULL ? value : "");
    free(value);
    return result;
}

/* A null node path is ignored; null data is kept as "". */
JNIEXPORT void JNICALL Java_com_braletec_android_rmenginesdk_RMEInterface_setTextContent(JNIEnv *env, jclass cls, jint engine_id, jstring node, jstring data) {
    char *path;
    char *value;
    struct text_node *t;

    if (node == NULL) {
        return;
    }
    path = java_string(env, node);
    value = java_string(env, data);
    if (path == NULL || value == NULL) {
        free(path);
        free(value);
        return;
    }
    pthread_mutex_lock(&lock);
    for (t = texts; t != NULL; t = t->next) {
        if (t->handle == engine_id && strcmp(t->path, path) == 0) {
            break;
        }
    }
    if (t != NULL) {
        free(t->value);
        t->value = value;
        free(path);
    } else {
        t = malloc(sizeof(*t));
        if (t != NULL) {
            t->handle = engine_id;
            t->path = path;
            t->value = value;
            t->next = texts;
            texts = t;
        } else {
            free(path);
            free(value);
        }
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_braletec_android_rmenginesdk_RMEInterface_callWebCommandCallback(JNIEnv *env, jclass cls, jint engine_id, jint cmdType, jstring data, jstring charset) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_braletec_android_rmenginesdk_RMEInterface_callWebCommandCallbackWithParams(JNIEnv *env, jclass cls, jint engine_id, jint cmdType, jstring returnedParameterString, jobjectArray returnedParameterNames, jobjectArray returnedParameterValues) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_braletec_android_rmenginesdk_RMEInterface_enableWebFeature(JNIEnv *env, jclass cls, jint engine_id, jstring featureName) {
    return JNI_TRUE;
}

/* ---------------- richmedia ---------------- */

JNIEXPORT jintArray JNICALL Java_com_braletec_android_richmedia_VideoArea_getDSAVideoFrameSize(JNIEnv *env, jclass cls, jint engineHandle) {
    return NULL;
}

/* ---------------- rmengineport callbacks ---------------- */

JNIEXPORT void JNICALL Java_com_braletec_android_rmengineport_avengine_AndroidAVEngine_onEvent(JNIEnv *env, jclass cls, jint eventID, jint cbParam, jint code) {
}

JNIEXPORT void JNICALL Java_com_braletec_android_rmengineport_avengine_CameraAVEngine_onEvent(JNIEnv *env, jclass cls, jint engineId, jint eventType, jint eventCode) {
}

JNIEXPORT void JNICALL Java_com_braletec_android_rmengineport_basics_AndroidThread_onThreadMainT(JNIEnv *env, jclass cls, jint int_param) {
}

JNIEXPORT jboolean JNICALL Java_com_braletec_android_rmengineport_basics_AssetFile_shoudAbort(JNIEnv *env, jclass cls, jint user_data, jint task_id) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_braletec_android_rmengineport_basics_AssetFile_onFoundFile(JNIEnv *env, jclass cls, jint user_data, jint task_id, jboolean isDirectory, jstring filename, jlong filesize, jlong lastmodifiedts) {
}

JNIEXPORT void JNICALL Java_com_braletec_android_rmengineport_basics_FileIO_onStartRead(JNIEnv *env, jclass cls, jint descriptor) {
}

JNIEXPORT void JNICALL Java_com_braletec_android_rmengineport_connection_HTTPConnectionManager_lockJNI(JNIEnv *env, jclass cls, jint xHdl) {
}

JNIEXPORT void JNICALL Java_com_braletec_android_rmengineport_connection_HTTPConnectionManager_unlockJNI(JNIEnv *env, jclass cls, jint xHdl) {
}

/* Takes the whole chunk, so the reader keeps reading. */
JNIEXPORT jint JNICALL Java_com_braletec_android_rmengineport_connection_HTTPConnectionManager_onDataRead(JNIEnv *env, jclass cls, jint xHdl, jbyteArray pData, jint dataLen) {
    return dataLen;
}

JNIEXPORT void JNICALL Java_com_braletec_android_rmengineport_mobileextension_AgendaUsageManager_onEntryFound(JNIEnv *env, jclass cls, jint handlerId, jint userData, jint id) {
}

JNIEXPORT void JNICALL Java_com_braletec_android_rmengineport_mobileextension_AndroidContactBook_onSnapshotComplete(JNIEnv *env, jclass cls, jint idRequest, jint from, jint count, jint order, jstring currentLetter) {
}

JNIEXPORT void JNICALL Java_com_braletec_android_rmengineport_mobileextension_AndroidContactBook_onContact(JNIEnv *env, jclass cls, jint idRequest, jint requestData, jint position) {
}

JNIEXPORT void JNICALL Java_com_braletec_android_rmengineport_mobileextension_AndroidPhoneBookManager_onEntryFound(JNIEnv *env, jclass cls, jint data, jint otherData, jint hndl) {
}

JNIEXPORT void JNICALL Java_com_braletec_android_rmengineport_mobileextension_MailBox_onEntryFound(JNIEnv *env, jclass cls, jint requestId, jint entrySize, jint newId) {
}

JNIEXPORT void JNICALL Java_com_braletec_android_rmengineport_mobileextension_SocialShare_onAvailableTargets(JNIEnv *env, jclass cls, jint id, jint type, jint status, jobjectArray targets) {
}

JNIEXPORT void JNICALL Java_com_braletec_android_rmengineport_mobileextension_SocialShare_onShareDone(JNIEnv *env, jclass cls, jint id, jint type, jint status) {
}

JNIEXPORT void JNICALL Java_com_braletec_android_rmengineport_mobileextension_TextInput_onEvent(JNIEnv *env, jclass cls, jint eventId, jint eventType, jstring value) {
}

JNIEXPORT void JNICALL Java_com_braletec_android_rmengineport_mobileextension_UserDialog_onContactInfo(JNIEnv *env, jclass cls, jint requestID, jint eReasonCode, jstring name, jstring value) {
}

JNIEXPORT jobject JNICALL Java_com_braletec_android_rmengineport_mobileextension_stzwebview_StzWebViewsManager_handleRequest(JNIEnv *env, jclass cls, jint requestHookId, jstring url) {
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_braletec_android_rmengineport_mobileextension_stzwebview_WebViewEvent_onWebViewEvent(JNIEnv *env, jclass cls, jint webViewId, jint type, jstring param) {
    return JNI_FALSE;
}
