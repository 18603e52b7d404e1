/*
 * Stand-in for the closed native marker tracker (libCyrerixPlugin.so; libCyrerix.so is built
 * empty). Plain, but computed from its input: a marker is found as an exact copy of its pixels in
 * the frame's Y plane. Trackable set format: per marker a header line "name width height\n"
 * followed by width*height bytes of 8-bit grey, row by row. One mutex guards the markers, the
 * detections and the arbi pose; single counts and flags are read and written without it.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNICALL Java_eu_cyrerix_androidar_CyrerixAR_##name
#define STANDARD_BIT 1 /* 1 << CyrerixAR.TRACKER_METHOD_STANDARD */

typedef struct {
    char *name;
    int width, height;
    unsigned char *pixels;
} Marker;

typedef struct {
    int marker;
    float position[3];
} Found;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Marker *markers;
static int numMarkers;
static Found *found;
static int numFound;
static int frameWidth, frameHeight;
static float arbiPosition[3];
static int arbiTracking;
static jboolean markerRecovery, autoCrop, extensible;
static char apiKey[256], packageName[256];

JNIEXPORT void FN(nDeinit)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < numMarkers; i++) {
        free(markers[i].name);
        free(markers[i].pixels);
    }
    free(markers);
    free(found);
    markers = NULL;
    found = NULL;
    apiKey[0] = packageName[0] = 0;
    numMarkers = numFound = frameWidth = frameHeight = arbiTracking = 0;
    markerRecovery = autoCrop = extensible = JNI_FALSE;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean FN(nInit)(JNIEnv *env, jobject self) {
    Java_eu_cyrerix_androidar_CyrerixAR_nDeinit(env, self);
    return JNI_TRUE;
}

/* All markers of the set are added, or none when a header or its pixels are cut short. */
JNIEXPORT jboolean FN(nAddTrackableSet)(JNIEnv *env, jobject self, jbyteArray data, jint len) {
    if (data == NULL || len <= 0 || len > (*env)->GetArrayLength(env, data)) {
        return JNI_FALSE;
    }
    char *bytes = calloc(len + 1, 1), name[256];
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) bytes);
    Marker *parsed = NULL;
    int count = 0, ok = 1, width = 0, height = 0, used = 0;
    for (int at = 0; at < len && ok; at += used + 1 + width * height) {
        ok = sscanf(bytes + at, "%255s %d %d%n", name, &width, &height, &used) == 3 && bytes[at + used] == '\n'
             && width > 0 && height > 0 && (long) width * height <= len - at - used - 1;
        if (ok) {
            parsed = realloc(parsed, (count + 1) * sizeof(Marker));
            parsed[count] = (Marker) {strdup(name), width, height, malloc((size_t) width * height)};
            memcpy(parsed[count++].pixels, bytes + at + used + 1, (size_t) width * height);
        }
    }
    pthread_mutex_lock(&lock);
    if (ok) {
        markers = realloc(markers, (numMarkers + count) * sizeof(Marker));
        memcpy(markers + numMarkers, parsed, count * sizeof(Marker));
        numMarkers += count;
    }
    pthread_mutex_unlock(&lock);
    for (int i = 0; !ok && i < count; i++) {
        free(parsed[i].name);
        free(parsed[i].pixels);
    }
    free(parsed);
    free(bytes);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint FN(nGetNumberOfTrackables)(JNIEnv *env, jobject self) {
    return numMarkers;
}

static int matchesAt(const unsigned char *frame, int frameW, const Marker *m, int x, int y) {
    for (int row = 0; row < m->height; row++) {
        if (memcmp(frame + (size_t) (y + row) * frameW + x, m->pixels + (size_t) row * m->width, m->width)) {
            return 0;
        }
    }
    return 1;
}

