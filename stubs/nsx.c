/*
 * Stand-in（替代品）：WebRTC 定点降噪 NSX 的替代实现。
 * Debian 的 libwebrtc-audio-processing 按浮点模式编译，不导出任何 WebRtcNsx_* 符号；
 * 这里只实现 HeAxc 胶水调用的五个函数，每块交给同一个库的浮点 NS (WebRtcNs_*)：
 * short 原样转成 float（不缩放），结果四舍五入并限幅到 16 位。
 */
#include <stdlib.h>

#include "../src/main/cpp/webrtc_legacy.h"

#define MAX_BANDS 3
#define MAX_BLOCK 160

typedef struct NsxHandleT {
    NsHandle* ns;
    size_t blockLen; /* 8kHz 时 80，其余 160 */
} NsxHandle;

NsxHandle* WebRtcNsx_Create(void) {
    NsxHandle* inst = calloc(1, sizeof(NsxHandle));
    if (inst && !(inst->ns = WebRtcNs_Create())) {
        free(inst);
        inst = NULL;
    }
    return inst;
}

void WebRtcNsx_Free(NsxHandle* inst) {
    if (inst) {
        WebRtcNs_Free(inst->ns);
        free(inst);
    }
}

int WebRtcNsx_Init(NsxHandle* inst, uint32_t fs) {
    inst->blockLen = fs == 8000 ? 80 : MAX_BLOCK;
    return WebRtcNs_Init(inst->ns, fs);
}

int WebRtcNsx_set_policy(NsxHandle* inst, int mode) {
    return WebRtcNs_set_policy(inst->ns, mode);
}

void WebRtcNsx_Process(NsxHandle* inst, const short* const* speechFrame, int num_bands, short* const* outFrame) {
    float in[MAX_BANDS][MAX_BLOCK], out[MAX_BANDS][MAX_BLOCK];
    const float* inBands[MAX_BANDS];
    float* outBands[MAX_BANDS];
    if (num_bands < 1 || num_bands > MAX_BANDS) return;
    for (int b = 0; b < num_bands; b++) {
        for (size_t i = 0; i < inst->blockLen; i++) in[b][i] = speechFrame[b][i];
        inBands[b] = in[b];
        outBands[b] = out[b];
    }
    WebRtcNs_Analyze(inst->ns, in[0]);
    WebRtcNs_Process(inst->ns, inBands, (size_t)num_bands, outBands);
    for (int b = 0; b < num_bands; b++) {
        for (size_t i = 0; i < inst->blockLen; i++) {
            float v = out[b][i] > 32767.f ? 32767.f : out[b][i] < -32768.f ? -32768.f : out[b][i];
            outFrame[b][i] = (short)(v < 0 ? v - 0.5f : v + 0.5f);
        }
    }
}
