/*
 * Removes echo from microphone PCM by running one AECM instance per channel, using speaker audio
 * as the far-end reference. init creates the instances and must be called before any processing;
 * until then, convert returns its input unchanged and addFarEndAudio drops its data.
 * addFarEndAudio mixes far-end audio down to mono frames and gives each frame to every instance.
 * convert then cuts near-end audio into fixed frames, splits each frame by channel, and rebuilds
 * the interleaved output. A mutex serialises convert, addFarEndAudio, clearFarEndBuffer and
 * release, and these share the handle array and the frame queue.
 */
package io.github.dalrafen.recorder.axc.converter

import io.github.dalrafen.recorder.axc.HeAxc
import io.github.dalrafen.recorder.axc.config.AecmConfig
import io.github.dalrafen.recorder.base.AudioConverter
import io.github.dalrafen.recorder.base.toByteArray
import io.github.dalrafen.recorder.base.toShortArray
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.ceil

/**
 * 回声消除转换器（基于AECM移动声学回声消除）
 *
 * 描述: 实现音频处理接口，用于消除麦克风采集的回声。需要输入两路音频数据：
 *       1. 近端数据（麦克风采集）
 *       2. 远端数据（扬声器播放），通过addFarEndAudio提供
 */
class EchoCancellationConverter(
    private val cngMode: Short = 1,
    private val echoMode: Short = 0,
    private val farEndBufferSizeMs: Int = 200  // 远端数据缓冲区大小(毫秒)
) : AudioConverter {
    
    /**
     * This is true only while a full set of handles exists. releaseProcessor resets it, and a
     * failed initializeProcessor also leaves it false.
     */
    private var isInitialized = false
    // 每个声道一个AECM实例（回声路径状态不能在声道间共用）
    private var aecmHandlers = LongArray(0)
    /**
     * This is the rate the current handles were initialised with, or 0 when there are none. init
     * compares it to decide whether to rebuild.
     */
    private var currentSampleRate: Int = 0
    private val mutex = Mutex()
    
    // 远端数据缓冲（仅AECM模式）
    private val farEndBuffer = ConcurrentLinkedQueue<ShortArray>()
    /**
     * This is the queue's frame limit. It is 0 until initializeProcessor sets it, so any frame
     * offered before then would be trimmed away at once.
     */
    private var farEndBufferMaxSize = 0
    
    // 支持的采样率及对应的帧大小
    private val frameSizeMap = mapOf(
        8000 to 80,
        16000 to 160
    )
    
    // 声卡缓冲延迟（毫秒），由上层设置
    private var soundCardBufferDelayMs: Int = 120

    /**
     * 初始化音频处理器
     * @param sampleRate 音频采样率（必须是8kHz或16kHz）
     * @param channelCount 音频通道数
     */
    override fun init(sampleRate: Int, channelCount: Int) {
        // An unsupported rate or a channel count below 1 throws IllegalArgumentException before
        // any existing handles are touched.
        require(channelCount > 0) { "通道数必须大于0" }
        require(sampleRate in frameSizeMap.keys) { 
            "回声消除仅支持8kHz和16kHz采样率，当前采样率: $sampleRate" 
        }
        
        // Calling init again with the same rate and channel count keeps the existing instances and
        // their adapted echo state. Any change rebuilds every instance from scratch.
        if (!isInitialized || currentSampleRate != sampleRate || aecmHandlers.size != channelCount) {
            initializeProcessor(sampleRate, channelCount)
        }
    }

    /**
     * 处理近端音频数据（麦克风采集）
     * @param inputData 输入的近端音频数据（麦克风采集）
     * @param sampleRate 输入音频采样率
     * @param channelCount 输入音频通道数
     * @return 处理后的音频数据
     */
    override suspend fun convert(
        inputData: ByteArray,
        sampleRate: Int,
        channelCount: Int
    ): ByteArray = mutex.withLock {
        // Empty input throws here. withLock still releases the mutex when that happens.
        require(inputData.isNotEmpty()) { "输入音频数据不能为空" }

        return processAudioData(inputData, sampleRate, channelCount)
    }
    
    /**
     * 添加远端（扬声器播放）音频数据
     * @param farEndData 远端音频数据（扬声器播放）
     * @param sampleRate 采样率
     * @param channelCount 通道数
     */
    suspend fun addFarEndAudio(farEndData: ByteArray, sampleRate: Int, channelCount: Int = 1) = mutex.withLock{
        // Far-end data that arrives before init is dropped rather than queued for later.
        if (aecmHandlers.isEmpty()) {
            // 如果没有AECM处理器，直接忽略远端数据
            return@withLock
        }
        
        // A rate the map does not contain is ignored silently, even if it differs from the rate
        // given to init.
        val frameSize = frameSizeMap[sampleRate] ?: return@withLock
        val farEndShorts = farEndData.toShortArray()
        
        // 分帧处理远端数据
        val frameCount = ceil(farEndShorts.size.toDouble() / (frameSize * channelCount)).toInt()
        
        // Each frame spans frameSize × channelCount samples. For example, 16 kHz stereo gives 320
        // samples per frame, so 700 samples become ceil(700/320) = 3 frames, and the last one
        // holds 60 real samples.
        for (frameIndex in 0 until frameCount) {
            val startIndex = frameIndex * frameSize * channelCount
            val endIndex = minOf(startIndex + frameSize * channelCount, farEndShorts.size)
            
            val frameData = farEndShorts.sliceArray(startIndex until endIndex)
            
            // 如果帧数据不完整，用0填充
            val processedFrame = if (frameData.size < frameSize * channelCount) {
                // Zero padding keeps every frame at the exact length the native call expects.
                val paddedFrame = ShortArray(frameSize * channelCount) { 0 }
                frameData.copyInto(paddedFrame, 0, 0, frameData.size)
                paddedFrame
            } else {
                frameData
            }
            
            // 多通道时混合为单通道
            val monoFrame = if (channelCount == 1) {
                // Mono input passes through unchanged. Multi-channel input is averaged down to
                // frameSize samples.
                processedFrame
            } else {
                // 各通道取平均值
                ShortArray(frameSize) { i ->
                    var sum = 0
                    // The sum is kept in an Int so it cannot overflow a Short. Integer division
                    // truncates toward zero, so the samples −3 and 4 average to 0.
                    for (channel in 0 until channelCount) {
                        val index = i * channelCount + channel
                        if (index < processedFrame.size) {
                            sum += processedFrame[index]
                        }
                    }
                    (sum / channelCount).toShort()
                }
            }
            
            // 传递给每个声道的AECM处理器
            aecmHandlers.forEach { HeAxc.aecmBufferFarEnd(it, monoFrame, frameSize) }
            
            // 添加到缓冲队列
            synchronized(farEndBuffer) {
                // The queue keeps only the newest frames. Once it is over the limit, the oldest
                // frames are dropped from the head.
                farEndBuffer.offer(monoFrame)
                
                // 限制远端缓冲区大小
                while (farEndBuffer.size > farEndBufferMaxSize) {
                    farEndBuffer.poll()
                }
            }
        }

    }
    
    /**
     * 内部处理音频数据（处理近端数据）
     * @param inputData 近端音频输入数据（麦克风采集）
     * @param sampleRate 音频采样率
     * @param channelCount 音频通道数
     * @return 处理后的音频数据
     */
    private fun processAudioData(
        inputData: ByteArray,
        sampleRate: Int,
        channelCount: Int
    ): ByteArray {
        // If the processor was never initialised, or has been released, the input passes through
        // untouched.
        if (aecmHandlers.isEmpty()) {
            // 如果处理器未初始化，直接返回原始数据
            return inputData
        }
        
        // If the rate differs from the rate given to init, no echo cancellation is done and the
        // input is returned as is.
        val frameSize = frameSizeMap[sampleRate] ?: return inputData
        val nearEndShorts = inputData.toShortArray()
        val result = mutableListOf<Short>()
        
        // 将数据分成多个帧进行处理
        val frameCount = ceil(nearEndShorts.size.toDouble() / (frameSize * channelCount)).toInt()
        
        // Full frames are processed and appended whole. The trailing partial frame follows the
        // padded path below.
        for (frameIndex in 0 until frameCount) {
            val startIndex = frameIndex * frameSize * channelCount
            val endIndex = minOf(startIndex + frameSize * channelCount, nearEndShorts.size)
            
            val frameData = nearEndShorts.sliceArray(startIndex until endIndex)
            
            // 如果帧数据不完整，用0填充
            val processedFrame = if (frameData.size < frameSize * channelCount) {
                // The partial frame is padded to full length for the native call. Only its first
                // frameData.size outputs are kept, so the output has as many samples as the input.
                val paddedFrame = ShortArray(frameSize * channelCount) { 0 }
                frameData.copyInto(paddedFrame, 0, 0, frameData.size)
                val processedNearEnd = processNearEndFrame(paddedFrame, frameSize, channelCount)
                // 只取原始数据的长度
                result.addAll(processedNearEnd.take(frameData.size))
                continue
            } else {
                frameData
            }
            
            val processedNearEnd = processNearEndFrame(processedFrame, frameSize, channelCount)
            result.addAll(processedNearEnd)
        }
        
        // The result is built as a boxed list and then converted back to bytes in a single pass at
        // the end.
        return result.toShortArray().toByteArray()
    }
    
    /**
     * 处理近端帧数据
     * @param frameData 近端帧数据（麦克风采集）
     * @param frameSize 帧大小
     * @param channelCount 通道数
     * @return 处理后的帧数据
     */
    private fun processNearEndFrame(
        frameData: ShortArray,
        frameSize: Int,
        channelCount: Int
    ): List<Short> {
        val result = mutableListOf<Short>()
        
        if (channelCount == 1) {
            // 单通道处理
            val outputFrame = ShortArray(frameSize)
            // Mono uses only the first handle. No far-end signal is passed here, so the reference
            // comes only from what aecmBufferFarEnd has already buffered.
            val ret = HeAxc.aecmProcess(
                aecmHandlers[0],
                frameData,
                null,
                outputFrame,
                frameSize,
                soundCardBufferDelayMs
            )
            
            // A non-zero return code falls back to the unprocessed frame instead of failing the
            // whole conversion.
            if (ret == 0) {
                result.addAll(outputFrame.toList())
            } else {
                // 处理失败，使用原始数据
                result.addAll(frameData.toList())
            }
        } else {
            // 多通道处理：逐通道处理
            for (channel in 0 until channelCount) {
                // 提取当前通道的近端数据
                val nearEndChannel = ShortArray(frameSize)
                val outputChannel = ShortArray(frameSize)
                
                // This deinterleaves the frame: channel c of sample i sits at index i ×
                // channelCount + c.
                for (i in 0 until frameSize) {
                    val nearIndex = i * channelCount + channel
                    if (nearIndex < frameData.size) {
                        nearEndChannel[i] = frameData[nearIndex]
                    }
                }
                
                // Each channel runs through its own handle, so each channel keeps separate
                // echo-path state.
                val ret = HeAxc.aecmProcess(
                    aecmHandlers[channel],
                    nearEndChannel,
                    null,
                    outputChannel,
                    frameSize,
                    soundCardBufferDelayMs
                )
                
                // 将处理后的数据填入结果数组
                for (i in 0 until frameSize) {
                    val index = i * channelCount + channel
                    if (index < frameData.size) {
                        if (ret == 0) {
                            // 确保结果数组有足够的空间
                            while (result.size <= index) {
                                // The result list grows lazily up to each index. The incoming
                                // frame is always full length, so every slot is filled and the
                                // list ends with frameSize × channelCount entries.
                                result.add(0)
                            }
                            result[index] = outputChannel[i]
                        } else {
                            // 处理失败，使用原始数据
                            while (result.size <= index) {
                                result.add(0)
                            }
                            // On failure, only this channel's samples fall back to the original
                            // input. Channels that succeeded keep their processed output.
                            result[index] = frameData[index]
                        }
                    }
                }
            }
        }
        
        return result
    }
    
    /**
     * 设置声卡缓冲延迟
     * @param delayMs 延迟时间（毫秒）
     * 这个值应该根据实际设备的音频延迟特性来设置
     */
    fun setSoundCardBufferDelay(delayMs: Int) {
        // Negative delays are rejected. The new value takes effect on the next aecmProcess call.
        require(delayMs >= 0) { "声卡缓冲延迟不能为负数" }
        soundCardBufferDelayMs = delayMs
    }
    
    /**
     * 清空远端数据缓冲
     */
    suspend fun clearFarEndBuffer() = mutex.withLock{
        // Only the queued frames are cleared. Far-end data already buffered inside the native
        // instances is untouched.
        synchronized(farEndBuffer) {
            farEndBuffer.clear()
        }
    }
    
    /**
     * 初始化回声消除处理器
     * @param sampleRate 采样率
     * @param channelCount 通道数，每个通道一个AECM实例
     */
    private fun initializeProcessor(sampleRate: Int, channelCount: Int) {
        // 释放之前的处理器
        releaseProcessor()
        
        // Handles are created one at a time. A handle that fails to initialise or configure is
        // freed before the throw, and the catch then frees those already appended.
        try {
            repeat(channelCount) {
                // 创建AECM实例
                val aecmHandler = HeAxc.aecmCreate()
                // A zero handle means creation failed. Nothing was allocated, so there is nothing
                // to free.
                if (aecmHandler == 0L) {
                    throw RuntimeException("AECM创建句柄失败")
                }
                
                // 初始化AECM实例
                val initResult = HeAxc.aecmInit(aecmHandler, sampleRate)
                if (initResult != 0) {
                    HeAxc.aecmFree(aecmHandler)
                    throw RuntimeException("AECM初始化失败: $initResult")
                }
                
                // 设置AECM配置
                val config = AecmConfig(cngMode, echoMode)
                val configResult = HeAxc.aecmSetConfig(aecmHandler, config)
                if (configResult != 0) {
                    HeAxc.aecmFree(aecmHandler)
                    throw RuntimeException("AECM设置配置失败: $configResult")
                }
                // The handle is appended only after create, init and config have all succeeded.
                // The array therefore holds only fully configured instances.
                aecmHandlers += aecmHandler
            }
            
            // These flags are set only after every channel succeeds, so a partial failure never
            // looks initialised.
            isInitialized = true
            currentSampleRate = sampleRate
            
            // 计算远端缓冲区最大帧数
            val frameSize = frameSizeMap[sampleRate] ?: 80
            // This converts the milliseconds to frames: 200 ms at 16 kHz gives 3200 samples / 160
            // = 20 frames, and at 8 kHz it gives 1600 / 80, also 20.
            farEndBufferMaxSize = (farEndBufferSizeMs * sampleRate / 1000) / frameSize
            
        } catch (e: Exception) {
            // Any handles created so far are freed and the error is rethrown, which leaves the
            // converter uninitialised.
            releaseProcessor()
            throw RuntimeException("回声消除处理器初始化失败", e)
        }
    }
    
    /**
     * 释放回声消除处理器
     */
    private fun releaseProcessor() {
        // Every native handle is freed exactly once here. The array is then emptied, so a second
        // release frees nothing.
        aecmHandlers.forEach { HeAxc.aecmFree(it) }
        aecmHandlers = LongArray(0)
        isInitialized = false
        currentSampleRate = 0
        
        // The queued far-end frames belong to the old instances, so they are discarded along with
        // them.
        synchronized(farEndBuffer) {
            farEndBuffer.clear()
        }
    }
    
    /**
     * 释放所有资源
     */
    override suspend fun release() = mutex.withLock{
        // After release, convert passes data through and addFarEndAudio ignores data, until init
        // is called again.
        releaseProcessor()
    }
}
