/* libjnimmfile: the native side of com.mm.mmfile.MMFile; README.md gives the file formats. */
#define _GNU_SOURCE
#include <jni.h>
#include <zlib.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <unistd.h>

/* The config's wrapper and magic bytes, in the order of BYTE_GETTERS. */
enum { HS, HE, BS, BE, MAGIC_CRYPT_NO_COMPRESS, MAGIC_NO_CRYPT_NO_COMPRESS = 7, END };
static const char *BYTE_GETTERS[] = {
        "getHeadWrapperStart", "getHeadWrapperEnd", "getBodyWrapperStart", "getBodyWrapperEnd",
        "getMagicCryptNoCompressStart", "getMagicCryptCompressStart", "getMagicNoCryptCompressStart",
        "getMagicNoCryptNoCompressStart", "getMagicEnd"};

typedef struct Entry {
    struct Entry *next;
    char **heads;
    int headCount;
    char *appId, *deviceId, *cacheDir, *logDir, *filePrefix;
    int strategy, crypt, compress, printTip;
    long logLengthMax;
    unsigned char bytes[END + 1];
    jobject uploader;
    unsigned char *buffer; /* 4 bytes big-endian: how many record bytes follow */
    long bufferLength;
    int fd;
    unsigned char *common;
    long commonLength;
    char *file; /* the current log file, NULL once finished */
} Entry;

static Entry *entries;
static int paused;
static JNIEnv *env; /* the calling thread's, set under lock by every native call */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static char *str(jstring s) {
    if (s == NULL) return strdup("");
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static char **strs(jobjectArray array, int *count) {
    *count = array == NULL ? 0 : (*env)->GetArrayLength(env, array);
    char **v = calloc(*count + 1, sizeof(char *));
    for (int i = 0; i < *count; i++) v[i] = str((*env)->GetObjectArrayElement(env, array, i));
    return v;
}

static void freeStrs(char **v, int count) {
    for (int i = 0; i < count; i++) free(v[i]);
    free(v);
}

static long get32(const unsigned char *p) {
    return (long) p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
}

static void put32(unsigned char *p, long n) {
    for (int i = 0; i < 4; i++) p[i] = n >> (24 - 8 * i);
}

static unsigned char *wrap(unsigned char *p, unsigned char start, const char *text, unsigned char end) {
    size_t n = strlen(text);
    *p++ = start;
    memcpy(p, text, n);
    p[n] = end;
    return p + n + 1;
}

static unsigned char *record(Entry *e, char **heads, int count, const char *body, long *length) {
    long n = strlen(body) + 2;
    for (int i = 0; i < count; i++) n += strlen(heads[i]) + 2;
    unsigned char *r = malloc(n), *p = r;
    for (int i = 0; i < count; i++) p = wrap(p, e->bytes[HS], heads[i], e->bytes[HE]);
    wrap(p, e->bytes[BS], body, e->bytes[BE]);
    *length = n;
    return r;
}

static unsigned char *javaRecord(Entry *e, jobjectArray heads, jstring body, long *length) {
    int count;
    char **v = strs(heads, &count), *b = str(body);
    unsigned char *r = record(e, v, count, b, length);
    free(b);
    freeStrs(v, count);
    return r;
}

static Entry *find(jstring head) {
    char *h = str(head);
    Entry *found = NULL;
    for (Entry *e = entries; e != NULL && found == NULL; e = e->next)
        for (int i = 0; i < e->headCount; i++)
            if (strcmp(e->heads[i], h) == 0) found = e;
    free(h);
    return found;
}

static void append(Entry *e, const unsigned char *r, long n);

/* Hands one file to the uploader: deleted on true, kept on false. Returns whether it went. */
static int upload(Entry *e, const char *path) {
    if (e->uploader == NULL) return 0;
    jstring s = (*env)->NewStringUTF(env, path);
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, e->uploader), "upload", "(Ljava/lang/String;)Z");
    int ok = (*env)->CallBooleanMethod(env, e->uploader, m, s);
    if (ok) unlink(path);
    char *tip, *heads[] = {"mmfile"};
    asprintf(&tip, "upload %s %s", path, ok ? "ok" : "failed");
    fprintf(stderr, "%s\n", tip);
    if (e->printTip) {
        long n;
        unsigned char *r = record(e, heads, 1, tip, &n);
        append(e, r, n);
        free(r);
    }
    free(tip);
    return ok;
}

static void finish(Entry *e) {
    char *path = e->file;
    e->file = NULL;
    if (path != NULL && e->strategy == 1) upload(e, path);
    free(path);
}

