/*
 * Stand-in for the Go core's native library (gomobile's libgojni), which can't be had here: the
 * native methods of mobile.TunnelStats, QuarantineState and PathProber. Each Go value is a record
 * found by the handle's refnum; getters return what the setters wrote.
 */
#include <errno.h>
#include <jni.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <fcntl.h>
#include <sys/socket.h>
#include <unistd.h>

typedef struct record {
    jint refnum;
    jlong bytes_up, bytes_down, start_time;
    jint active_streams, connection_count;
    jboolean connected, kill_switch, ks_armed, dns_ok, tcp_ok, quarantined;
    char *conn_state, *ks_error, *helper_path, *remediation_cmd;
    int probe_fd;
    struct record *next;
} record;

static record *records;
static jint last_refnum;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static record *find(jint refnum) {
    record *r = records;
    while (r && r->refnum != refnum) r = r->next;
    return r;
}

/* The record of a refnum, made on first use (a handle may wrap a value made on the Go side). */
static record *lookup(jint refnum) {
    pthread_mutex_lock(&lock);
    record *r = find(refnum);
    if (!r) {
        r = calloc(1, sizeof(record));
        r->refnum = refnum;
        r->probe_fd = -1;
        r->next = records;
        records = r;
    }
    pthread_mutex_unlock(&lock);
    return r;
}

static record *rec(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    return lookup((*env)->GetIntField(env, self, (*env)->GetFieldID(env, cls, "refnum", "I")));
}

static jint new_refnum(void) {
    pthread_mutex_lock(&lock);
    do last_refnum++; while (find(last_refnum));
    jint refnum = last_refnum;
    pthread_mutex_unlock(&lock);
    lookup(refnum);
    return refnum;
}

static jstring get_str(JNIEnv *env, const char *s) {
    return (*env)->NewStringUTF(env, s ? s : "");
}

/* Go strings are never null: a null Java string is stored as "". */
static void set_str(JNIEnv *env, char **field, jstring v) {
    const char *chars = v ? (*env)->GetStringUTFChars(env, v, NULL) : NULL;
    char *copy = strdup(chars ? chars : "");
    if (chars) (*env)->ReleaseStringUTFChars(env, v, chars);
    pthread_mutex_lock(&lock);
    free(*field);
    *field = copy;
    pthread_mutex_unlock(&lock);
}

#define FIELD(cls, T, name, field) \
    JNIEXPORT T JNICALL Java_mobile_##cls##_get##name(JNIEnv *env, jobject self) { \
        return __atomic_load_n(&rec(env, self)->field, __ATOMIC_SEQ_CST); } \
    JNIEXPORT void JNICALL Java_mobile_##cls##_set##name(JNIEnv *env, jobject self, T v) { \
        __atomic_store_n(&rec(env, self)->field, v, __ATOMIC_SEQ_CST); }

#define STRING(cls, name, field) \
    JNIEXPORT jstring JNICALL Java_mobile_##cls##_get##name(JNIEnv *env, jobject self) { \
        record *r = rec(env, self); \
        pthread_mutex_lock(&lock); \
        jstring s = get_str(env, r->field); \
        pthread_mutex_unlock(&lock); \
        return s; } \
    JNIEXPORT void JNICALL Java_mobile_##cls##_set##name(JNIEnv *env, jobject self, jstring v) { \
        set_str(env, &rec(env, self)->field, v); }

/* The atomic counters: load, store and add beside the plain getter and setter. */
#define COUNTER(name, field) \
    FIELD(TunnelStats, jlong, name, field) \
    JNIEXPORT jlong JNICALL Java_mobile_TunnelStats_load##name(JNIEnv *env, jobject self) { \
        return __atomic_load_n(&rec(env, self)->field, __ATOMIC_SEQ_CST); } \
    JNIEXPORT void JNICALL Java_mobile_TunnelStats_store##name(JNIEnv *env, jobject self, jlong n) { \
        __atomic_store_n(&rec(env, self)->field, n, __ATOMIC_SEQ_CST); } \
    JNIEXPORT void JNICALL Java_mobile_TunnelStats_add##name(JNIEnv *env, jobject self, jlong n) { \
        __atomic_add_fetch(&rec(env, self)->field, n, __ATOMIC_SEQ_CST); }

