/*
 * Runs 16-bit PCM audio through native noise suppression from HeAxc. The constructor flag picks
 * one of two paths: fixed-point NSX calls on short samples, or floating-point NS calls on samples
 * scaled to floats. init checks the sample rate and channel count and, when either changes, frees
 * the old handles and creates one native instance per channel with the given suppression mode.
 * convert splits the interleaved input into 10 ms blocks, zero-pads a short last block, processes
 * each channel separately, re-interleaves the result and trims the padding off. Without handles,
 * convert returns its input unchanged; convert and release take the same mutex, so those two calls
 * never run at once.
 */
package io.github.dalrafen.recorder.axc.converter

import io.github.dalrafen.recorder.axc.HeAxc
import io.github.dalrafen.recorder.base.AudioConverter
import io.github.dalrafen.recorder.base.toByteArray
import io.github.dalrafen.recorder.base.toShortArray
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 噪音抑制处理器 - 使用NS/NSX算法
 * 在init时初始化，支持单声道和多声道，默认使用NSX算法
 *
 * NS特点：
 * - 使用浮点数格式处理
 *
 * NSX特点：
 * - 使用定点数格式处理
 */
class NoiseSuppressionConverter(
    private val useNsxAlgorithm: Boolean = true,
    private val suppressionMode: Int = 1
) : AudioConverter {

    // NS和NSX各自的实例句柄，每个声道一个（降噪状态不能在声道间共用）
    private var nsHandlers = LongArray(0)
    /**
     * Only the array for the chosen algorithm is ever filled and the other stays empty, which is
     * why init can compare the sum of both sizes with the channel count.
     */
    private var nsxHandlers = LongArray(0)
    /**
     * Set only after every channel's handle was created, initialized and given its mode;
     * releaseProcessor clears it.
     */
    private var isInitialized = false
    /**
     * Sample rate the current handles were initialized with, or 0 when none exist; init compares
     * against it to decide whether to rebuild.
     */
    private var currentSampleRate: Int = 0

    // 支持的帧长度 (10ms)
    private val frameSizeMap = mapOf(
        8000 to 80,
        16000 to 160,
        32000 to 320,
        48000 to 480
    )

    /**
     * Serializes convert and release; init and the private helpers do not take this lock.
     */
    private val mutex = Mutex()

    /**
     * 初始化处理器
     * @param sampleRate 采样率 支持的采样率: 8000, 16000, 32000, 48000
     * @param channelCount 声道数 必须大于0
     */
    override fun init(sampleRate: Int, channelCount: Int) {
        if (channelCount <= 0) {
            throw IllegalArgumentException("通道数必须大于0")
        }

        // Only keys of frameSizeMap are accepted, because each rate needs a known 10 ms frame
        // length; for example, 44100 throws here.
        if (sampleRate !in frameSizeMap.keys) {
            throw IllegalArgumentException("不支持的采样率: $sampleRate，支持的采样率: ${frameSizeMap.keys}")
        }

        // 第一次或采样率、声道数变化时初始化
        if (!isInitialized || currentSampleRate != sampleRate || nsHandlers.size + nsxHandlers.size != channelCount) {
            // Calling init again with the same rate and count keeps the existing handles and their
            // native state; any change rebuilds every handle from scratch.
            initializeProcessor(sampleRate, channelCount)
        }
    }

    /**
     * 使用NSX算法处理（定点数）
     */
    private fun processWithNsx(inputData: ByteArray, sampleRate: Int, channelCount: Int): ByteArray {
        // An empty handle array means init never succeeded or release has run, so audio passes
        // through instead of failing.
        if (nsxHandlers.isEmpty()) {
            return inputData // 未初始化则直接返回原数据
        }

        // convert does not validate its sampleRate, so an unlisted rate also passes through here;
        // the map value is samples per channel in 10 ms, for example 160 for 16000.
        val frameSize10ms = frameSizeMap[sampleRate] ?: return inputData
        val inputShorts = inputData.toShortArray()
        val processedShorts = mutableListOf<Short>()

        // 按帧处理音频数据
        val totalFrames = kotlin.math.ceil(inputShorts.size.toDouble() / (frameSize10ms * channelCount)).toInt()

        // Worked example: at 16000 Hz stereo a block is 160×2 = 320 shorts, so 700 input shorts
        // give ceil(700/320) = 3 blocks, and the last one covers indices 640 until 700, which is
        // 60 shorts.
        for (frameIndex in 0 until totalFrames) {
            val startIdx = frameIndex * frameSize10ms * channelCount
            val endIdx = minOf(startIdx + frameSize10ms * channelCount, inputShorts.size)
            val frameData = inputShorts.sliceArray(startIdx until endIdx)

            // 如果帧大小不足，补零
            val processedFrame = if (frameData.size < frameSize10ms * channelCount) {
                // The native call needs a full 10 ms block, so the 60-short remainder from the
                // example is copied into a zeroed 320-short array.
                val paddedFrame = ShortArray(frameSize10ms * channelCount)
                frameData.copyInto(paddedFrame)
                val result = processFrameWithNsx(paddedFrame, frameSize10ms, channelCount)
                // Keeping only the first 60 outputs drops the padded tail, so the output has as
                // many shorts as the input.
                result.take(frameData.size)
            } else {
                processFrameWithNsx(frameData, frameSize10ms, channelCount)
            }

            processedShorts.addAll(processedFrame)
        }

        // Blocks were appended in order, so each output sample sits at the same position as its
        // input sample.
        return processedShorts.toShortArray().toByteArray()
    }

    /**
     * 使用NS算法处理（浮点数）
     */
    private fun processWithNs(inputData: ByteArray, sampleRate: Int, channelCount: Int): ByteArray {
        if (nsHandlers.isEmpty()) {
            return inputData // 未初始化则直接返回原数据
        }

        val frameSize10ms = frameSizeMap[sampleRate] ?: return inputData
        val inputShorts = inputData.toShortArray()
        val processedShorts = mutableListOf<Short>()

        // 按帧处理音频数据
        val totalFrames = kotlin.math.ceil(inputShorts.size.toDouble() / (frameSize10ms * channelCount)).toInt()

        for (frameIndex in 0 until totalFrames) {
            val startIdx = frameIndex * frameSize10ms * channelCount
            val endIdx = minOf(startIdx + frameSize10ms * channelCount, inputShorts.size)
            val frameData = inputShorts.sliceArray(startIdx until endIdx)

            // 如果帧大小不足，补零
            val processedFrame = if (frameData.size < frameSize10ms * channelCount) {
                val paddedFrame = ShortArray(frameSize10ms * channelCount)
                frameData.copyInto(paddedFrame)
                val result = processFrameWithNs(paddedFrame, frameSize10ms, channelCount)
                result.take(frameData.size)
            } else {
                processFrameWithNs(frameData, frameSize10ms, channelCount)
            }

            processedShorts.addAll(processedFrame)
        }

        return processedShorts.toShortArray().toByteArray()
    }

    /**
     * 使用NSX算法处理单个音频帧
     */
    private fun processFrameWithNsx(frameData: ShortArray, frameSize: Int, channelCount: Int): List<Short> {
        val result = mutableListOf<Short>()

        // A mono block is already contiguous, so it goes straight to the first handle without
        // being split by channel.
        if (channelCount == 1) {
            // 单声道处理
            val outputFrame = ShortArray(frameSize)

            val processResult = HeAxc.nsxProcess(nsxHandlers[0], frameData, 1, outputFrame)
            // On a nonzero return the unprocessed block is used, so a native error turns these 10
            // ms into pass-through instead of throwing.
            if (processResult == 0) {
                result.addAll(outputFrame.toList())
            } else {
                // 处理失败，返回原数据
                result.addAll(frameData.toList())
            }
        } else {
            // 多声道处理 - 分离每个声道分别处理
            val processedChannels = mutableListOf<MutableList<Short>>()

            // Each channel uses the handle at its own index, matching the per-channel instances
            // created in initializeProcessor.
            for (channel in 0 until channelCount) {
                val channelData = ShortArray(frameSize)
                val processedChannelData = ShortArray(frameSize)

                // 提取当前声道数据
                for (i in 0 until frameSize) {
                    // In interleaved layout, sample i of channel c sits at i*channelCount + c; for
                    // example, stereo sample 3 of channel 1 is at index 7.
                    val sourceIndex = i * channelCount + channel
                    if (sourceIndex < frameData.size) {
                        channelData[i] = frameData[sourceIndex]
                    }
                }

                // 处理当前声道
                val processResult = HeAxc.nsxProcess(nsxHandlers[channel], channelData, 1, processedChannelData)
                val currentChannelResult = mutableListOf<Short>()

                if (processResult == 0) {
                    currentChannelResult.addAll(processedChannelData.toList())
                } else {
                    // 处理失败，返回原数据
                    currentChannelResult.addAll(channelData.toList())
                }

                processedChannels.add(currentChannelResult)
            }

            // 重新交错合并多声道数据
            for (i in 0 until frameSize) {
                for (channel in 0 until channelCount) {
                    val targetIndex = i * channelCount + channel
                    // Both callers pass a full block, and every per-channel list holds frameSize
                    // entries, so both checks hold for every index.
                    if (targetIndex < frameData.size && i < processedChannels[channel].size) {
                        // 确保结果列表大小足够
                        while (result.size <= targetIndex) {
                            result.add(0)
                        }
                        result[targetIndex] = processedChannels[channel][i]
                    }
                }
            }
        }

        return result
    }

    /**
     * 使用NS算法处理单个音频帧
     */
    private fun processFrameWithNs(frameData: ShortArray, frameSize: Int, channelCount: Int): List<Short> {
        val result = mutableListOf<Short>()

        if (channelCount == 1) {
            // 单声道处理 - 转换为浮点格式
            val inputFrame = frameData.map { it.toFloat() / 32767f }.toFloatArray()
            val outputFrame = FloatArray(frameSize)

            val processResult = HeAxc.nsProcess(nsHandlers[0], inputFrame, 1, outputFrame)
            // On success the values are multiplied back by 32767, then truncated toward zero by
            // toInt before being narrowed to Short.
            if (processResult == 0) {
                // 转换回短整型
                result.addAll(outputFrame.map { (it * 32767f).toInt().toShort() })
            } else {
                // 处理失败，返回原数据
                result.addAll(frameData.toList())
            }
        } else {
            // 多声道处理 - 分离每个声道分别处理
            val processedChannels = mutableListOf<MutableList<Short>>()

            for (channel in 0 until channelCount) {
                val channelData = FloatArray(frameSize)
                val processedChannelData = FloatArray(frameSize)

                // 提取当前声道数据并转换为浮点格式
                for (i in 0 until frameSize) {
                    val sourceIndex = i * channelCount + channel
                    if (sourceIndex < frameData.size) {
                        // Uses the same interleaved index as the NSX path and the same 1/32767
                        // scaling as the mono branch.
                        channelData[i] = frameData[sourceIndex].toFloat() / 32767f
                    }
                }

                // 处理当前声道
                val processResult = HeAxc.nsProcess(nsHandlers[channel], channelData, 1, processedChannelData)
                val currentChannelResult = mutableListOf<Short>()

                if (processResult == 0) {
                    // 转换回短整型
                    currentChannelResult.addAll(processedChannelData.map { (it * 32767f).toInt().toShort() })
                } else {
                    // 处理失败，返回原数据
                    for (i in 0 until frameSize) {
                        val sourceIndex = i * channelCount + channel
                        // channelData holds scaled floats, so the fallback reads the original
                        // shorts again from the interleaved block.
                        currentChannelResult.add(if (sourceIndex < frameData.size) frameData[sourceIndex] else 0)
                    }
                }

                processedChannels.add(currentChannelResult)
            }

            // 重新交错合并多声道数据
            for (i in 0 until frameSize) {
                for (channel in 0 until channelCount) {
                    val targetIndex = i * channelCount + channel
                    if (targetIndex < frameData.size && i < processedChannels[channel].size) {
                        // 确保结果列表大小足够
                        while (result.size <= targetIndex) {
                            result.add(0)
                        }
                        result[targetIndex] = processedChannels[channel][i]
                    }
                }
            }
        }

        return result
    }

    /**
     * 初始化噪音抑制处理器，每个声道创建一个实例
     */
    private fun initializeProcessor(sampleRate: Int, channelCount: Int) {
        // 释放之前的实例
        releaseProcessor()

        try {
            if (useNsxAlgorithm) {
                repeat(channelCount) {
                    // 创建NSX实例
                    val nsxHandler = HeAxc.nsxCreate()
                    // A zero handle means creation failed and nothing was stored, so there is
                    // nothing to free before throwing.
                    if (nsxHandler == 0L) {
                        throw RuntimeException("NSX创建句柄失败")
                    }

                    // 初始化NSX实例
                    val initResult = HeAxc.nsxInit(nsxHandler, sampleRate)
                    // A handle that fails init or setting the policy is freed here, because it has
                    // not yet been added to the array that the catch block releases.
                    if (initResult != 0) {
                        HeAxc.nsxFree(nsxHandler)
                        throw RuntimeException("NSX初始化失败: $initResult")
                    }

                    // 设置抑制模式
                    val policyResult = HeAxc.nsxSetPolicy(nsxHandler, suppressionMode)
                    if (policyResult != 0) {
                        HeAxc.nsxFree(nsxHandler)
                        throw RuntimeException("NSX设置抑制模式失败: $policyResult")
                    }
                    // A handle is stored only after create, init and policy all succeed; += builds
                    // a new array each time.
                    nsxHandlers += nsxHandler
                }

                // 标记初始化完成
                isInitialized = true
                currentSampleRate = sampleRate
            } else {
                repeat(channelCount) {
                    // 创建NS实例
                    val nsHandler = HeAxc.nsCreate()
                    if (nsHandler == 0L) {
                        throw RuntimeException("NS创建句柄失败")
                    }

                    // 初始化NS实例
                    val initResult = HeAxc.nsInit(nsHandler, sampleRate)
                    if (initResult != 0) {
                        HeAxc.nsFree(nsHandler)
                        throw RuntimeException("NS初始化失败: $initResult")
                    }

                    // 设置抑制模式
                    val policyResult = HeAxc.nsSetPolicy(nsHandler, suppressionMode)
                    if (policyResult != 0) {
                        HeAxc.nsFree(nsHandler)
                        throw RuntimeException("NS设置抑制模式失败: $policyResult")
                    }
                    nsHandlers += nsHandler
                }

                // 标记初始化完成
                isInitialized = true
                currentSampleRate = sampleRate
            }
        } catch (e: Exception) {
            // Frees the handles of channels that had already succeeded, then wraps the cause; with
            // no handles left, convert passes audio through.
            releaseProcessor()
            throw RuntimeException("降噪处理器初始化失败", e)
        }
    }

    /**
     * 释放处理器资源
     */
    private fun releaseProcessor() {
        // Both arrays are freed whichever algorithm was in use, and resetting the fields makes the
        // next init rebuild.
        nsxHandlers.forEach { HeAxc.nsxFree(it) }
        nsxHandlers = LongArray(0)
        nsHandlers.forEach { HeAxc.nsFree(it) }
        nsHandlers = LongArray(0)
        isInitialized = false
        currentSampleRate = 0
    }

    /**
     * 手动释放资源
     */
    override suspend fun release() {
        mutex.withLock {
            releaseProcessor()
        }
    }

    /**
     * 执行噪音抑制处理
     * @param inputData 输入的PCM音频数据
     * @param sampleRate 采样率 支持的采样率: 8000, 16000, 32000, 48000
     * @param channelCount 声道数 支持单声道和多声道
     * @return 处理后的PCM音频数据
     */
    override suspend fun convert(
        inputData: ByteArray,
        sampleRate: Int,
        channelCount: Int,
    ): ByteArray {
        return mutex.withLock {
            // Empty input throws, unlike missing handles, which return the input unchanged.
            if (inputData.isEmpty()) {
                throw IllegalArgumentException("输入音频数据不能为空")
            }

            // 根据算法类型选择处理方式
            if (useNsxAlgorithm) {
                // The sampleRate and channelCount of this call, not those given to init, set the
                // block size and the channel split.
                processWithNsx(inputData, sampleRate, channelCount)
            } else {
                processWithNs(inputData, sampleRate, channelCount)
            }
        }
    }

}
