/*
 * Binds Kotlin to the native heaxc library, grouping four WebRTC processing modules that share one
 * handle lifecycle: create returns a handle, init and the set calls configure it, the buffer or
 * add calls and process run on each frame, and free ends it. Results are integer status codes, not
 * exceptions, so callers read them to detect failure. Frames pass as ShortArray, except for NS,
 * which takes FloatArray.
 */
package io.github.dalrafen.recorder.axc

import io.github.dalrafen.recorder.axc.config.AecmConfig
import io.github.dalrafen.recorder.axc.config.AgcConfig

/**
 * WebRTC 传统音频处理(NS/NSX/AECM/AGC)的JNI接口，本地库为 libheaxc
 * 句柄为C指针，返回值 0 表示成功
 */
object HeAxc {
    init {
        // This runs once, on first access to HeAxc, so a missing library surfaces at the first
        // call into any module rather than at program start.
        System.loadLibrary("heaxc")
    }

    // NS 浮点降噪，采样为 [-1,1] 的浮点
    external fun nsCreate(): Long
    external fun nsFree(handle: Long)
    external fun nsInit(handle: Long, sampleRate: Int): Int
    external fun nsSetPolicy(handle: Long, mode: Int): Int
    external fun nsProcess(handle: Long, input: FloatArray, numBands: Int, output: FloatArray): Int

    // NSX 定点降噪
    external fun nsxCreate(): Long
    external fun nsxFree(handle: Long)
    external fun nsxInit(handle: Long, sampleRate: Int): Int
    external fun nsxSetPolicy(handle: Long, mode: Int): Int
    external fun nsxProcess(handle: Long, input: ShortArray, numBands: Int, output: ShortArray): Int

    // AECM 回声消除
    external fun aecmCreate(): Long
    external fun aecmFree(handle: Long)
    external fun aecmInit(handle: Long, sampleRate: Int): Int
    external fun aecmSetConfig(handle: Long, config: AecmConfig): Int
    external fun aecmBufferFarEnd(handle: Long, farFrame: ShortArray, samples: Int): Int
    /**
     * nearClean may be null. msInSndCardBuf carries the sound-card buffer delay in milliseconds,
     * and far-end frames for the same period are handed over through aecmBufferFarEnd before this
     * call.
     */
    external fun aecmProcess(
        handle: Long, nearNoisy: ShortArray, nearClean: ShortArray?, out: ShortArray,
        samples: Int, msInSndCardBuf: Int
    ): Int

    // AGC 自动增益
    external fun agcCreate(): Long
    external fun agcFree(handle: Long)
    external fun agcInit(handle: Long, minLevel: Int, maxLevel: Int, agcMode: Int, sampleRate: Int): Int
    external fun agcSetConfig(handle: Long, config: AgcConfig): Int
    external fun agcAddFarend(handle: Long, farFrame: ShortArray, samples: Int): Int
    external fun agcAddMic(handle: Long, micFrame: ShortArray, numBands: Int, samples: Int): Int
    // outMicLevel 与 saturationWarning 由本地代码写回第一个元素
    external fun agcProcess(
        handle: Long, inNear: ShortArray, numBands: Int, samples: Int, out: ShortArray,
        inMicLevel: Int, outMicLevel: IntArray, echo: Int, saturationWarning: BooleanArray
    ): Int
    external fun agcVirtualMic(
        handle: Long, micFrame: ShortArray, numBands: Int, samples: Int, micLevelIn: Int, micLevelOut: Int
    ): Int
}
