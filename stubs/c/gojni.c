/*
 * Stand-in for the engine library's JNI part (see README): holds the fields of SangAPIResult and
 * SangTraffic, keyed by each object's refnum. __New hands out a fresh refnum.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    jint status;
    char *body; /* modified UTF-8, NULL when unset */
    jboolean available;
    jlong uplink;
    jlong downlink;
    jint connections;
} record;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static record *records;
static jint count;    /* refnums handed out: 1..count */
static jint capacity;

static jint new_record(void) {
    pthread_mutex_lock(&lock);
    if (count + 1 >= capacity) {
        jint grown = capacity ? capacity * 2 : 64;
        record *more = realloc(records, sizeof(record) * grown);
        if (more == NULL) { pthread_mutex_unlock(&lock); return 0; }
        memset(more + capacity, 0, sizeof(record) * (grown - capacity));
        records = more;
        capacity = grown;
    }
    jint refnum = ++count;
    pthread_mutex_unlock(&lock);
    return refnum;
}

/* Locks and returns the record of this object; unlock with done(). */
static record *get(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jint refnum = (*env)->GetIntField(env, self, (*env)->GetFieldID(env, cls, "refnum", "I"));
    pthread_mutex_lock(&lock);
    if (refnum < 1 || refnum > count) {
        pthread_mutex_unlock(&lock);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "unknown refnum");
        return NULL;
    }
    return &records[refnum];
}

static void done(void) { pthread_mutex_unlock(&lock); }

JNIEXPORT jint JNICALL Java_io_nekohasekai_libbox_SangAPIResult__1_1New(JNIEnv *env, jclass cls) {
    return new_record();
}

JNIEXPORT jint JNICALL Java_io_nekohasekai_libbox_SangAPIResult_getStatus(JNIEnv *env, jobject self) {
    record *r = get(env, self);
    if (r == NULL) return 0;
    jint v = r->status;
    done();
    return v;
}

JNIEXPORT void JNICALL Java_io_nekohasekai_libbox_SangAPIResult_setStatus(JNIEnv *env, jobject self, jint v) {
    record *r = get(env, self);
    if (r == NULL) return;
    r->status = v;
    done();
}

JNIEXPORT jstring JNICALL Java_io_nekohasekai_libbox_SangAPIResult_getBody(JNIEnv *env, jobject self) {
    record *r = get(env, self);
    if (r == NULL) return NULL;
    char *copy = r->body ? strdup(r->body) : NULL;
    done();
    if (copy == NULL) return NULL;
    jstring v = (*env)->NewStringUTF(env, copy);
    free(copy);
    return v;
}

JNIEXPORT void JNICALL Java_io_nekohasekai_libbox_SangAPIResult_setBody(JNIEnv *env, jobject self, jstring v) {
    char *copy = NULL;
    if (v != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, v, NULL);
        if (chars == NULL) return;
        copy = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, v, chars);
    }
    record *r = get(env, self);
    if (r == NULL) { free(copy); return; }
    free(r->body);
    r->body = copy;
    done();
}

JNIEXPORT jint JNICALL Java_io_nekohasekai_libbox_SangTraffic__1_1New(JNIEnv *env, jclass cls) {
    return new_record();
}

#define FIELD(name, jtype, member, ret0) \
    JNIEXPORT jtype JNICALL Java_io_nekohasekai_libbox_SangTraffic_get##name(JNIEnv *env, jobject self) { \
        record *r = get(env, self); \
        if (r == NULL) return ret0; \
        jtype v = r->member; \
        done(); \
        return v; \
    } \
    JNIEXPORT void JNICALL Java_io_nekohasekai_libbox_SangTraffic_set##name(JNIEnv *env, jobject self, jtype v) { \
        record *r = get(env, self); \
        if (r == NULL) return; \
        r->member = v; \
        done(); \
    }

FIELD(Available, jboolean, available, JNI_FALSE)
FIELD(Uplink, jlong, uplink, 0)
FIELD(Downlink, jlong, downlink, 0)
FIELD(Connections, jint, connections, 0)
