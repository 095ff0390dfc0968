/*
 * Applies automatic gain control from the native HeAxc library to interleaved 16-bit PCM audio,
 * one fixed-size frame at a time. init creates and configures one native handle for a supported
 * sample rate. convert, addFarEndAudio and processWithVirtualMic each hold the mutex, cut the byte
 * input into frames of frameSize samples per channel, and pass mono frames to the native calls.
 * The mic level and saturation flag returned by each agcProcess call become the starting values
 * for the next call. While the handle is zero, before init or after release, the processing
 * methods return their input unchanged or ignore it.
 */
package io.github.dalrafen.recorder.axc.converter

import io.github.dalrafen.recorder.axc.HeAxc
import io.github.dalrafen.recorder.axc.config.AgcConfig
import io.github.dalrafen.recorder.base.AudioConverter
import io.github.dalrafen.recorder.base.toByteArray
import io.github.dalrafen.recorder.base.toShortArray
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.ceil
import kotlin.math.min

/**
 * agcMode and the mic range go to agcInit, and the target level, compression gain and limiter flag
 * go into AgcConfig; minMicLevel and maxMicLevel also bound setMicrophoneLevel and set the
 * starting level.
 */
class AutoGainConverter(
    private val agcMode: Int = 2,
    private val targetLevelDbfs: Short = -3,
    private val compressionGaindB: Short = 8,
    private val limiterEnable: Boolean = true,
    private val minMicLevel: Int = 0,
    private val maxMicLevel: Int = 255
) : AudioConverter {

    /**
     * Zero means there is no native instance, and every processing path checks for zero before
     * making a native call.
     */
    private var agcHandler: Long = 0L
    private var isInitialized = false
    private var currentSampleRate = 0
    /**
     * Atomic because setMicrophoneLevel and getCurrentMicrophoneLevel do not take the mutex; init
     * resets it to the midpoint of the range, for example (0 + 255) / 2 = 127.
     */
    private val currentMicLevel = AtomicInteger(128)
    /**
     * Seeds the out-parameter array in processMonoFrame and then stores what the native call wrote
     * back; releaseProcessor resets it to 128 whatever the range is.
     */
    private var lastMicLevelOut = 128
    /**
     * Only whether this queue is empty is read, to set the hasFarEnd flag; the frames it holds are
     * never passed to the native code from here.
     */
    private val farEndBuffer = ConcurrentLinkedQueue<ShortArray>()
    private val maxFarEndBufferSize = 50
    /**
     * Samples per channel in one frame for each rate; the keys are also the only rates init
     * accepts.
     */
    private val frameSizeMap = mapOf(
        8000 to 80,
        16000 to 160,
        32000 to 160,
        48000 to 160
    )
    /**
     * Serializes native calls between the suspend methods; it is not reentrant, so the private
     * helpers run under the caller's lock and must not take it again.
     */
    private val mutex = Mutex()
    private var lastSaturationWarning = false

    /**
     * Rebuilds the handle only on the first call or when the rate changes, so a repeat call with
     * the same rate keeps the current gain state; the channel count is checked here but not
     * stored.
     */
    override fun init(sampleRate: Int, channelCount: Int) {
        require(channelCount > 0) { "通道数必须大于0" }
        require(sampleRate in frameSizeMap.keys) {
            "AGC支持的采样率: ${frameSizeMap.keys}，当前采样率: $sampleRate"
        }

        if (!isInitialized || currentSampleRate != sampleRate) {
            initializeProcessor(sampleRate)
        }
    }

    /**
     * The sampleRate and channelCount given here decide the framing, not the values from init.
     */
    override suspend fun convert(inputData: ByteArray, sampleRate: Int, channelCount: Int): ByteArray {
        mutex.withLock {
            require(inputData.isNotEmpty()) { "输入音频数据不能为空" }
            return processAudioData(inputData, sampleRate, channelCount)
        }
    }

    /**
     * Does nothing before init; each frame is padded with zeros, downmixed to mono by integer
     * averaging and sent to agcAddFarend. For example, 500 stereo samples at 16 kHz give ceil(500
     * / 320) = 2 frames, and the second frame's 180 samples are padded to 320.
     */
    suspend fun addFarEndAudio(farEndData: ByteArray, sampleRate: Int, channelCount: Int = 1) {
        mutex.withLock {
            if (agcHandler == 0L) return

            val frameSize = getAgcFrameSize(sampleRate)
            val shortArray = farEndData.toShortArray()
            val totalFrames = ceil(shortArray.size.toDouble() / (frameSize * channelCount)).toInt()

            for (frameIndex in 0 until totalFrames) {
                val startIndex = frameIndex * frameSize * channelCount
                val endIndex = min(startIndex + frameSize * channelCount, shortArray.size)
                val frameData = shortArray.sliceArray(startIndex until endIndex)

                val processedFrame = if (frameData.size < frameSize * channelCount) {
                    val paddedFrame = ShortArray(frameSize * channelCount)
                    frameData.copyInto(paddedFrame)
                    paddedFrame
                } else {
                    frameData
                }

                val monoFrame = if (channelCount == 1) {
                    processedFrame
                } else {
                    val mono = ShortArray(frameSize)
                    for (i in mono.indices) {
                        var sum = 0
                        for (ch in 0 until channelCount) {
                            val index = i * channelCount + ch
                            sum += if (index < processedFrame.size) processedFrame[index].toInt() else 0
                        }
                        mono[i] = (sum / channelCount).toShort()
                    }
                    mono
                }

                HeAxc.agcAddFarend(agcHandler, monoFrame, frameSize)
                // The lock makes the offer and the trim act as one step, so the queue never holds
                // more than 50 frames and the oldest frames are dropped first.
                synchronized(farEndBuffer) {
                    farEndBuffer.offer(monoFrame)
                    while (farEndBuffer.size > maxFarEndBufferSize) {
                        farEndBuffer.poll()
                    }
                }
            }
        }
    }

    /**
     * Output has as many samples as the input, because the padded tail is cut back after
     * processing.
     */
    private fun processAudioData(inputData: ByteArray, sampleRate: Int, channelCount: Int): ByteArray {
        if (agcHandler == 0L) return inputData

        val frameSize = getAgcFrameSize(sampleRate)
        val shortArray = inputData.toShortArray()
        val processedData = mutableListOf<Short>()

        val totalFrames = ceil(
            shortArray.size.toDouble() / (frameSize * channelCount)
        ).toInt()

        for (frameIndex in 0 until totalFrames) {
            val startIndex = frameIndex * frameSize * channelCount
            val endIndex = min(startIndex + frameSize * channelCount, shortArray.size)

            val frameData = shortArray.sliceArray(startIndex until endIndex)

            // With 1000 mono samples at 16 kHz there are 7 frames; the last one holds 40 samples,
            // is padded to 160, and only its first 40 processed samples are kept.
            if (frameData.size < frameSize * channelCount) {
                val paddedFrame = ShortArray(frameSize * channelCount)
                frameData.copyInto(paddedFrame)
                val processed = processAudioFrame(paddedFrame, frameSize, channelCount)
                processedData.addAll(processed.take(frameData.size))
            } else {
                val processed = processAudioFrame(frameData, frameSize, channelCount)
                processedData.addAll(processed)
            }
        }

        return processedData.toShortArray().toByteArray()
    }

    /**
     * Splits out each channel, runs it through processMonoFrame in channel order on the same
     * handle, and writes the result back to its interleaved positions. Because all channels share
     * one handle, each channel's gain state carries into the next channel.
     */
    private fun processAudioFrame(frameData: ShortArray, frameSize: Int, channelCount: Int): List<Short> {
        val result = mutableListOf<Short>()

        if (channelCount == 1) {
            return processMonoFrame(frameData, frameSize)
        } else {
            for (channel in 0 until channelCount) {
                val channelData = ShortArray(frameSize)
                for (i in 0 until frameSize) {
                    val sampleIndex = i * channelCount + channel
                    if (sampleIndex < frameData.size) {
                        channelData[i] = frameData[sampleIndex]
                    }
                }

                val processedChannel = processMonoFrame(channelData, frameSize)

                for (i in 0 until frameSize) {
                    val sampleIndex = i * channelCount + channel
                    if (sampleIndex < frameData.size) {
                        // Grows the list with zeros so the indexed set at sampleIndex is within
                        // bounds.
                        while (result.size <= sampleIndex) {
                            result.add(0)
                        }
                        result[sampleIndex] = if (i < processedChannel.size) processedChannel[i] else 0
                    }
                }
            }
        }

        return result
    }

    private fun processMonoFrame(frameData: ShortArray, frameSize: Int): List<Short> {
        val addMicResult = HeAxc.agcAddMic(agcHandler, frameData, 1, frameSize)
        // If the mic frame is rejected, the frame is returned unchanged and the stored level and
        // saturation flag stay as they were.
        if (addMicResult != 0) return frameData.toList()

        val outputFrame = ShortArray(frameSize)
        val currentLevel = currentMicLevel.get()
        // Is 1 if any far-end frame has been added since the last clear or release.
        val hasFarEnd = if (farEndBuffer.isNotEmpty()) 1 else 0
        // One-element arrays act as out-parameters and start from the previous frame's results.
        val micLevelOut = intArrayOf(lastMicLevelOut)
        val saturationWarning = booleanArrayOf(lastSaturationWarning)

        val processResult = HeAxc.agcProcess(
            agcHandler,
            frameData,
            1,
            frameSize,
            outputFrame,
            currentLevel,
            micLevelOut,
            hasFarEnd,
            saturationWarning
        )
        // These are stored even when processResult is non-zero.
        lastMicLevelOut = micLevelOut[0]
        lastSaturationWarning = saturationWarning[0]

        return if (processResult == 0) outputFrame.toList() else frameData.toList()
    }

    /**
     * Only mono input goes through agcVirtualMic, and multi-channel frames are copied through
     * unchanged. micLevelOut is passed as a plain Int, so no updated level comes back to the
     * caller.
     */
    suspend fun processWithVirtualMic(
        inputData: ByteArray,
        sampleRate: Int,
        channelCount: Int,
        micLevelIn: Int,
        micLevelOut: Int
    ): ByteArray {
        mutex.withLock {
            if (agcHandler == 0L) return inputData

            val frameSize = getAgcFrameSize(sampleRate)
            val shortArray = inputData.toShortArray()
            val processedData = mutableListOf<Short>()

            val totalFrames = ceil(
                shortArray.size.toDouble() / (frameSize * channelCount)
            ).toInt()

            for (frameIndex in 0 until totalFrames) {
                val startIndex = frameIndex * frameSize * channelCount
                val endIndex = min(startIndex + frameSize * channelCount, shortArray.size)
                val frameData = shortArray.sliceArray(startIndex until endIndex)

                if (channelCount == 1) {
                    // 最后一帧不足frameSize时补零，处理后只取原长度
                    val micFrame = frameData.copyOf(frameSize)
                    val processResult = HeAxc.agcVirtualMic(
                        agcHandler,
                        micFrame,
                        1,
                        frameSize,
                        micLevelIn,
                        micLevelOut
                    )
                    if (processResult == 0) {
                        // The result is read back from micFrame itself, the array that was handed
                        // to the native call.
                        processedData.addAll(micFrame.take(frameData.size))
                    } else {
                        processedData.addAll(frameData.toList())
                    }
                } else {
                    processedData.addAll(frameData.toList())
                }
            }

            return processedData.toShortArray().toByteArray()
        }
    }

    /**
     * Falls back to 160 for rates missing from the map, which convert does not check against
     * init's list.
     */
    private fun getAgcFrameSize(sampleRate: Int): Int {
        return frameSizeMap[sampleRate] ?: 160
    }

    /**
     * Takes effect on the next processed frame; a later init that rebuilds the handle overwrites
     * it with the midpoint.
     */
    fun setMicrophoneLevel(level: Int) {
        require(level in minMicLevel..maxMicLevel) {
            "麦克风级别必须在 $minMicLevel-$maxMicLevel 范围内"
        }
        currentMicLevel.set(level)
    }

    fun getCurrentMicrophoneLevel(): Int = currentMicLevel.get()

    fun getLastOutputMicrophoneLevel(): Int = lastMicLevelOut

    fun isLastSaturationWarning(): Boolean = lastSaturationWarning

    /**
     * After this call, hasFarEnd stays 0 until addFarEndAudio runs again.
     */
    suspend fun clearFarEndBuffer() {
        mutex.withLock {
            synchronized(farEndBuffer) {
                farEndBuffer.clear()
            }
        }
    }

    /**
     * Runs create, init and config in that order. Each failure frees the handle and sets it to
     * zero before throwing, and the catch then wraps the error after another release, which is
     * harmless because the handle is already zero. The level and flags are reset only after all
     * three steps succeed.
     */
    private fun initializeProcessor(sampleRate: Int) {
        releaseProcessor()

        try {
            agcHandler = HeAxc.agcCreate()
            if (agcHandler == 0L) {
                throw RuntimeException("AGC创建句柄失败")
            }

            val initResult = HeAxc.agcInit(
                agcHandler,
                minMicLevel,
                maxMicLevel,
                agcMode,
                sampleRate
            )
            if (initResult != 0) {
                HeAxc.agcFree(agcHandler)
                agcHandler = 0L
                throw RuntimeException("AGC初始化失败: $initResult")
            }

            val config = AgcConfig(
                targetLevelDbfs = targetLevelDbfs,
                compressionGaindB = compressionGaindB,
                limiterEnable = limiterEnable
            )

            val configResult = HeAxc.agcSetConfig(agcHandler, config)
            if (configResult != 0) {
                HeAxc.agcFree(agcHandler)
                agcHandler = 0L
                throw RuntimeException("AGC设置配置失败: $configResult")
            }

            isInitialized = true
            currentSampleRate = sampleRate
            currentMicLevel.set((minMicLevel + maxMicLevel) / 2)
            lastMicLevelOut = currentMicLevel.get()
            lastSaturationWarning = false
        } catch (e: Exception) {
            releaseProcessor()
            throw RuntimeException("自动增益控制处理器初始化失败", e)
        }
    }

    /**
     * Can be called repeatedly, because zeroing the handle stops a second agcFree on the same
     * value.
     */
    private fun releaseProcessor() {
        if (agcHandler != 0L) {
            HeAxc.agcFree(agcHandler)
            agcHandler = 0L
        }
        isInitialized = false
        currentSampleRate = 0
        synchronized(farEndBuffer) {
            farEndBuffer.clear()
        }
        lastMicLevelOut = 128
        lastSaturationWarning = false
    }

    /**
     * Waits for any in-flight processing that holds the mutex; afterwards the processing methods
     * return input unchanged until init runs again.
     */
    override suspend fun release() {
        mutex.withLock {
            releaseProcessor()
        }
    }
}