COUNTER(BytesUp, bytes_up)
COUNTER(BytesDown, bytes_down)
FIELD(TunnelStats, jint, ActiveStreams, active_streams)
FIELD(TunnelStats, jint, ConnectionCount, connection_count)
FIELD(TunnelStats, jboolean, Connected, connected)
FIELD(TunnelStats, jboolean, KillSwitch, kill_switch)
FIELD(TunnelStats, jboolean, SystemKSArmed, ks_armed)
FIELD(TunnelStats, jboolean, DataPlaneDNSOK, dns_ok)
FIELD(TunnelStats, jboolean, DataPlaneTCPOK, tcp_ok)
FIELD(TunnelStats, jlong, StartTime, start_time)
STRING(TunnelStats, ConnState, conn_state)
STRING(TunnelStats, SystemKSError, ks_error)
FIELD(QuarantineState, jboolean, Quarantined, quarantined)
STRING(QuarantineState, HelperPath, helper_path)
STRING(QuarantineState, RemediationCmd, remediation_cmd)

JNIEXPORT void JNICALL Java_mobile_TunnelStats_setDataPlaneVerdict(JNIEnv *env, jobject self, jboolean dns, jboolean tcp) {
    record *r = rec(env, self);
    r->dns_ok = dns;
    r->tcp_ok = tcp;
}

JNIEXPORT void JNICALL Java_mobile_TunnelStats_setMuxState(JNIEnv *env, jobject self, jstring state, jboolean kill_switch) {
    record *r = rec(env, self);
    set_str(env, &r->conn_state, state);
    r->kill_switch = kill_switch;
}

JNIEXPORT void JNICALL Java_mobile_TunnelStats_setSystemKSState(JNIEnv *env, jobject self, jboolean armed, jstring err) {
    record *r = rec(env, self);
    r->ks_armed = armed;
    set_str(env, &r->ks_error, err);
}

JNIEXPORT jint JNICALL Java_mobile_TunnelStats__1_1New(JNIEnv *env, jclass cls) {
    return new_refnum();
}

JNIEXPORT jint JNICALL Java_mobile_QuarantineState__1_1New(JNIEnv *env, jclass cls) {
    return new_refnum();
}

/* Opens a TCP connection to host:port within timeout milliseconds and holds it until stop. */
JNIEXPORT void JNICALL Java_mobile_PathProber_trigger(JNIEnv *env, jobject self, jstring host, jlong port, jlong timeout) {
    record *r = rec(env, self);
    char service[24];
    snprintf(service, sizeof service, "%lld", (long long) port);
    const char *name = (*env)->GetStringUTFChars(env, host, NULL);
    struct addrinfo hints = {0}, *found = NULL;
    hints.ai_socktype = SOCK_STREAM;
    int failed = getaddrinfo(name, service, &hints, &found);
    (*env)->ReleaseStringUTFChars(env, host, name);
    if (failed) return;
    int fd = socket(found->ai_family, SOCK_STREAM, 0);
    if (fd >= 0) {
        fcntl(fd, F_SETFL, O_NONBLOCK);
        struct pollfd waiting = {fd, POLLOUT, 0};
        int error = 0;
        socklen_t length = sizeof error;
        if (connect(fd, found->ai_addr, found->ai_addrlen) == 0
                || (errno == EINPROGRESS && poll(&waiting, 1, (int) timeout) == 1
                    && getsockopt(fd, SOL_SOCKET, SO_ERROR, &error, &length) == 0 && error == 0)) {
            int previous = __atomic_exchange_n(&r->probe_fd, fd, __ATOMIC_SEQ_CST);
            if (previous >= 0) close(previous);
        } else {
            close(fd);
        }
    }
    freeaddrinfo(found);
}

/* Abandons the probe: its connection is closed. */
JNIEXPORT void JNICALL Java_mobile_PathProber_stop(JNIEnv *env, jobject self) {
    int fd = __atomic_exchange_n(&rec(env, self)->probe_fd, -1, __ATOMIC_SEQ_CST);
    if (fd >= 0) close(fd);
}