/* Appends one block of the common record and data to the current log file. */
static void block(Entry *e, const unsigned char *data, long n) {
    uLongf length = e->commonLength + n;
    unsigned char *payload = malloc(length);
    memcpy(payload, e->common, e->commonLength);
    memcpy(payload + e->commonLength, data, n);
    if (e->compress) {
        uLongf packedLength = compressBound(length);
        unsigned char *packed = malloc(packedLength);
        compress2(packed, &packedLength, payload, length, Z_DEFAULT_COMPRESSION);
        free(payload);
        payload = packed;
        length = packedLength;
    }
    size_t keyLength = strlen(e->appId);
    for (uLongf i = 0; e->crypt && i < length; i++) payload[i] ^= e->appId[i % keyLength];
    if (e->file == NULL) {
        struct timeval now;
        gettimeofday(&now, NULL);
        asprintf(&e->file, "%s/%s_%s_%lld.mmfile", e->logDir, e->filePrefix, e->deviceId,
                now.tv_sec * 1000LL + now.tv_usec / 1000);
    }
    FILE *f = fopen(e->file, "ab");
    if (f != NULL) {
        unsigned char head[5];
        head[0] = e->bytes[e->crypt ? MAGIC_CRYPT_NO_COMPRESS + e->compress : MAGIC_NO_CRYPT_NO_COMPRESS - e->compress];
        put32(head + 1, length);
        fwrite(head, 1, 5, f);
        fwrite(payload, 1, length, f);
        fputc(e->bytes[END], f);
        long size = ftell(f);
        fclose(f);
        if (size >= e->logLengthMax) finish(e);
    }
    free(payload);
}

static void flush(Entry *e) {
    long used = get32(e->buffer);
    if (used == 0) return;
    put32(e->buffer, 0);
    block(e, e->buffer + 4, used);
}

static void append(Entry *e, const unsigned char *r, long n) {
    if (4 + get32(e->buffer) + n > e->bufferLength) flush(e);
    if (4 + n > e->bufferLength) {
        block(e, r, n);
        return;
    }
    long used = get32(e->buffer);
    memcpy(e->buffer + 4 + used, r, n);
    put32(e->buffer, used + n);
}

static void release(Entry *e) {
    if (e->buffer != NULL) munmap(e->buffer, e->bufferLength);
    if (e->fd >= 0) close(e->fd);
    if (e->uploader != NULL) (*env)->DeleteGlobalRef(env, e->uploader);
    freeStrs(e->heads, e->headCount);
    char *owned[] = {e->appId, e->deviceId, e->cacheDir, e->logDir, e->filePrefix, e->file, (char *) e->common};
    for (int i = 0; i < 7; i++) free(owned[i]);
    free(e);
}

static int openEntry(Entry *e, jobject config) {
    jclass c = (*env)->GetObjectClass(env, config);
#define CALL(type, name, sig) (*env)->Call##type##Method(env, config, (*env)->GetMethodID(env, c, name, sig))
#define STRING(name) str(CALL(Object, name, "()Ljava/lang/String;"))
    e->appId = STRING("getAppId");
    e->deviceId = STRING("getDeviceId");
    e->cacheDir = STRING("getCacheDir");
    e->logDir = STRING("getLogDir");
    e->filePrefix = STRING("getFilePrefix");
    e->strategy = CALL(Int, "getLogUploadStrategy", "()I");
    e->crypt = CALL(Boolean, "isCrypt", "()Z");
    e->compress = CALL(Boolean, "isCompress", "()Z");
    e->printTip = CALL(Boolean, "isPrintTipLog2File", "()Z");
    e->bufferLength = CALL(Long, "getBufferLength", "()J");
    e->logLengthMax = CALL(Long, "getLogLengthMax", "()J");
    for (int i = 0; i <= END; i++) e->bytes[i] = CALL(Byte, BYTE_GETTERS[i], "()B");
    jobject uploader = CALL(Object, "getUploader", "()Lcom/mm/mmfile/IMMFileUploader;");
    jobject info = CALL(Object, "getCommonInfo", "()Lcom/mm/mmfile/MMLogInfo;");
    if (uploader != NULL) e->uploader = (*env)->NewGlobalRef(env, uploader);
    if (!*e->cacheDir || !*e->logDir || (e->crypt && !*e->appId)) return -1;
    if (!*e->filePrefix) {
        free(e->filePrefix);
        e->filePrefix = strdup(e->heads[0]);
    }
    if ((mkdir(e->cacheDir, 0700) && errno != EEXIST) || (mkdir(e->logDir, 0700) && errno != EEXIST)) return -2;
    char *path;
    asprintf(&path, "%s/%s.mmap", e->cacheDir, e->filePrefix);
    e->fd = open(path, O_RDWR | O_CREAT, 0600);
    free(path);
    if (e->fd < 0 || ftruncate(e->fd, e->bufferLength) != 0) return -2;
    e->buffer = mmap(NULL, e->bufferLength, PROT_READ | PROT_WRITE, MAP_SHARED, e->fd, 0);
    if (e->buffer == MAP_FAILED) {
        e->buffer = NULL;
        return -2;
    }
    flush(e);
    if (info != NULL) {
        jclass k = (*env)->GetObjectClass(env, info);
        jobject list = (*env)->CallObjectMethod(env, info, (*env)->GetMethodID(env, k, "getHeaders", "()Ljava/util/List;"));
        jobject array = list == NULL ? NULL : (*env)->CallObjectMethod(env, list,
                (*env)->GetMethodID(env, (*env)->GetObjectClass(env, list), "toArray", "()[Ljava/lang/Object;"));
        jobject body = (*env)->CallObjectMethod(env, info, (*env)->GetMethodID(env, k, "getBody", "()Ljava/lang/String;"));
        e->common = javaRecord(e, array, body, &e->commonLength);
    }
    return 0;
}

