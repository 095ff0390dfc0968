/*
 * HeAxc 的 JNI 胶水：调用 Debian libwebrtc-audio-processing 导出的 WebRTC 传统 C 接口。
 * 句柄即 C 指针；返回 C 调用的结果（0 为成功，void 调用返回 0）。
 * 数组中的采样不足调用所需时返回 -1，绝不越过 Java 数组读写。
 */
#include <jni.h>

#include "webrtc_legacy.h"

#define FN(name) JNICALL Java_io_github_dalrafen_recorder_axc_HeAxc_##name
#define H(h) ((void*)(intptr_t)(h))
#define HANDLE(p) ((jlong)(intptr_t)(p))
/* NS 每次处理一个 10ms 块：8kHz 为 80 个采样，其余 160；更长的帧按 160 个一块依次处理 */
#define BLOCK 160

/* 数组至少有 samples 个采样 */
static int fits(JNIEnv* env, jarray a, jint samples) {
    return a != NULL && samples >= 0 && (*env)->GetArrayLength(env, a) >= samples;
}

static jshort shortField(JNIEnv* env, jobject o, const char* name) {
    return (*env)->GetShortField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "S"));
}

/* 远端帧只读传给 WebRTC（AECM 与 AGC 共用） */
static jint farEnd(JNIEnv* env, jlong h, jshortArray farFrame, jint samples,
                   int32_t (*add)(void*, const int16_t*, size_t)) {
    if (!fits(env, farFrame, samples)) return -1;
    jshort* far = (*env)->GetShortArrayElements(env, farFrame, NULL);
    jint r = add(H(h), far, (size_t)samples);
    (*env)->ReleaseShortArrayElements(env, farFrame, far, JNI_ABORT);
    return r;
}

/* ---------- NS ---------- */
JNIEXPORT jlong FN(nsCreate)(JNIEnv* env, jobject thiz) { return HANDLE(WebRtcNs_Create()); }
JNIEXPORT void FN(nsFree)(JNIEnv* env, jobject thiz, jlong h) { WebRtcNs_Free(H(h)); }
JNIEXPORT jint FN(nsInit)(JNIEnv* env, jobject thiz, jlong h, jint fs) { return WebRtcNs_Init(H(h), (uint32_t)fs); }
JNIEXPORT jint FN(nsSetPolicy)(JNIEnv* env, jobject thiz, jlong h, jint mode) { return WebRtcNs_set_policy(H(h), mode); }

JNIEXPORT jint FN(nsProcess)(JNIEnv* env, jobject thiz, jlong h, jfloatArray input, jint numBands, jfloatArray output) {
    jsize n = (*env)->GetArrayLength(env, input);
    if (numBands != 1 || (*env)->GetArrayLength(env, output) < n) return -1;
    for (jsize off = 0; off < n; off += BLOCK) {
        float in[BLOCK] = {0}, out[BLOCK] = {0};
        const float* inBand = in;
        float* outBand = out;
        jsize len = n - off < BLOCK ? n - off : BLOCK;
        (*env)->GetFloatArrayRegion(env, input, off, len, in);
        for (jsize i = 0; i < len; i++) in[i] *= 32767.f; /* Java 侧为 [-1,1]，WebRTC 要16位幅度的浮点 */
        WebRtcNs_Analyze(H(h), in);
        WebRtcNs_Process(H(h), &inBand, 1, &outBand);
        for (jsize i = 0; i < len; i++) out[i] /= 32767.f;
        (*env)->SetFloatArrayRegion(env, output, off, len, out);
    }
    return 0;
}

