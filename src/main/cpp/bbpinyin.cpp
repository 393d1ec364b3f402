// JNI bridge "bbpinyin" between com.zalbeza.tv.Pinyin and the Google pinyin engine
// (Debian's libgooglepinyin): each native method of Pinyin maps onto one im_* call.
#include <jni.h>
#include <unistd.h>
#include <cstring>
#include <googlepinyin/pinyinime.h>

using namespace ime_pinyin;

static const size_t kMaxCand = 64;

extern "C" {

JNIEXPORT jboolean JNICALL Java_com_zalbeza_tv_Pinyin_open(JNIEnv *env, jobject, jint fd, jlong offset, jlong length, jstring usrDict) {
    const char *usr = env->GetStringUTFChars(usrDict, nullptr);
    // The engine keeps the descriptor it is given, while the caller closes its own.
    bool ok = im_open_decoder_fd(dup(fd), (long) offset, (long) length, usr);
    env->ReleaseStringUTFChars(usrDict, usr);
    return ok;
}

JNIEXPORT jint JNICALL Java_com_zalbeza_tv_Pinyin_search(JNIEnv *env, jobject, jstring pinyin) {
    const char *spelling = env->GetStringUTFChars(pinyin, nullptr);
    size_t n = im_search(spelling, strlen(spelling));
    env->ReleaseStringUTFChars(pinyin, spelling);
    return (jint) n;
}

JNIEXPORT jstring JNICALL Java_com_zalbeza_tv_Pinyin_candidate(JNIEnv *env, jobject, jint index) {
    char16 buf[kMaxCand + 1] = {0};
    if (im_get_candidate((size_t) index, buf, kMaxCand) == nullptr) return nullptr;
    size_t len = 0;
    while (len < kMaxCand && buf[len] != 0) len++;
    return env->NewString((const jchar *) buf, (jsize) len);
}

JNIEXPORT jint JNICALL Java_com_zalbeza_tv_Pinyin_choose(JNIEnv *, jobject, jint index) {
    return (jint) im_choose((size_t) index);
}

JNIEXPORT jint JNICALL Java_com_zalbeza_tv_Pinyin_cancelLastChoice(JNIEnv *, jobject) {
    return (jint) im_cancel_last_choice();
}

JNIEXPORT jintArray JNICALL Java_com_zalbeza_tv_Pinyin_splStart(JNIEnv *env, jobject) {
    const uint16 *starts = nullptr;
    size_t n = im_get_spl_start_pos(starts);
    jintArray out = env->NewIntArray((jsize) (n + 1));
    for (size_t i = 0; i <= n && starts != nullptr; i++) {
        jint v = starts[i];
        env->SetIntArrayRegion(out, (jsize) i, 1, &v);
    }
    return out;
}

JNIEXPORT jint JNICALL Java_com_zalbeza_tv_Pinyin_fixedLen(JNIEnv *, jobject) {
    return (jint) im_get_fixed_len();
}

JNIEXPORT void JNICALL Java_com_zalbeza_tv_Pinyin_resetSearch(JNIEnv *, jobject) {
    im_reset_search();
}

}