#define BEGIN pthread_mutex_lock(&lock); env = jenv; int result = 0;
#define RETURN pthread_mutex_unlock(&lock); return result;

JNIEXPORT jint JNICALL Java_com_mm_mmfile_MMFile_nativeOpen(JNIEnv *jenv, jclass c, jobject config, jobjectArray heads) {
    BEGIN
    Entry *e = calloc(1, sizeof(Entry));
    e->fd = -1;
    e->heads = strs(heads, &e->headCount);
    result = e->headCount == 0 ? -1 : openEntry(e, config);
    if (result == 0) {
        e->next = entries;
        entries = e;
    } else {
        release(e);
    }
    RETURN
}

JNIEXPORT jint JNICALL Java_com_mm_mmfile_MMFile_nativeWrite(JNIEnv *jenv, jclass c, jstring head, jstring log,
        jobjectArray heads) {
    BEGIN
    Entry *e = find(head);
    if (e == NULL || paused) {
        result = e == NULL ? -1 : -3;
    } else {
        long n;
        unsigned char *r = javaRecord(e, heads, log, &n);
        append(e, r, n);
        free(r);
    }
    RETURN
}

JNIEXPORT jint JNICALL Java_com_mm_mmfile_MMFile_nativeUpdateCommonInfo(JNIEnv *jenv, jclass c, jstring head,
        jstring body, jobjectArray heads) {
    BEGIN
    Entry *e = find(head);
    if (e == NULL) {
        result = -1;
    } else {
        free(e->common);
        e->common = javaRecord(e, heads, body, &e->commonLength);
    }
    RETURN
}

JNIEXPORT jint JNICALL Java_com_mm_mmfile_MMFile_nativeForceUpload(JNIEnv *jenv, jclass c, jstring head) {
    BEGIN
    Entry *e = find(head);
    if (e == NULL) {
        result = -1;
    } else {
        flush(e);
        finish(e);
        size_t prefixLength = strlen(e->filePrefix);
        DIR *dir = opendir(e->logDir);
        for (struct dirent *d; dir != NULL && (d = readdir(dir)) != NULL;) {
            if (strncmp(d->d_name, e->filePrefix, prefixLength) != 0 || d->d_name[prefixLength] != '_') continue;
            char *path;
            asprintf(&path, "%s/%s", e->logDir, d->d_name);
            result += !upload(e, path);
            free(path);
        }
        if (dir != NULL) closedir(dir);
    }
    RETURN
}

JNIEXPORT jint JNICALL Java_com_mm_mmfile_MMFile_nativeClose(JNIEnv *jenv, jclass c, jstring head) {
    BEGIN
    Entry *e = find(head), **p = &entries;
    if (e == NULL) {
        result = -1;
    } else {
        flush(e);
        while (*p != e) p = &(*p)->next;
        *p = e->next;
        release(e);
    }
    RETURN
}

JNIEXPORT void JNICALL Java_com_mm_mmfile_MMFile_nativePauseAllWrite(JNIEnv *jenv, jclass c, jboolean isPause) {
    pthread_mutex_lock(&lock);
    paused = isPause;
    pthread_mutex_unlock(&lock);
}
