/* WebRTC 传统 C 接口的原型：Debian 的库未安装这些头文件；NSX 由 stubs/nsx.c 提供 */
#ifndef WEBRTC_LEGACY_H
#define WEBRTC_LEGACY_H

#include <stddef.h>
#include <stdint.h>

typedef struct { int16_t cngMode; int16_t echoMode; } AecmConfig;
void* WebRtcAecm_Create(void);
void WebRtcAecm_Free(void* aecmInst);
int32_t WebRtcAecm_Init(void* aecmInst, int32_t sampFreq);
int32_t WebRtcAecm_set_config(void* aecmInst, AecmConfig config);
int32_t WebRtcAecm_BufferFarend(void* aecmInst, const int16_t* farend, size_t nrOfSamples);
int32_t WebRtcAecm_Process(void* aecmInst, const int16_t* nearendNoisy, const int16_t* nearendClean,
                           int16_t* out, size_t nrOfSamples, int16_t msInSndCardBuf);

typedef struct { int16_t targetLevelDbfs; int16_t compressionGaindB; uint8_t limiterEnable; } WebRtcAgcConfig;
void* WebRtcAgc_Create(void);
void WebRtcAgc_Free(void* agcInst);
int WebRtcAgc_Init(void* agcInst, int32_t minLevel, int32_t maxLevel, int16_t agcMode, uint32_t fs);
int WebRtcAgc_set_config(void* agcInst, WebRtcAgcConfig config);
int WebRtcAgc_AddFarend(void* agcInst, const int16_t* inFar, size_t samples);
int WebRtcAgc_AddMic(void* agcInst, int16_t* const* inMic, size_t num_bands, size_t samples);
int WebRtcAgc_VirtualMic(void* agcInst, int16_t* const* inMic, size_t num_bands, size_t samples,
                         int32_t micLevelIn, int32_t* micLevelOut);
int WebRtcAgc_Process(void* agcInst, const int16_t* const* inNear, size_t num_bands, size_t samples,
                      int16_t* const* out, int32_t inMicLevel, int32_t* outMicLevel,
                      int16_t echo, uint8_t* saturationWarning);

typedef struct NsHandleT NsHandle;
NsHandle* WebRtcNs_Create(void);
void WebRtcNs_Free(NsHandle* handle);
int WebRtcNs_Init(NsHandle* handle, uint32_t fs);
int WebRtcNs_set_policy(NsHandle* handle, int mode);
void WebRtcNs_Analyze(NsHandle* handle, const float* spframe);
void WebRtcNs_Process(NsHandle* handle, const float* const* spframe, size_t num_bands, float* const* outframe);

/* NSX：库中没有，由 stubs/nsx.c 提供 */
typedef struct NsxHandleT NsxHandle;
NsxHandle* WebRtcNsx_Create(void);
void WebRtcNsx_Free(NsxHandle* inst);
int WebRtcNsx_Init(NsxHandle* inst, uint32_t fs);
int WebRtcNsx_set_policy(NsxHandle* inst, int mode);
void WebRtcNsx_Process(NsxHandle* inst, const short* const* speechFrame, int num_bands, short* const* outFrame);

#endif
