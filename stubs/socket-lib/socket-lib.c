/*
 * Stand-in for libsocket-lib, the native socket layer behind cn.synenia.jkf.socket.TcpModule (not in
 * the tree and not served anywhere). Only the natives TcpModule's callers reach are here: a TCP
 * client for the box.
 *
 * Frames both ways: 4-byte big-endian type, 4-byte big-endian length, then the payload. One reader
 * thread per connection calls TcpModule.onJniMessageReceived(address, type, attachment, offset,
 * length): type 1 once connected (the peer's address as a String), type 2 when the connection ends
 * (attachment non-null when the peer closed it), type 3 as a String, 0x2002/0x2003 written into
 * the direct buffers bound for the client (no attachment, length = bytes; dropped while unbound,
 * too long, or the decoder is not ready), every other type as a byte[].
 * Client info goes out as message 0x200F (the code of the box's request for it): big-endian int
 * capabilities, then "os&name" in (modified) UTF-8.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

typedef struct module module;

typedef struct conn {
    struct conn *next;
    module *m;
    jlong id;
    int fd;
    int closing;
    int ready;
    pthread_t thread;
    pthread_mutex_t wlock;
    jobject buffer[2];
    unsigned char *data[2];
    jlong capacity[2];
    char peer[64];
} conn;

struct module {
    JavaVM *vm;
    jobject self;
    jmethodID onMessage;
    jclass stringClass;
    jmethodID stringInit;
    jstring utf8;
    pthread_mutex_t lock;
    conn *conns;
    jlong lastId;
};

static int readFull(int fd, void *buf, size_t n) {
    for (size_t done = 0; done < n;) {
        ssize_t r = recv(fd, (char *) buf + done, n - done, 0);
        if (r <= 0) return -1;
        done += r;
    }
    return 0;
}

static int writeFull(int fd, const void *buf, size_t n) {
    for (size_t done = 0; done < n;) {
        ssize_t r = send(fd, (const char *) buf + done, n - done, MSG_NOSIGNAL);
        if (r <= 0) return -1;
        done += r;
    }
    return 0;
}

static void putInt(unsigned char *p, uint32_t v) {
    p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

static uint32_t getInt(const unsigned char *p) {
    return (uint32_t) p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
}

static conn *find(module *m, jlong id) {
    if (!m) return NULL;
    pthread_mutex_lock(&m->lock);
    conn *c = m->conns;
    while (c && c->id != id) c = c->next;
    pthread_mutex_unlock(&m->lock);
    return c;
}

static int sendFrame(conn *c, int type, const void *payload, int length) {
    unsigned char head[8];
    putInt(head, type);
    putInt(head + 4, length);
    pthread_mutex_lock(&c->wlock);
    int ok = c->fd >= 0 && writeFull(c->fd, head, 8) == 0 && writeFull(c->fd, payload, length) == 0;
    pthread_mutex_unlock(&c->wlock);
    return ok ? length : -1;
}

static void deliver(JNIEnv *env, conn *c, int type, jobject attachment, int length) {
    (*env)->CallLongMethod(env, c->m->self, c->m->onMessage, c->id, type, attachment, (jlong) 0, length);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    if (attachment) (*env)->DeleteLocalRef(env, attachment);
}

static void *reader(void *arg) {
    conn *c = arg;
    module *m = c->m;
    JNIEnv *env;
    (*m->vm)->AttachCurrentThread(m->vm, (void **) &env, NULL);
    deliver(env, c, 1, (*env)->NewStringUTF(env, c->peer), 0);
    unsigned char head[8];
    while (readFull(c->fd, head, 8) == 0) {
        int type = (int) getInt(head), length = (int) getInt(head + 4);
        int slot = type == 0x2002 ? 0 : type == 0x2003 ? 1 : -1;
        if (length < 0) break;
        if (slot >= 0 && c->data[slot] && c->ready && length <= c->capacity[slot]) {
            if (readFull(c->fd, c->data[slot], length)) break;
            deliver(env, c, type, NULL, length);
            continue;
        }
        unsigned char *payload = malloc(length ? length : 1);
        if (!payload || readFull(c->fd, payload, length)) {
            free(payload);
            break;
        }
        if (slot < 0) {
            jbyteArray bytes = (*env)->NewByteArray(env, length);
            (*env)->SetByteArrayRegion(env, bytes, 0, length, (jbyte *) payload);
            jobject attachment = bytes;
            if (type == 3) {
                attachment = (*env)->NewObject(env, m->stringClass, m->stringInit, bytes, m->utf8);
                (*env)->DeleteLocalRef(env, bytes);
            }
            deliver(env, c, type, attachment, length);
        }
        free(payload);
    }
    pthread_mutex_lock(&c->wlock);
    close(c->fd);
    c->fd = -1;
    pthread_mutex_unlock(&c->wlock);
    deliver(env, c, 2, c->closing ? NULL : (*env)->NewStringUTF(env, c->peer), 0);
    for (int i = 0; i < 2; i++) {
        if (c->buffer[i]) (*env)->DeleteGlobalRef(env, c->buffer[i]);
        c->buffer[i] = NULL;
        c->data[i] = NULL;
    }
    (*m->vm)->DetachCurrentThread(m->vm);
    return NULL;
}

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_cn_synenia_jkf_socket_TcpModule_##name

NATIVE(jlong, nativeInit)(JNIEnv *env, jobject self) {
    module *m = calloc(1, sizeof(module));
    (*env)->GetJavaVM(env, &m->vm);
    m->self = (*env)->NewGlobalRef(env, self);
    m->onMessage = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "onJniMessageReceived",
                                       "(JILjava/lang/Object;JI)J");
    jclass string = (*env)->FindClass(env, "java/lang/String");
    m->stringClass = (*env)->NewGlobalRef(env, string);
    m->stringInit = (*env)->GetMethodID(env, string, "<init>", "([BLjava/lang/String;)V");
    m->utf8 = (*env)->NewGlobalRef(env, (*env)->NewStringUTF(env, "UTF-8"));
    pthread_mutex_init(&m->lock, NULL);
    return (jlong) (intptr_t) m;
}

NATIVE(void, nativeDestroy)(JNIEnv *env, jobject self, jlong ptr) {
    module *m = (module *) (intptr_t) ptr;
    if (!m) return;
    pthread_mutex_lock(&m->lock);
    for (conn *c = m->conns; c; c = c->next) {
        c->closing = 1;
        shutdown(c->fd, SHUT_RDWR);
    }
    pthread_mutex_unlock(&m->lock);
    while (m->conns) {
        conn *c = m->conns;
        m->conns = c->next;
        pthread_join(c->thread, NULL);
        free(c);
    }
    (*env)->DeleteGlobalRef(env, m->self);
    (*env)->DeleteGlobalRef(env, m->stringClass);
    (*env)->DeleteGlobalRef(env, m->utf8);
    free(m);
}

NATIVE(jlong, nativeConnect)(JNIEnv *env, jobject self, jlong ptr, jstring host, jint port) {
    module *m = (module *) (intptr_t) ptr;
    if (!m || !host) return 0;
    const char *name = (*env)->GetStringUTFChars(env, host, NULL);
    char service[16];
    snprintf(service, sizeof service, "%d", port);
    struct addrinfo hints = {0}, *res;
    hints.ai_socktype = SOCK_STREAM;
    int fd = -1;
    char peer[64];
    if (getaddrinfo(name, service, &hints, &res) == 0) {
        fd = socket(res->ai_family, SOCK_STREAM, 0);
        /* The send timeout also bounds the connect. */
        struct timeval timeout = {3, 0}, none = {0, 0};
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof timeout);
        if (connect(fd, res->ai_addr, res->ai_addrlen) != 0
                || getnameinfo(res->ai_addr, res->ai_addrlen, peer, sizeof peer, NULL, 0, NI_NUMERICHOST)) {
            close(fd);
            fd = -1;
        } else {
            setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &none, sizeof none);
        }
        freeaddrinfo(res);
    }
    (*env)->ReleaseStringUTFChars(env, host, name);
    if (fd < 0) return 0;
    conn *c = calloc(1, sizeof(conn));
    c->m = m;
    c->fd = fd;
    strcpy(c->peer, peer);
    pthread_mutex_init(&c->wlock, NULL);
    pthread_mutex_lock(&m->lock);
    c->id = ++m->lastId;
    c->next = m->conns;
    m->conns = c;
    pthread_mutex_unlock(&m->lock);
    pthread_create(&c->thread, NULL, reader, c);
    return c->id;
}

