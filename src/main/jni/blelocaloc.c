/*
 * blelocaloc: native side of com.taobao.mteam.localoc.LocalLocation.
 *
 * Holds a fingerprint map (records of floor, pixel x/y and "id#rssi$id#rssi..." signals),
 * matches scans against it with a weighted k-nearest-neighbour search and moves the current
 * position by dead reckoning from step counts. All state is global and guarded by one mutex;
 * no JNI call is made while it is held.
 *
 * Map file, all little-endian:
 *   "BLELOCMP", int32 version,
 *   then per record: int32 floor, double x, double y, int32 range, int32 angle,
 *                    int32 length, fingerprint bytes (UTF-8).
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAGIC "BLELOCMP"
#define MISSING_RSSI (-100.0)   /* an id seen on one side only counts as this weak */
#define K_NEAREST 3
#define STEP_METRES 0.7
#define MAX_FP_LEN (1 << 20)    /* sanity limit for a fingerprint read from a file */
#define DEG (3.14159265358979323846 / 180)

typedef struct { char *id; double rssi; } Sig;
typedef struct { Sig *v; int n, cap; } SigList;
typedef struct { int floor; double x, y; SigList sigs; } Record;
typedef struct { Record *v; int n, cap; } RecordList;
typedef struct { int floor; double blon, blat, tlon, tlat; int w, h; } Layer;
typedef struct { int floor; double x, y, dist; } Fix;   /* pixel position and match distance */
typedef struct { char *text; double x, y; int range, angle; } Survey;   /* one FingerInfo */

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct {
    RecordList map;
    Layer *layers;
    int nlayer, caplayer;
    SigList scan;               /* current scan, id -> latest rssi */
    int running, step_total;
    int has_pos;
    Fix pos;
    int pressure_on;
    float pressure;
    char *query;                /* last non-empty calcLocation fingerprint, or NULL */
    char query_result[64];      /* its answer as "lon,lat@floor" or "none" */
} S;

/* ---- helpers ---- */

static char *dupn(const char *s, size_t n) {
    char *d = malloc(n + 1);
    if (d) {
        memcpy(d, s, n);
        d[n] = '\0';
    }
    return d;
}

/* The array with room for element n (grown when full), or NULL when out of memory. */
static void *grow(void *v, int *cap, int n, size_t size) {
    if (n < *cap)
        return v;
    int ncap = *cap ? *cap * 2 : 8;
    void *p = realloc(v, (size_t)ncap * size);
    if (p)
        *cap = ncap;
    return p;
}

