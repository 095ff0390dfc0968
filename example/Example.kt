/*
 * Command-line driver that reads a raw 16-bit little-endian PCM file, picks one converter from the
 * mode argument, feeds the input to it in 10 ms slices and writes each returned slice to the
 * output file in order. In aec mode a second, far-end file is read whole, and the matching byte
 * range of it is handed to addFarEndAudio before each near-end slice is converted. init must come
 * before the loop and release after it.
 */
package io.github.dalrafen.recorder.example

import io.github.dalrafen.recorder.axc.converter.AutoGainConverter
import io.github.dalrafen.recorder.axc.converter.EchoCancellationConverter
import io.github.dalrafen.recorder.axc.converter.NoiseSuppressionConverter
import io.github.dalrafen.recorder.base.AudioConverter
import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.system.exitProcess

/**
 * 示例：<nsx|ns|aec|agc> <sampleRate> <channels> <in.pcm> <out.pcm> [far.pcm]
 * 读取16位小端PCM，按10ms分块处理后写出
 */
fun main(args: Array<String>) = runBlocking {
    // aec needs the sixth argument because the far-end file path is read from args[5] further
    // down.
    if (args.size < 5 || (args[0] == "aec" && args.size < 6)) {
        System.err.println("用法: <nsx|ns|aec|agc> <sampleRate> <channels> <in.pcm> <out.pcm> [far.pcm]")
        exitProcess(1)
    }
    val sampleRate = args[1].toInt()
    val channels = args[2].toInt()
    val converter: AudioConverter = when (args[0]) {
        "nsx" -> NoiseSuppressionConverter()
        "ns" -> NoiseSuppressionConverter(useNsxAlgorithm = false)
        "aec" -> EchoCancellationConverter()
        "agc" -> AutoGainConverter()
        else -> {
            System.err.println("未知模式: ${args[0]}")
            exitProcess(1)
        }
    }
    val input = File(args[3]).readBytes()
    // args[5] is known to exist here, because the usage check rejects aec with fewer than six
    // arguments.
    val far = if (converter is EchoCancellationConverter) File(args[5]).readBytes() else null
    // Bytes per 10 ms: at 16000 Hz stereo, this is 16000/100 = 160 frames × 2 channels × 2 bytes =
    // 640.
    val chunk = sampleRate / 100 * channels * 2

    converter.init(sampleRate, channels)
    File(args[4]).outputStream().use { out ->
        for (offset in input.indices step chunk) {
            val end = minOf(offset + chunk, input.size)
            // Far-end slices stop once offset passes the far file's length, and the last one may
            // be shorter, so later near-end slices get no far-end audio when the far file is
            // shorter.
            if (far != null && converter is EchoCancellationConverter && offset < far.size) {
                converter.addFarEndAudio(far.copyOfRange(offset, minOf(end, far.size)), sampleRate, channels)
            }
            out.write(converter.convert(input.copyOfRange(offset, end), sampleRate, channels))
        }
    }
    converter.release()
}