/* ---------- NSX ---------- */
JNIEXPORT jlong FN(nsxCreate)(JNIEnv* env, jobject thiz) { return HANDLE(WebRtcNsx_Create()); }
JNIEXPORT void FN(nsxFree)(JNIEnv* env, jobject thiz, jlong h) { WebRtcNsx_Free(H(h)); }
JNIEXPORT jint FN(nsxInit)(JNIEnv* env, jobject thiz, jlong h, jint fs) { return WebRtcNsx_Init(H(h), (uint32_t)fs); }
JNIEXPORT jint FN(nsxSetPolicy)(JNIEnv* env, jobject thiz, jlong h, jint mode) { return WebRtcNsx_set_policy(H(h), mode); }

JNIEXPORT jint FN(nsxProcess)(JNIEnv* env, jobject thiz, jlong h, jshortArray input, jint numBands, jshortArray output) {
    jsize n = (*env)->GetArrayLength(env, input);
    if (numBands != 1 || !fits(env, output, n)) return -1;
    for (jsize off = 0; off < n; off += BLOCK) {
        short in[BLOCK] = {0}, out[BLOCK] = {0};
        const short* inBand = in;
        short* outBand = out;
        jsize len = n - off < BLOCK ? n - off : BLOCK;
        (*env)->GetShortArrayRegion(env, input, off, len, in);
        WebRtcNsx_Process(H(h), &inBand, 1, &outBand);
        (*env)->SetShortArrayRegion(env, output, off, len, out);
    }
    return 0;
}

/* ---------- AECM ---------- */
JNIEXPORT jlong FN(aecmCreate)(JNIEnv* env, jobject thiz) { return HANDLE(WebRtcAecm_Create()); }
JNIEXPORT void FN(aecmFree)(JNIEnv* env, jobject thiz, jlong h) { WebRtcAecm_Free(H(h)); }
JNIEXPORT jint FN(aecmInit)(JNIEnv* env, jobject thiz, jlong h, jint fs) { return WebRtcAecm_Init(H(h), fs); }

JNIEXPORT jint FN(aecmSetConfig)(JNIEnv* env, jobject thiz, jlong h, jobject config) {
    AecmConfig c = { shortField(env, config, "cngMode"), shortField(env, config, "echoMode") };
    return WebRtcAecm_set_config(H(h), c);
}

JNIEXPORT jint FN(aecmBufferFarEnd)(JNIEnv* env, jobject thiz, jlong h, jshortArray farFrame, jint samples) {
    return farEnd(env, h, farFrame, samples, WebRtcAecm_BufferFarend);
}

JNIEXPORT jint FN(aecmProcess)(JNIEnv* env, jobject thiz, jlong h, jshortArray nearNoisy, jshortArray nearClean,
                               jshortArray out, jint samples, jint msInSndCardBuf) {
    if (!fits(env, nearNoisy, samples) || !fits(env, out, samples) || (nearClean && !fits(env, nearClean, samples)))
        return -1;
    jshort* noisy = (*env)->GetShortArrayElements(env, nearNoisy, NULL);
    jshort* clean = nearClean ? (*env)->GetShortArrayElements(env, nearClean, NULL) : NULL;
    jshort* o = (*env)->GetShortArrayElements(env, out, NULL);
    jint r = WebRtcAecm_Process(H(h), noisy, clean, o, (size_t)samples, (int16_t)msInSndCardBuf);
    (*env)->ReleaseShortArrayElements(env, out, o, 0);
    if (clean) (*env)->ReleaseShortArrayElements(env, nearClean, clean, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, nearNoisy, noisy, JNI_ABORT);
    return r;
}

/* ---------- AGC（一个频带） ---------- */
JNIEXPORT jlong FN(agcCreate)(JNIEnv* env, jobject thiz) { return HANDLE(WebRtcAgc_Create()); }
JNIEXPORT void FN(agcFree)(JNIEnv* env, jobject thiz, jlong h) { WebRtcAgc_Free(H(h)); }

JNIEXPORT jint FN(agcInit)(JNIEnv* env, jobject thiz, jlong h, jint minLevel, jint maxLevel, jint agcMode, jint fs) {
    return WebRtcAgc_Init(H(h), minLevel, maxLevel, (int16_t)agcMode, (uint32_t)fs);
}