/* malloc'd copy of a Java string, NULL for a null string. */
static char *jstr(JNIEnv *env, jstring s) {
    const char *utf = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    if (!utf)
        return NULL;
    char *copy = dupn(utf, strlen(utf));
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

/* ---- fingerprints ---- */

static int sig_find(const SigList *l, const char *id) {
    for (int i = 0; i < l->n; i++)
        if (strcmp(l->v[i].id, id) == 0)
            return i;
    return -1;
}

/* Insert or overwrite id -> rssi; the list takes over id. */
static void sig_set(SigList *l, char *id, double rssi) {
    int i = sig_find(l, id);
    if (i < 0) {
        Sig *v = grow(l->v, &l->cap, l->n, sizeof *v);
        if (!v) {
            free(id);
            return;
        }
        l->v = v;
        i = l->n++;
        l->v[i].id = id;
    } else {
        free(id);
    }
    l->v[i].rssi = rssi;
}

static void sig_free(SigList *l) {
    for (int i = 0; i < l->n; i++)
        free(l->v[i].id);
    free(l->v);
    memset(l, 0, sizeof *l);
}

/* Locale-independent "[-+]digits[.digits]" spanning all of s..end. */
static int parse_num(const char *s, const char *end, double *out) {
    double sign = 1, v = 0, scale = 1;
    int digits = 0;
    if (s < end && (*s == '-' || *s == '+'))
        sign = *s++ == '-' ? -1 : 1;
    for (; s < end && *s >= '0' && *s <= '9'; s++, digits++)
        v = v * 10 + (*s - '0');
    if (s < end && *s == '.')
        for (s++; s < end && *s >= '0' && *s <= '9'; s++, digits++)
            v += (*s - '0') * (scale /= 10);
    *out = sign * v;
    return digits > 0 && s == end;
}

/* Fold "id#rssi$id#rssi..." into l, splitting each part at its last '#'. Returns ids parsed. */
static int parse_fp(const char *s, SigList *l) {
    int count = 0;
    while (s && *s) {
        const char *end = strchr(s, '$'), *hash = NULL;
        if (!end)
            end = s + strlen(s);
        for (const char *p = s; p < end; p++)
            if (*p == '#')
                hash = p;
        double rssi;
        char *id;
        if (hash && hash > s && parse_num(hash + 1, end, &rssi) && (id = dupn(s, hash - s))) {
            sig_set(l, id, rssi);
            count++;
        }
        s = *end ? end + 1 : end;
    }
    return count;
}

/* Euclidean distance over the union of ids, a missing id counting as MISSING_RSSI. */
static double fp_dist(const SigList *a, const SigList *b) {
    double sum = 0, d;
    for (int i = 0; i < a->n; i++) {
        int j = sig_find(b, a->v[i].id);
        d = a->v[i].rssi - (j < 0 ? MISSING_RSSI : b->v[j].rssi);
        sum += d * d;
    }
    for (int j = 0; j < b->n; j++) {
        if (sig_find(a, b->v[j].id) < 0) {
            d = b->v[j].rssi - MISSING_RSSI;
            sum += d * d;
        }
    }
    return sqrt(sum);
}

/* ---- map records ---- */

static int rec_add(RecordList *l, int floor, double x, double y, const char *text) {
    Record *v = grow(l->v, &l->cap, l->n, sizeof *v);
    if (!v)
        return 0;
    l->v = v;
    Record *r = &l->v[l->n++];
    *r = (Record){ floor, x, y, { NULL, 0, 0 } };
    parse_fp(text, &r->sigs);
    return 1;
}

static void rec_free(RecordList *l) {
    for (int i = 0; i < l->n; i++)
        sig_free(&l->v[i].sigs);
    free(l->v);
    memset(l, 0, sizeof *l);
}

/*
 * Match q against the map: the best record gives floor and distance, the position is the
 * average of the K nearest records on that floor weighted by 1/(distance+1).
 * Returns 0 when there is nothing to match.
 */
static int match(const SigList *q, Fix *out) {
    int n = S.map.n, best = 0, near[K_NEAREST], nnear = 0;
    double *d = n && q->n ? malloc((size_t)n * sizeof *d) : NULL;
    if (!d)
        return 0;
    for (int i = 0; i < n; i++) {
        d[i] = fp_dist(q, &S.map.v[i].sigs);
        if (d[i] < d[best])
            best = i;
    }
    /* insertion-sort the K nearest records of the best floor into near[] */
    for (int i = 0; i < n; i++) {
        if (S.map.v[i].floor != S.map.v[best].floor)
            continue;
        if (nnear == K_NEAREST && d[i] >= d[near[K_NEAREST - 1]])
            continue;
        int j = nnear < K_NEAREST ? nnear++ : K_NEAREST - 1;   /* else replace the farthest */
        for (; j > 0 && d[near[j - 1]] > d[i]; j--)
            near[j] = near[j - 1];
        near[j] = i;
    }
    double wsum = 0, x = 0, y = 0;
    for (int k = 0; k < nnear; k++) {
        double w = 1 / (d[near[k]] + 1);
        x += w * S.map.v[near[k]].x;
        y += w * S.map.v[near[k]].y;
        wsum += w;
    }
    *out = (Fix){ S.map.v[best].floor, x / wsum, y / wsum, d[best] };
    free(d);
    return 1;
}

/* ---- floor layers ---- */

static Layer *layer_of(int floor) {
    for (int i = 0; i < S.nlayer; i++)
        if (S.layers[i].floor == floor)
            return &S.layers[i];
    return NULL;
}

/* Longitude/latitude of a fix (x east from the left edge, y south from the top edge);
 * 0 when its floor has no layer. */
static int fix_lonlat(const Fix *f, double *lon, double *lat) {
    const Layer *l = layer_of(f->floor);
    if (!l)
        return 0;
    *lon = l->blon + f->x / l->w * (l->tlon - l->blon);
    *lat = l->tlat - f->y / l->h * (l->tlat - l->blat);
    return 1;
}

/* ---- map file ---- */

#define REC_HEAD 32   /* floor 4, x 8, y 8, range 4, angle 4, fingerprint length 4 */

static void le_put(unsigned char *p, uint64_t v, int bytes) {
    for (int i = 0; i < bytes; i++)
        p[i] = (unsigned char)(v >> (8 * i));
}

static uint64_t le_get(const unsigned char *p, int bytes) {
    uint64_t v = 0;
    for (int i = bytes - 1; i >= 0; i--)
        v = v << 8 | p[i];
    return v;
}

static void f64_put(unsigned char *p, double d) {
    uint64_t v;
    memcpy(&v, &d, sizeof v);
    le_put(p, v, 8);
}

static double f64_get(const unsigned char *p) {
    uint64_t v = le_get(p, 8);
    double d;
    memcpy(&d, &v, sizeof d);
    return d;
}

/* 1 when f starts with the magic and a version. */
static int read_header(FILE *f) {
    unsigned char h[12];
    return fread(h, 1, sizeof h, f) == sizeof h && memcmp(h, MAGIC, 8) == 0;
}

/* Read all records of a map file into out; returns their count, -1 if missing or not a map. */
static int read_map(const char *path, RecordList *out) {
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (!f)
        return -1;
    RecordList m = { NULL, 0, 0 };
    unsigned char h[REC_HEAD];
    size_t got;
    int ok = read_header(f);
    while (ok && (got = fread(h, 1, sizeof h, f)) > 0) {
        uint32_t len = (uint32_t)le_get(h + 28, 4);
        char *text = got == sizeof h && len <= MAX_FP_LEN ? malloc(len + 1) : NULL;
        ok = text && fread(text, 1, len, f) == len;
        if (ok) {
            text[len] = '\0';
            ok = rec_add(&m, (int32_t)le_get(h, 4), f64_get(h + 4), f64_get(h + 12), text);
        }
        free(text);
    }
    fclose(f);
    if (!ok) {
        rec_free(&m);
        return -1;
    }
    *out = m;
    return m.n;
}

/* Append surveys to a map file, writing the header (version 1) first when it is new or empty. */
static int append_map(const char *path, int floor, const Survey *sv, int n) {
    FILE *f = fopen(path, "rb");
    int fresh = 1;
    if (f) {
        fresh = fgetc(f) == EOF;
        rewind(f);
        int ok = fresh || read_header(f);
        fclose(f);
        if (!ok)
            return -1;
    }
    if (!(f = fopen(path, "ab")))
        return -1;
    unsigned char h[REC_HEAD];
    if (fresh) {
        memcpy(h, MAGIC, 8);
        le_put(h + 8, 1, 4);
        fwrite(h, 1, 12, f);
    }
    for (int i = 0; i < n; i++) {
        size_t len = strlen(sv[i].text);
        le_put(h, (uint32_t)floor, 4);
        f64_put(h + 4, sv[i].x);
        f64_put(h + 12, sv[i].y);
        le_put(h + 20, (uint32_t)sv[i].range, 4);
        le_put(h + 24, (uint32_t)sv[i].angle, 4);
        le_put(h + 28, len, 4);
        fwrite(h, 1, sizeof h, f);
        fwrite(sv[i].text, 1, len, f);
    }
    int err = ferror(f);
    return fclose(f) == 0 && !err ? n : -1;
}

/* ---- state changes (caller holds the lock) ---- */

/* Replace the loaded map by the file's records; an unusable file leaves it as it is. */
static int load(const char *path) {
    RecordList m;
    int n = read_map(path, &m);
    if (n >= 0) {
        rec_free(&S.map);
        S.map = m;
    }
    return n;
}

static void reinit(void) {
    sig_free(&S.scan);
    S.step_total = 0;
    S.has_pos = 0;
}

static void reset(void) {
    rec_free(&S.map);
    free(S.layers);
    sig_free(&S.scan);
    free(S.query);
    memset(&S, 0, sizeof S);
}

/* ---- JNI ---- */

#define LOCKED(stmt) do { pthread_mutex_lock(&lock); stmt; pthread_mutex_unlock(&lock); } while (0)
#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_taobao_mteam_localoc_LocalLocation_##name

JNI(jint, nativeInit)(JNIEnv *env, jobject self, jstring jpath) {
    char *path = jstr(env, jpath);
    int ret = 0;
    LOCKED(reset(); if (jpath) ret = load(path));
    free(path);
    return ret;
}

JNI(jint, nativeLoadMap)(JNIEnv *env, jobject self, jstring jpath) {
    char *path = jstr(env, jpath);
    int ret;
    LOCKED(ret = load(path));
    free(path);
    return ret;
}

JNI(jint, nativeReback)(JNIEnv *env, jobject self, jstring jpath) {
    char *path = jstr(env, jpath);
    int ret;
    LOCKED(ret = load(path); reinit());
    free(path);
    return ret;
}

JNI(jint, nativeReinit)(JNIEnv *env, jobject self) {
    LOCKED(reinit());
    return 0;
}

JNI(void, nativeClear)(JNIEnv *env, jobject self) {
    LOCKED(rec_free(&S.map));
}

JNI(void, nativeDestroy)(JNIEnv *env, jobject self) {
    LOCKED(reset());
}

/* Append the FingerInfo records to the map file `name` and to the loaded map. */
JNI(jint, nativeStoreData)(JNIEnv *env, jobject self, jstring jname, jint floor,
                           jobjectArray list) {
    char *name = jstr(env, jname);
    int n = list ? (*env)->GetArrayLength(env, list) : 0, count = 0, ret = -1;
    Survey *sv = calloc(n ? n : 1, sizeof *sv);
    jclass cls = (*env)->FindClass(env, "com/taobao/mteam/localoc/FingerInfo");
    jfieldID ffp = cls ? (*env)->GetFieldID(env, cls, "fingerprint", "Ljava/lang/String;") : NULL;
    jfieldID fx = ffp ? (*env)->GetFieldID(env, cls, "x", "D") : NULL;
    jfieldID fy = fx ? (*env)->GetFieldID(env, cls, "y", "D") : NULL;
    jfieldID frange = fy ? (*env)->GetFieldID(env, cls, "range", "I") : NULL;
    jfieldID fangle = frange ? (*env)->GetFieldID(env, cls, "angle", "I") : NULL;
    if (name && sv && fangle) {
        for (int i = 0; i < n; i++) {
            jobject o = (*env)->GetObjectArrayElement(env, list, i);
            jstring s = o ? (*env)->GetObjectField(env, o, ffp) : NULL;
            Survey *e = &sv[count];
            if ((e->text = jstr(env, s))) {   /* null entries and fingerprints are skipped */
                e->x = (*env)->GetDoubleField(env, o, fx);
                e->y = (*env)->GetDoubleField(env, o, fy);
                e->range = (*env)->GetIntField(env, o, frange);
                e->angle = (*env)->GetIntField(env, o, fangle);
                count++;
            }
            (*env)->DeleteLocalRef(env, s);
            (*env)->DeleteLocalRef(env, o);
        }
        pthread_mutex_lock(&lock);
        ret = append_map(name, floor, sv, count);
        for (int i = 0; i < ret; i++)
            rec_add(&S.map, floor, sv[i].x, sv[i].y, sv[i].text);
        pthread_mutex_unlock(&lock);
    }
    for (int i = 0; i < count; i++)
        free(sv[i].text);
    free(sv);
    free(name);
    (*env)->DeleteLocalRef(env, cls);
    return ret;
}

/* Both calcLocation overloads: match a fingerprint, or give the current position for "". */
static jobject calc(JNIEnv *env, jstring jfp) {
    char *text = jstr(env, jfp);
    if (!text)
        return NULL;
    SigList q = { NULL, 0, 0 };
    parse_fp(text, &q);
    double lon, lat;
    pthread_mutex_lock(&lock);
    Fix fix = S.pos;
    int ok = *text ? match(&q, &fix) : S.has_pos;
    ok = ok && fix_lonlat(&fix, &lon, &lat);
    if (*text) {   /* remember it for the debug string */
        free(S.query);
        S.query = text;
        text = NULL;
        if (ok)
            snprintf(S.query_result, sizeof S.query_result, "%.6f,%.6f@%d", lon, lat, fix.floor);
        else
            strcpy(S.query_result, "none");
    }
    pthread_mutex_unlock(&lock);
    free(text);
    sig_free(&q);
    if (!ok)
        return NULL;
    jclass cls = (*env)->FindClass(env, "com/taobao/mteam/localoc/Point");
    jmethodID ctor = cls ? (*env)->GetMethodID(env, cls, "<init>", "(DDID)V") : NULL;
    jobject p = ctor ? (*env)->NewObject(env, cls, ctor, lon, lat, (jint)fix.floor, fix.dist) : NULL;
    (*env)->DeleteLocalRef(env, cls);
    return p;
}

JNI(jobject, nativeCalcLocation__Ljava_lang_String_2)(JNIEnv *env, jobject self, jstring fp) {
    return calc(env, fp);
}

/* angle is accepted and not used */
JNI(jobject, nativeCalcLocation__Ljava_lang_String_2I)(JNIEnv *env, jobject self, jstring fp,
                                                        jint angle) {
    return calc(env, fp);
}

JNI(jint, nativeStart)(JNIEnv *env, jobject self) {
    LOCKED(S.running = 1);
    return 0;
}

JNI(jint, nativeStop)(JNIEnv *env, jobject self) {
    LOCKED(S.running = 0);
    return 0;
}

/* Fold a scan into the current one and fix the position from it. */
JNI(jint, nativeUpdateScan)(JNIEnv *env, jobject self, jstring jfp) {
    char *text = jstr(env, jfp);
    pthread_mutex_lock(&lock);
    int n = parse_fp(text, &S.scan);
    if (n > 0 && match(&S.scan, &S.pos))
        S.has_pos = 1;
    else if (n > 0)
        n = -1;   /* nothing loaded to match against */
    pthread_mutex_unlock(&lock);
    free(text);
    return n;
}

/* steps is a running total; each new step moves the position 0.7 m along the heading
 * (degrees, 0 = north, 90 = east). */
JNI(jint, nativeUpdateStep)(JNIEnv *env, jobject self, jint steps, jdouble angle) {
    int moved = 0;
    pthread_mutex_lock(&lock);
    int fresh = steps >= S.step_total ? steps - S.step_total : 0;
    S.step_total = steps;
    const Layer *l = S.has_pos ? layer_of(S.pos.floor) : NULL;
    if (fresh > 0 && l) {
        double across = (l->tlon - l->blon) * 111320 * cos((l->blat + l->tlat) / 2 * DEG);
        double down = (l->tlat - l->blat) * 110540;
        double metres = fresh * STEP_METRES;
        S.pos.x += sin(angle * DEG) * metres * l->w / across;
        S.pos.y -= cos(angle * DEG) * metres * l->h / down;
        moved = fresh;
    }
    pthread_mutex_unlock(&lock);
    return moved;
}

/* The floor's map is w x h pixels over the given bounds; re-adding a floor replaces it. */
JNI(jint, nativeAddLayer)(JNIEnv *env, jobject self, jint floor, jdouble blon, jdouble blat,
                          jdouble tlon, jdouble tlat, jint w, jint h) {
    if (w <= 0 || h <= 0)
        return -1;
    pthread_mutex_lock(&lock);
    Layer *l = layer_of(floor), *v;
    if (!l && (v = grow(S.layers, &S.caplayer, S.nlayer, sizeof *v))) {
        S.layers = v;
        l = &S.layers[S.nlayer++];
    }
    if (l)
        *l = (Layer){ floor, blon, blat, tlon, tlat, w, h };
    pthread_mutex_unlock(&lock);
    return l ? 0 : -1;
}

JNI(void, nativeEnablePressure)(JNIEnv *env, jobject self) {
    LOCKED(S.pressure_on = 1);
}

JNI(void, nativeUpdatePressure)(JNIEnv *env, jobject self, jfloat hpa) {
    LOCKED(S.pressure = hpa);
}

JNI(jstring, nativeGetDebugString)(JNIEnv *env, jobject self) {
    char pressure[32] = "off", pos[96] = "none";
    double lon, lat;
    pthread_mutex_lock(&lock);
    if (S.pressure_on)
        snprintf(pressure, sizeof pressure, "%.2f", S.pressure);
    if (S.has_pos && fix_lonlat(&S.pos, &lon, &lat))
        snprintf(pos, sizeof pos, "%.6f,%.6f@%d", lon, lat, S.pos.floor);
    else if (S.has_pos)   /* a floor without layer: pixels */
        snprintf(pos, sizeof pos, "%.1f,%.1fpx@%d", S.pos.x, S.pos.y, S.pos.floor);
    size_t size = (S.query ? strlen(S.query) : 0) + 512;
    char *line = malloc(size);
    if (line)
        snprintf(line, size, "floors=%d records=%d running=%d scan=%d steps=%d pressure=%s "
                 "position=%s query=%s%s%s", S.nlayer, S.map.n, S.running, S.scan.n,
                 S.step_total, pressure, pos, S.query ? S.query : "none",
                 S.query ? " -> " : "", S.query ? S.query_result : "");
    pthread_mutex_unlock(&lock);
    jstring s = line ? (*env)->NewStringUTF(env, line) : NULL;
    free(line);
    return s;
}
