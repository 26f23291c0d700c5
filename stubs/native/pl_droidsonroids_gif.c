/* Stand-in for libpl_droidsonroids_gif.so, android-gif-drawable's native GIF decoder: it only tells a file that is no GIF from one that is; it decodes nothing. */
/*
 * GifImageView.setImageURI(file://...) opens the file through GifInfoHandle.openFile. A file that
 * cannot be opened, or that does not start with a GIF signature, throws the library's own
 * GifIOException (OPEN_FAILED 101, NOT_GIF_FILE 103), so the view falls back to its plain image
 * path as it does on a phone. A real GIF throws UNKNOWN (-1): there is no decoder here.
 */
#include <jni.h>
#include <errno.h>
#include <stdio.h>
#include <string.h>

enum { OPEN_FAILED = 101, NOT_GIF_FILE = 103, UNKNOWN = -1 };

static void gif_error(JNIEnv *env, int code, const char *msg)
{
    jclass c = (*env)->FindClass(env, "pl/droidsonroids/gif/GifIOException");
    jmethodID ctor;
    jstring s;
    jobject e;
    if (!c) return;
    ctor = (*env)->GetMethodID(env, c, "<init>", "(ILjava/lang/String;)V");
    if (!ctor) return;
    s = msg ? (*env)->NewStringUTF(env, msg) : NULL;
    e = (*env)->NewObject(env, c, ctor, code, s);
    if (e) (*env)->Throw(env, (jthrowable) e);
}

JNIEXPORT jlong JNICALL Java_pl_droidsonroids_gif_GifInfoHandle_openFile(JNIEnv *env, jclass cls, jstring path)
{
    const char *p;
    FILE *f;
    char sig[6];
    size_t n;
    if (!path) {
        gif_error(env, OPEN_FAILED, "no path");
        return 0;
    }
    p = (*env)->GetStringUTFChars(env, path, NULL);
    if (!p) return 0;
    f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!f) {
        gif_error(env, OPEN_FAILED, strerror(errno));
        return 0;
    }
    n = fread(sig, 1, sizeof sig, f);
    fclose(f);
    if (n < sizeof sig || (memcmp(sig, "GIF87a", 6) != 0 && memcmp(sig, "GIF89a", 6) != 0)) {
        gif_error(env, NOT_GIF_FILE, NULL);
    } else {
        gif_error(env, UNKNOWN, "no GIF decoder in this stand-in");
    }
    return 0;
}