NATIVE(jboolean, nativeDisconnect)(JNIEnv *env, jobject self, jlong ptr, jlong address) {
    conn *c = find((module *) (intptr_t) ptr, address);
    if (!c) return JNI_FALSE;
    pthread_mutex_lock(&c->wlock);
    int open = c->fd >= 0;
    if (open) {
        c->closing = 1;
        shutdown(c->fd, SHUT_RDWR);
    }
    pthread_mutex_unlock(&c->wlock);
    return open ? JNI_TRUE : JNI_FALSE;
}

NATIVE(jint, nativeSend)(JNIEnv *env, jobject self, jlong ptr, jlong address, jint type, jbyteArray data,
                         jint offset, jint length) {
    conn *c = find((module *) (intptr_t) ptr, address);
    if (!c || length < 0) return -1;
    if (!data) {
        int slot = type == 0x2002 ? 0 : type == 0x2003 ? 1 : -1;
        if (length == 0) return sendFrame(c, type, NULL, 0);
        if (slot < 0 || !c->data[slot] || length > c->capacity[slot]) return -1;
        return sendFrame(c, type, c->data[slot], length);
    }
    jbyte *copy = malloc(length ? length : 1);
    (*env)->GetByteArrayRegion(env, data, offset, length, copy);
    int result = (*env)->ExceptionCheck(env) ? -1 : sendFrame(c, type, copy, length);
    free(copy);
    return result;
}