JNIEXPORT jint FN(agcSetConfig)(JNIEnv* env, jobject thiz, jlong h, jobject config) {
    jclass cls = (*env)->GetObjectClass(env, config);
    WebRtcAgcConfig c = {
        /* AgcConfig 里是 dBFS（如 -3），WebRTC 要低于满幅的正数（3） */
        (int16_t)-shortField(env, config, "targetLevelDbfs"),
        shortField(env, config, "compressionGaindB"),
        (*env)->GetBooleanField(env, config, (*env)->GetFieldID(env, cls, "limiterEnable", "Z")) ? 1 : 0
    };
    return WebRtcAgc_set_config(H(h), c);
}

JNIEXPORT jint FN(agcAddFarend)(JNIEnv* env, jobject thiz, jlong h, jshortArray farFrame, jint samples) {
    return farEnd(env, h, farFrame, samples, WebRtcAgc_AddFarend);
}

/* WebRTC 可能就地修改麦克风帧，结果写回 Java 数组 */
JNIEXPORT jint FN(agcAddMic)(JNIEnv* env, jobject thiz, jlong h, jshortArray micFrame, jint numBands, jint samples) {
    if (numBands != 1 || !fits(env, micFrame, samples)) return -1;
    jshort* mic = (*env)->GetShortArrayElements(env, micFrame, NULL);
    jint r = WebRtcAgc_AddMic(H(h), &mic, 1, (size_t)samples);
    (*env)->ReleaseShortArrayElements(env, micFrame, mic, 0);
    return r;
}

/* 输出的麦克风级别与饱和标志写回各自数组的第一个元素 */
JNIEXPORT jint FN(agcProcess)(JNIEnv* env, jobject thiz, jlong h, jshortArray inNear, jint numBands, jint samples,
                              jshortArray out, jint inMicLevel, jintArray outMicLevel, jint echo,
                              jbooleanArray saturationWarning) {
    if (numBands != 1 || !fits(env, inNear, samples) || !fits(env, out, samples) ||
        !fits(env, outMicLevel, 1) || !fits(env, saturationWarning, 1)) return -1;
    jint micLevelOut;
    jboolean saturation;
    (*env)->GetIntArrayRegion(env, outMicLevel, 0, 1, &micLevelOut);
    (*env)->GetBooleanArrayRegion(env, saturationWarning, 0, 1, &saturation);
    jshort* in = (*env)->GetShortArrayElements(env, inNear, NULL);
    jshort* o = (*env)->GetShortArrayElements(env, out, NULL);
    const int16_t* inBand = in;
    jint r = WebRtcAgc_Process(H(h), &inBand, 1, (size_t)samples, &o, inMicLevel, &micLevelOut,
                               (int16_t)echo, &saturation);
    (*env)->ReleaseShortArrayElements(env, out, o, 0);
    (*env)->ReleaseShortArrayElements(env, inNear, in, JNI_ABORT);
    (*env)->SetIntArrayRegion(env, outMicLevel, 0, 1, &micLevelOut);
    (*env)->SetBooleanArrayRegion(env, saturationWarning, 0, 1, &saturation);
    return r;
}

JNIEXPORT jint FN(agcVirtualMic)(JNIEnv* env, jobject thiz, jlong h, jshortArray micFrame, jint numBands, jint samples,
                                 jint micLevelIn, jint micLevelOut) {
    if (numBands != 1 || !fits(env, micFrame, samples)) return -1;
    int32_t levelOut = micLevelOut;
    jshort* mic = (*env)->GetShortArrayElements(env, micFrame, NULL);
    jint r = WebRtcAgc_VirtualMic(H(h), &mic, 1, (size_t)samples, micLevelIn, &levelOut);
    (*env)->ReleaseShortArrayElements(env, micFrame, mic, 0);
    return r;
}