/* Position: x = centre column - width/2, y = height/2 - centre row, z = -focal (the frame width). */
JNIEXPORT void FN(nProcessFrame)(JNIEnv *env, jobject self, jbyteArray data, jint width, jint height,
                                 jint padding, jint methods) {
    jsize length = data ? (*env)->GetArrayLength(env, data) : 0;
    int search = (methods & STANDARD_BIT) && width > 0 && height > 0 && (long) width * height <= length;
    unsigned char *frame = search ? (unsigned char *) (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    pthread_mutex_lock(&lock);
    frameWidth = width;
    frameHeight = height;
    numFound = 0;
    found = realloc(found, (numMarkers + 1) * sizeof(Found));
    for (int i = 0; frame && i < numMarkers; i++) {
        const Marker *m = &markers[i];
        int hit = 0;
        for (int y = 0; !hit && y + m->height <= height; y++) {
            for (int x = 0; !hit && x + m->width <= width; x++) {
                if (matchesAt(frame, width, m, x, y)) {
                    hit = 1;
                    found[numFound++] = (Found) {i, {x + m->width / 2.0f - width / 2.0f,
                                                     height / 2.0f - (y + m->height / 2.0f), (float) -width}};
                }
            }
        }
    }
    pthread_mutex_unlock(&lock);
    if (frame) {
        (*env)->ReleaseByteArrayElements(env, data, (jbyte *) frame, JNI_ABORT);
    }
}

JNIEXPORT jint FN(nGetNumberOfDetectedTrackables)(JNIEnv *env, jobject self) {
    return numFound;
}

static jobject newObject(JNIEnv *env, const char *className) {
    jclass type = (*env)->FindClass(env, className);
    return (*env)->NewObject(env, type, (*env)->GetMethodID(env, type, "<init>", "()V"));
}

/* A new Trackable(name, width, height, true, position, identity orientation), or null. */
JNIEXPORT jobject FN(nGetTrackable)(JNIEnv *env, jobject self, jint index) {
    pthread_mutex_lock(&lock);
    if (index < 0 || index >= numFound) {
        pthread_mutex_unlock(&lock);
        return NULL;
    }
    Found hit = found[index];
    Marker *m = &markers[hit.marker];
    jstring name = (*env)->NewStringUTF(env, m->name);
    int width = m->width, height = m->height;
    pthread_mutex_unlock(&lock);
    jobject position = newObject(env, "eu/cyrerix/androidar/Vector3");
    jclass vector = (*env)->GetObjectClass(env, position);
    (*env)->SetFloatField(env, position, (*env)->GetFieldID(env, vector, "x", "F"), hit.position[0]);
    (*env)->SetFloatField(env, position, (*env)->GetFieldID(env, vector, "y", "F"), hit.position[1]);
    (*env)->SetFloatField(env, position, (*env)->GetFieldID(env, vector, "z", "F"), hit.position[2]);
    jobject orientation = newObject(env, "eu/cyrerix/androidar/Quaternion");
    jclass trackable = (*env)->FindClass(env, "eu/cyrerix/androidar/Trackable");
    jmethodID init = (*env)->GetMethodID(env, trackable, "<init>",
            "(Ljava/lang/String;IIZLeu/cyrerix/androidar/Vector3;Leu/cyrerix/androidar/Quaternion;)V");
    return (*env)->NewObject(env, trackable, init, name, width, height, JNI_TRUE, position, orientation);
}

/* OpenGL perspective matrix, column-major, of a pinhole camera with focal length = frame width and
 * its principal point at the frame's centre; all zeros before any frame. */
JNIEXPORT jfloatArray FN(nGetProjectionMatrix)(JNIEnv *env, jobject self, jfloat nearPlane, jfloat farPlane) {
    float matrix[16] = {0};
    pthread_mutex_lock(&lock);
    if (frameWidth > 0 && frameHeight > 0) {
        float focal = (float) frameWidth;
        matrix[0] = 2 * focal / frameWidth;
        matrix[5] = 2 * focal / frameHeight;
        matrix[10] = -(farPlane + nearPlane) / (farPlane - nearPlane);
        matrix[11] = -1;
        matrix[14] = -2 * farPlane * nearPlane / (farPlane - nearPlane);
    }
    pthread_mutex_unlock(&lock);
    jfloatArray result = (*env)->NewFloatArray(env, 16);
    (*env)->SetFloatArrayRegion(env, result, 0, 16, matrix);
    return result;
}

JNIEXPORT void FN(nArbiTrackStart)(JNIEnv *env, jobject self, jfloat px, jfloat py, jfloat pz, jfloat ox,
                                   jfloat oy, jfloat oz, jfloat ow) {
    pthread_mutex_lock(&lock);
    arbiPosition[0] = px;
    arbiPosition[1] = py;
    arbiPosition[2] = pz;
    arbiTracking = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(nArbiTrackStop)(JNIEnv *env, jobject self) {
    arbiTracking = 0;
}

JNIEXPORT jboolean FN(nArbiTrackIsTracking)(JNIEnv *env, jobject self) {
    return arbiTracking ? JNI_TRUE : JNI_FALSE;
}

/* out = q^-1 v q, for a unit quaternion q = (x, y, z, w). */
static void rotateByInverse(float x, float y, float z, float w, const float v[3], float *out) {
    x = -x, y = -y, z = -z;
    float tx = 2 * (y * v[2] - z * v[1]), ty = 2 * (z * v[0] - x * v[2]), tz = 2 * (x * v[1] - y * v[0]);
    out[0] = v[0] + w * tx + y * tz - z * ty;
    out[1] = v[1] + w * ty + z * tx - x * tz;
    out[2] = v[2] + w * tz + x * ty - y * tx;
}

/* [0..2] the start position (zeros when not tracking), [3..6] the orientation, [7..9] the floor
 * point (0, -floorHeight, 0), both rotated by the inverse of the orientation. */
JNIEXPORT jfloatArray FN(nGetArbi)(JNIEnv *env, jobject self, jfloat qx, jfloat qy, jfloat qz, jfloat qw,
                                   jfloat floorHeight) {
    float arbi[10] = {0, 0, 0, qx, qy, qz, qw}, floor[3] = {0, -floorHeight, 0};
    pthread_mutex_lock(&lock);
    if (arbiTracking) {
        rotateByInverse(qx, qy, qz, qw, arbiPosition, arbi);
    }
    pthread_mutex_unlock(&lock);
    rotateByInverse(qx, qy, qz, qw, floor, arbi + 7);
    jfloatArray result = (*env)->NewFloatArray(env, 10);
    (*env)->SetFloatArrayRegion(env, result, 0, 10, arbi);
    return result;
}

JNIEXPORT jfloat FN(nGetPluginVersion)(JNIEnv *env, jobject self) {
    return 1.0f;
}

/* param: a marker's name in UTF-8; data[0..6] gets its position and orientation when the last
 * frame found it. */
JNIEXPORT void FN(nGet)(JNIEnv *env, jobject self, jfloatArray data, jbyteArray param) {
    jsize length = (*env)->GetArrayLength(env, param);
    char *name = calloc(length + 1, 1);
    (*env)->GetByteArrayRegion(env, param, 0, length, (jbyte *) name);
    pthread_mutex_lock(&lock);
    for (int i = 0; i < numFound; i++) {
        if (strcmp(markers[found[i].marker].name, name) == 0) {
            float pose[7] = {found[i].position[0], found[i].position[1], found[i].position[2], 0, 0, 0, 1};
            (*env)->SetFloatArrayRegion(env, data, 0, 7, pose);
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    free(name);
}

/* Keeps up to 80 characters of the string, null-terminated. */
static void keep(JNIEnv *env, jstring string, char *into) {
    jsize length = (*env)->GetStringLength(env, string);
    (*env)->GetStringUTFRegion(env, string, 0, length < 80 ? length : 80, into);
}

/* Kept: the stand-in takes no key as valid and gates nothing on it. */
JNIEXPORT void FN(nSetApiKey)(JNIEnv *env, jobject self, jstring key, jstring package) {
    pthread_mutex_lock(&lock);
    keep(env, key, apiKey);
    keep(env, package, packageName);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean FN(nGetMarkerRecoveryStatus)(JNIEnv *env, jobject self) { return markerRecovery; }

JNIEXPORT void FN(nSetMarkerRecoveryStatus)(JNIEnv *env, jobject self, jboolean on) { markerRecovery = on; }

JNIEXPORT jboolean FN(nGetAutoCropMarkerStatus)(JNIEnv *env, jobject self) { return autoCrop; }

JNIEXPORT void FN(nSetAutoCropMarkers)(JNIEnv *env, jobject self, jboolean on) { autoCrop = on; }

JNIEXPORT jboolean FN(nGetExtensibleMarkersStatus)(JNIEnv *env, jobject self) { return extensible; }

JNIEXPORT void FN(nSetExtensibleMarkers)(JNIEnv *env, jobject self, jboolean on) { extensible = on; }