NATIVE(void, nativeSendClientInfo)(JNIEnv *env, jobject self, jlong ptr, jlong address, jstring os,
                                   jint urlSupport, jstring deviceName) {
    conn *c = find((module *) (intptr_t) ptr, address);
    if (!c) return;
    const char *o = os ? (*env)->GetStringUTFChars(env, os, NULL) : "";
    const char *n = deviceName ? (*env)->GetStringUTFChars(env, deviceName, NULL) : "";
    size_t length = 4 + strlen(o) + 1 + strlen(n);
    unsigned char *payload = malloc(length + 1);
    putInt(payload, urlSupport);
    sprintf((char *) payload + 4, "%s&%s", o, n);
    sendFrame(c, 0x200F, payload, length);
    free(payload);
    if (os) (*env)->ReleaseStringUTFChars(env, os, o);
    if (deviceName) (*env)->ReleaseStringUTFChars(env, deviceName, n);
}

NATIVE(jboolean, nativeBindMediaBuffer)(JNIEnv *env, jobject self, jlong ptr, jlong address, jobject video,
                                        jint videoLength, jobject audio, jint audioLength) {
    conn *c = find((module *) (intptr_t) ptr, address);
    if (!c || c->fd < 0) return JNI_FALSE;
    jobject buffers[2] = {video, audio};
    jint lengths[2] = {videoLength, audioLength};
    for (int i = 0; i < 2; i++) {
        if (!buffers[i]) continue;
        void *data = (*env)->GetDirectBufferAddress(env, buffers[i]);
        if (!data) return JNI_FALSE;
        if (c->buffer[i]) (*env)->DeleteGlobalRef(env, c->buffer[i]);
        c->buffer[i] = (*env)->NewGlobalRef(env, buffers[i]);
        c->capacity[i] = lengths[i] < (*env)->GetDirectBufferCapacity(env, buffers[i])
                ? lengths[i] : (*env)->GetDirectBufferCapacity(env, buffers[i]);
        c->data[i] = data;
    }
    return JNI_TRUE;
}

NATIVE(void, setMediaDecoderReady)(JNIEnv *env, jobject self, jlong ptr, jlong address, jboolean ready) {
    conn *c = find((module *) (intptr_t) ptr, address);
    if (c) c->ready = ready;
}
