/* Stand-in for the card vendor's native detector (libzcard), which is not served: the natives of
 * zallenix.zcard.zcardany and zpassportany that the cropping tasks call. A plain detector: the
 * card is the bounding box of the Y-plane pixels clearly brighter than the background (the mean
 * luma of the frame's border), and the crop is that box as NV21. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* Luma above the background from which a pixel belongs to the card. */
#define BRIGHTER 40
/* A row or column is part of the card when at least 1/LINE_SHARE of it is bright. */
#define LINE_SHARE 8
/* Smallest card: 1/MIN_SHARE of the frame's width and of its height. */
#define MIN_SHARE 8

typedef struct {
    unsigned char *crop;
    int crop_width;
    int crop_height;
} detector;

static detector card_detector, passport_detector;

static void reset(detector *d) {
    free(d->crop);
    d->crop = NULL;
    d->crop_width = 0;
    d->crop_height = 0;
}

static int background(const unsigned char *y_plane, int width, int height) {
    long sum = 0, count = 0;
    for (int x = 0; x < width; x++) {
        sum += y_plane[x] + y_plane[(height - 1) * width + x];
        count += 2;
    }
    for (int y = 0; y < height; y++) {
        sum += y_plane[y * width] + y_plane[y * width + width - 1];
        count += 2;
    }
    return (int) (sum / count);
}

/* Finds the card in an NV21 frame and keeps its crop; 1 when found, 0 when not. */
static int detect(detector *d, const unsigned char *nv21, int width, int height) {
    reset(d);
    if (width < 2 || height < 2) {
        return 0;
    }
    int threshold = background(nv21, width, height) + BRIGHTER;
    int *rows = calloc(height, sizeof(int));
    int *cols = calloc(width, sizeof(int));
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            if (nv21[y * width + x] > threshold) {
                rows[y]++;
                cols[x]++;
            }
        }
    }
    int top = -1, bottom = -1, left = -1, right = -1;
    for (int y = 0; y < height; y++) {
        if (rows[y] * LINE_SHARE >= width) {
            if (top < 0) top = y;
            bottom = y;
        }
    }
    for (int x = 0; x < width; x++) {
        if (cols[x] * LINE_SHARE >= height) {
            if (left < 0) left = x;
            right = x;
        }
    }
    free(rows);
    free(cols);
    if (top < 0 || left < 0) {
        return 0;
    }
    left &= ~1;
    top &= ~1;
    int crop_width = (right - left + 1) & ~1;
    int crop_height = (bottom - top + 1) & ~1;
    if (crop_width * MIN_SHARE < width || crop_height * MIN_SHARE < height) {
        return 0;
    }
    d->crop = malloc(crop_width * crop_height * 3 / 2);
    for (int y = 0; y < crop_height; y++) {
        memcpy(d->crop + y * crop_width, nv21 + (top + y) * width + left, crop_width);
    }
    const unsigned char *vu = nv21 + width * height;
    unsigned char *crop_vu = d->crop + crop_width * crop_height;
    for (int y = 0; y < crop_height / 2; y++) {
        memcpy(crop_vu + y * crop_width, vu + (top / 2 + y) * width + left, crop_width);
    }
    d->crop_width = crop_width;
    d->crop_height = crop_height;
    return 1;
}

static jint detect_buffer(JNIEnv *env, detector *d, jbyteArray buffer, jint width, jint height) {
    if (buffer == NULL || (*env)->GetArrayLength(env, buffer) < width * height * 3 / 2) {
        reset(d);
        return 0;
    }
    jbyte *nv21 = (*env)->GetByteArrayElements(env, buffer, NULL);
    int found = detect(d, (const unsigned char *) nv21, width, height);
    (*env)->ReleaseByteArrayElements(env, buffer, nv21, JNI_ABORT);
    return found;
}

static jbyteArray crop_bytes(JNIEnv *env, detector *d) {
    if (d->crop == NULL) {
        return NULL;
    }
    jsize length = d->crop_width * d->crop_height * 3 / 2;
    jbyteArray out = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, out, 0, length, (const jbyte *) d->crop);
    return out;
}

JNIEXPORT void JNICALL Java_zallenix_zcard_zcardany_create(JNIEnv *env, jobject self) {
    reset(&card_detector);
}

JNIEXPORT void JNICALL Java_zallenix_zcard_zcardany_release(JNIEnv *env, jobject self) {
    reset(&card_detector);
}

JNIEXPORT jint JNICALL Java_zallenix_zcard_zcardany_detectBufferNV21(JNIEnv *env, jobject self, jbyteArray buffer, jint width, jint height) {
    return detect_buffer(env, &card_detector, buffer, width, height);
}

JNIEXPORT jbyteArray JNICALL Java_zallenix_zcard_zcardany_n_1cropNV21(JNIEnv *env, jobject self, jint opt) {
    return crop_bytes(env, &card_detector);
}

JNIEXPORT jint JNICALL Java_zallenix_zcard_zcardany_getCropWidth(JNIEnv *env, jobject self) {
    return card_detector.crop_width;
}

JNIEXPORT jint JNICALL Java_zallenix_zcard_zcardany_getCropHeight(JNIEnv *env, jobject self) {
    return card_detector.crop_height;
}

JNIEXPORT void JNICALL Java_zallenix_zcard_zpassportany_create(JNIEnv *env, jobject self) {
    reset(&passport_detector);
}

JNIEXPORT void JNICALL Java_zallenix_zcard_zpassportany_release(JNIEnv *env, jobject self) {
    reset(&passport_detector);
}

JNIEXPORT jint JNICALL Java_zallenix_zcard_zpassportany_detectBufferNV21(JNIEnv *env, jobject self, jbyteArray buffer, jint width, jint height, jint flag) {
    return detect_buffer(env, &passport_detector, buffer, width, height);
}

JNIEXPORT jbyteArray JNICALL Java_zallenix_zcard_zpassportany_n_1cropNV21(JNIEnv *env, jobject self) {
    return crop_bytes(env, &passport_detector);
}

JNIEXPORT jint JNICALL Java_zallenix_zcard_zpassportany_getCropWidth(JNIEnv *env, jobject self) {
    return passport_detector.crop_width;
}

JNIEXPORT jint JNICALL Java_zallenix_zcard_zpassportany_getCropHeight(JNIEnv *env, jobject self) {
    return passport_detector.crop_height;
}
