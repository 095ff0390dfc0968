/*
 * Defines the init, convert and release contract shared by the converters, plus little-endian
 * conversions between bytes and samples, which drop an odd trailing byte.
 */
package io.github.dalrafen.recorder.base

/**
 * 音频转换器：对16位PCM数据做处理
 */
interface AudioConverter {
    fun init(sampleRate: Int, channelCount: Int)

    suspend fun convert(inputData: ByteArray, sampleRate: Int, channelCount: Int): ByteArray

    suspend fun release()
}

// 16位小端PCM：每个采样两个字节
fun ByteArray.toShortArray(): ShortArray =
    ShortArray(size / 2) { i -> ((this[2 * i].toInt() and 0xFF) or (this[2 * i + 1].toInt() shl 8)).toShort() }

/**
 * Byte i takes sample i/2 shifted right by 0 or 8 bits, low byte first, so 0x1234 becomes 0x34,
 * 0x12.
 */
fun ShortArray.toByteArray(): ByteArray =
    ByteArray(size * 2) { i -> (this[i / 2].toInt() shr (8 * (i % 2))).toByte() }
